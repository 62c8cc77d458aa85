/*
 * Drives the All and My submission tabs against submissions seeded on the stub server, reading
 * each row's site label, date, icon and thumbnail. The cases check what each tab shows for the
 * signed-in user, that a tap opens details with the submission id, and that the lists follow a
 * refresh, a logout and a change of user. The last case checks that a thumbnail which fails to
 * load falls back to an icon until a later fetch supplies it.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;

import uk.co.zenvinex.android.whatsnew.activities.SubmissionDetailsActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.fragments.AllSubmissionsFragment;
import uk.co.zenvinex.android.whatsnew.fragments.MySubmissionsFragment;

public class SubmissionListTest extends BrowsingTest {
    private static final int SITE = ResourceIds.ViewId.siteNameLabel;

    private static TextView emptyLabel(RecyclerView list) {
        // The empty-state label is a sibling of the list inside the same parent, not a child of
        // the RecyclerView.
        return ((View) list.getParent()).findViewById(ResourceIds.ViewId.emptyStateLabel);
    }

    private static boolean showsThumbnail(View row) {
        // A loaded thumbnail shows as a BitmapDrawable; the fallback icons are checked separately
        // through icon.
        return ((ImageView) row.findViewById(ResourceIds.ViewId.imageView)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void listsShowOthersAndMineAndATapOpensDetails() throws Exception {
        String me = newUser("Me");
        submit(token(newUser("Other")), 2, "others", "image/png");
        String mine = token(me);
        int pdfId = submit(mine, 1, "a pdf", "application/pdf");
        // A submission with no attachments; My lists it first, above the earlier PDF, with the
        // no-media icon.
        submit(mine, 3, "no files");
        signIn(me);
        TabActivity tabs = start(TabActivity.class);
        TabLayout tabLayout = tabs.findViewById(ResourceIds.ViewId.tabLayout);

        tabLayout.getTabAt(0).select();
        RecyclerView all = list(tabs, AllSubmissionsFragment.class);
        // All's first row is the other user's image submission on site 2.
        waitFor(() -> loaded(row(all, 0)));
        assertTrue(showsThumbnail(row(all, 0)));
        assertEquals("Station Road Retail Park", text(row(all, 0), SITE));
        assertTrue(text(row(all, 0), ResourceIds.ViewId.dateLabel).matches("\\d{1,2} \\w+ \\d{4} - \\d\\d:\\d\\d"));

        tabLayout.getTabAt(1).select();
        RecyclerView my = list(tabs, MySubmissionsFragment.class);
        waitFor(() -> my.getChildCount() == 2);
        assertEquals(R.drawable.no_media, icon(row(my, 0)));
        assertEquals("Millbrook Primary School Extension", text(row(my, 0), SITE));
        assertEquals(R.drawable.document, icon(row(my, 1)));

        tap(my, 1);
        Intent next = Shadows.shadowOf(tabs).getNextStartedActivity();
        assertEquals(SubmissionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Row 1 of My is the PDF submission, so the started details intent must carry its id.
        assertEquals(pdfId, next.getIntExtra("submissionId", -1));
    }

    @Test
    public void listsFollowFetchesAndWhoIsSignedIn() throws Exception {
        String other = newUser("Other");
        String me = newUser("Me");
        submit(token(other), 1, "others");
        signIn(me);
        TabActivity tabs = start(TabActivity.class);
        ((TabLayout) tabs.findViewById(ResourceIds.ViewId.tabLayout)).getTabAt(0).select();
        RecyclerView all = list(tabs, AllSubmissionsFragment.class);
        RecyclerView my = list(tabs, MySubmissionsFragment.class);
        waitFor(() -> all.getChildCount() > 0);
        assertEquals("Riverside Apartments", text(row(all, 0), SITE));
        // With no submissions of its own, My hides its list and shows the empty label instead.
        assertEquals(View.GONE, my.getVisibility());
        assertEquals(View.VISIBLE, emptyLabel(my).getVisibility());
        assertEquals(tabs.getString(R.string.no_my_submissions), emptyLabel(my).getText().toString());

        submit(token(me), 2, "mine");
        // The refresh action fetches again, so the submission made after start appears without
        // restarting the activity.
        Shadows.shadowOf(tabs).clickMenuItem(R.id.action_refresh);
        waitFor(() -> my.getVisibility() == View.VISIBLE && my.getChildCount() == 1);
        assertEquals("Station Road Retail Park", text(row(my, 0), SITE));

        // Logging out empties both lists, leaving each with its empty label.
        ApiClient.INSTANCE.broadcastLogout();
        waitFor(() -> all.getVisibility() == View.GONE && my.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, emptyLabel(all).getVisibility());
        assertEquals(tabs.getString(R.string.no_all_submissions), emptyLabel(all).getText().toString());

        // Signing back in as the other user swaps the lists: their submission moves to My and the
        // first user's moves to All.
        signIn(other);
        waitFor(() -> my.getChildCount() == 1 && all.getChildCount() > 0);
        assertEquals("Riverside Apartments", text(row(my, 0), SITE));
        assertEquals("Station Road Retail Park", text(row(all, 0), SITE));
    }

    @Test
    public void aFailedThumbnailShowsTheIconUntilALaterFetchBringsIt() throws Exception {
        String me = newUser("Thumbs");
        String mine = token(me);
        int id = submit(mine, 1, "photo", "image/png");
        signIn(me);
        // Repoints the first attachment's thumbnail so its load fails; both the row and the
        // details grid then show the document icon.
        changeFirstAttachment(mine, id, "thumbnail_url", "/attachments/0/thumbnail");
        TabActivity tabs = start(TabActivity.class);
        RecyclerView my = list(tabs, MySubmissionsFragment.class);
        waitFor(() -> loaded(row(my, 0)));
        assertEquals(R.drawable.document, icon(row(my, 0)));
        GridView grid = details(id).findViewById(ResourceIds.ViewId.attachmentsGridView);
        waitFor(() -> loaded(grid.getChildAt(0)));
        assertEquals(R.drawable.document, icon(grid.getChildAt(0)));

        Shadows.shadowOf(tabs).clickMenuItem(R.id.action_refresh);
        waitForSync();
        // The refresh fetches the submission again, and the row then gets its real thumbnail.
        waitFor(() -> showsThumbnail(row(my, 0)));
    }
}
