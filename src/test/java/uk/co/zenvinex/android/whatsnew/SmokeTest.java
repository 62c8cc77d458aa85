/*
 * Starts the app logged out and checks that it redirects to the login screen with no tab pages
 * built. It then signs in a fresh user through the login form and checks that sync loads that
 * user's profile and that the login screen moves on to the tabs.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;

import uk.co.zenvinex.android.whatsnew.activities.LoginActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.network.ProfileRepository;

public class SmokeTest extends AppTest {

    @Test
    public void loggedOutStartShowsLoginAndLoginOpensTabs() throws Exception {
        TabActivity tabs = start(TabActivity.class);
        Activity login = startNext(tabs);
        assertTrue(login instanceof LoginActivity);
        // Without a session the pager gets no adapter, so no tab fragments exist yet.
        assertNull(((ViewPager) tabs.findViewById(ResourceIds.ViewId.viewPager)).getAdapter());
        assertTrue(ApiClient.INSTANCE.buildUrl("/x").startsWith(server.getUrl()));

        String email = newUser("Smoke");
        ((EditText) login.findViewById(ResourceIds.ViewId.emailTextView)).setText(email);
        ((EditText) login.findViewById(ResourceIds.ViewId.passwordEditText)).setText(PASSWORD);
        login.findViewById(ResourceIds.ViewId.loginButton).performClick();
        waitFor(() -> login.isFinishing());
        // Login finishing does not mean the profile is loaded, hence the extra wait for sync
        // before reading it.
        waitForSync();

        assertTrue(ApiClient.INSTANCE.isLoggedIn());
        assertEquals(email, ProfileRepository.INSTANCE.getCurrentProfile().getEmail());
        assertTrue(startNext(login) instanceof TabActivity);
    }
}
