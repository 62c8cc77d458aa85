/*
 * Exercises the submission details screen reached from a tapped list row, for the owner's
 * submission and for another user's. Submissions are seeded straight on the stub server with a
 * token, a site id, a description and attachment content types, and then the viewer signs in. The
 * owner's case checks the labels, the attachment cells, the edit action and the follow-up email;
 * the other case checks that each attachment type opens its own way, or is explained in a dialog
 * when it cannot be opened.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Shadows;

import uk.co.zenvinex.android.whatsnew.activities.ImageAttachmentActivity;
import uk.co.zenvinex.android.whatsnew.activities.TabActivity;
import uk.co.zenvinex.android.whatsnew.activities.VideoAttachmentActivity;
import uk.co.zenvinex.android.whatsnew.fragments.MySubmissionsFragment;

public class SubmissionDetailsTest extends BrowsingTest {

    @Test
    public void detailsShowOwnSubmissionItsAttachmentsAndFollowUp() throws Exception {
        String me = newUser("Details");
        // Site id 1 is the site the labels below expect, P-1001 Riverside Apartments; the two
        // types give one image cell and one document cell.
        int id = submit(token(me), 1, "Cracked lintel", "image/png", "application/pdf");
        signIn(me);
        TabActivity tabs = start(TabActivity.class);
        ((TabLayout) tabs.findViewById(ResourceIds.ViewId.tabLayout)).getTabAt(1).select();
        // Tab 1 lists the user's own submissions, here only the one just made.
        waitFor(() -> list(tabs, MySubmissionsFragment.class).getChildCount() == 1);
        tap(list(tabs, MySubmissionsFragment.class), 0);
        Activity details = startNext(tabs);

        View content = details.findViewById(android.R.id.content);
        assertEquals("Submission #" + id, details.getTitle().toString());
        // Expected form: a one- or two-digit day, a month word, a four-digit year, a dash, then
        // two-digit hours and minutes.
        assertTrue(text(content, ResourceIds.ViewId.dateLabel).matches("\\d{1,2} \\w+ \\d{4} - \\d\\d:\\d\\d"));
        assertEquals("P-1001", text(content, ResourceIds.ViewId.projectIdLabel));
        assertEquals("Riverside Apartments", text(content, ResourceIds.ViewId.siteNameLabel));
        assertEquals("Cracked lintel", text(content, ResourceIds.ViewId.descriptionLabel));
        GridView grid = details.findViewById(ResourceIds.ViewId.attachmentsGridView);
        // Cells and thumbnails arrive asynchronously, so the test waits for both cells and for the
        // first one to finish loading before checking its bitmap.
        waitFor(() -> grid.getChildCount() == 2 && loaded(grid.getChildAt(0)));
        assertTrue(((ImageView) grid.getChildAt(0).findViewById(ResourceIds.ViewId.imageView)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.document, icon(grid.getChildAt(1)));

        Toolbar bar = details.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertNotNull(bar.getMenu().findItem(R.id.action_edit));
        assertEquals(View.VISIBLE, details.findViewById(ResourceIds.ViewId.followUpLabel).getVisibility());
        details.findViewById(ResourceIds.ViewId.followUpButton).performClick();
        // The follow-up button starts an intent that carries the email intent in EXTRA_INTENT, so
        // the test unwraps it before checking type and subject.
        Intent email = Shadows.shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Following up submission #" + id, email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static String dialogMessage() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void othersSubmissionHasNoFollowUpAndEachKindOfAttachmentOpensItsWay() throws Exception {
        String other = newUser("Other");
        String seeds = token(other);
        int id = submit(seeds, 2, "Scaffold", "image/png", "application/pdf", "video/mp4", "application/zip");
        signIn(newUser("Viewer"));
        Activity details = details(id);
        // For someone else's submission the follow-up button is hidden but still takes up its
        // space.
        assertEquals(View.INVISIBLE, details.findViewById(ResourceIds.ViewId.followUpButton).getVisibility());
        // Attachment ids and URLs are read with the owner's token, to compare against what each
        // click starts.
        JSONArray files = serverJson(seeds, id).getJSONArray("attachments");

        Intent image = click(details, 0);
        assertEquals(ImageAttachmentActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(id, image.getIntExtra("submissionId", -1));
        assertEquals(files.getJSONObject(0).getInt("id"), image.getIntExtra("attachmentId", -1));
        Intent pdf = click(details, 1);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(server.getUrl() + files.getJSONObject(1).getString("original_url"), pdf.getDataString());
        Intent video = click(details, 2);
        assertEquals(VideoAttachmentActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(server.getUrl() + files.getJSONObject(2).getString("original_url"), video.getStringExtra("address"));
        // A ZIP has no viewer here, so the click starts nothing and a dialog explains why.
        assertNull(click(details, 3));
        assertEquals(details.getString(R.string.no_preview_message), dialogMessage());

        changeFirstAttachment(seeds, id, "state", "processing");
        // An image still processing on the server is not opened; the same dialog helper then reads
        // the processing message.
        assertNull(click(details, 0));
        assertEquals(details.getString(R.string.processing_file), dialogMessage());
    }
}
