/*
 * Drives the signed-in tab screen under Robolectric with a freshly created user. The first test
 * checks the four tab labels. It then selects tabs in turn and checks that the pager, the activity
 * title and the toolbar's refresh action follow each selection. The second test shrinks the
 * reported display height and fires a global layout pass, then checks that the tab bar goes away
 * and comes back.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplay;

import uk.co.zenvinex.android.whatsnew.activities.TabActivity;

public class TabsTest extends AppTest {

    @Test
    public void fourTabsOpenOnSubmitAndTheTitleAndRefreshFollowTheTab() throws Exception {
        signIn(newUser("Tabs"));
        TabActivity tabs = start(TabActivity.class);
        TabLayout tabLayout = tabs.findViewById(ResourceIds.ViewId.tabLayout);
        String[] names = {"All submissions", "My submissions", "Submit", "Account"};
        assertEquals(4, tabLayout.getTabCount());
        for (int i = 0; i < 4; i++) assertEquals(names[i], tabLayout.getTabAt(i).getText().toString());
        ViewPager pager = tabs.findViewById(ResourceIds.ViewId.viewPager);
        MenuItem refresh = ((Toolbar) tabs.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_refresh);

        // Indexed by tab position: refresh is expected on the two list tabs (0 and 1) and hidden
        // on Submit and Account.
        boolean[] refreshShown = {true, true, false, false};
        // Tab 2 is checked first without selecting it, which asserts that the screen opens on
        // Submit. The order then jumps between tabs that are not neighbours, such as 0 to 3.
        for (int i : new int[] {2, 0, 3, 1}) {
            if (i != 2) tabLayout.getTabAt(i).select();
            waitFor(() -> true);
            assertEquals(i, pager.getCurrentItem());
            assertEquals(names[i], tabs.getTitle().toString());
            assertEquals(refreshShown[i], refresh.isVisible());
        }
    }

    @Test
    public void theTabBarHidesWhileTheKeyboardShows() throws Exception {
        signIn(newUser("Keys"));
        TabActivity tabs = start(TabActivity.class);
        View tabLayout = tabs.findViewById(ResourceIds.ViewId.tabLayout);
        View content = tabs.findViewById(ResourceIds.ViewId.rootLayout);
        ShadowDisplay display = Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = content.getRootView().getHeight();
        assertEquals(View.VISIBLE, tabLayout.getVisibility());

        display.setHeight(height / 3);  // the window's visible frame, as a keyboard leaves it
        // Layout listeners are fired by hand so the activity re-reads the display height. Only
        // then can waitFor see the visibility change.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        waitFor(() -> tabLayout.getVisibility() == View.GONE);
        display.setHeight(height);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        waitFor(() -> tabLayout.getVisibility() == View.VISIBLE);
    }
}
