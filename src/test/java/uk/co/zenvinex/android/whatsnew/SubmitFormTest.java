/*
 * Walks the Submit form from empty to a valid submission: it checks what the site spinner and
 * attachment grid hold, the info dialog, the order of validation, the hand-off to the upload
 * screen and the reset after a successful upload.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;

import uk.co.zenvinex.android.whatsnew.activities.UploadSubmissionActivity;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.models.ExtrasStore;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;

public class SubmitFormTest extends SubmitTestBase {

    @Test
    public void formChecksDetailsThenSiteAndHandsAValidFormToTheUpload() throws Exception {
        openSubmitTab("Form");
        Spinner spinner = (Spinner) view(ResourceIds.ViewId.siteSpinner);
        Adapter sites = spinner.getAdapter();
        // Five entries: the prompt at 0, three sites at 1 to 3, and the not-listed entry last.
        assertEquals(5, sites.getCount());
        assertEquals("Tap to choose a site", sites.getItem(0));
        assertEquals("P-1002 - Station Road Retail Park", sites.getItem(2));
        assertEquals("My site is not listed", sites.getItem(4));
        assertEquals(1, grid().getAdapter().getCount());  // the add cell

        view(ResourceIds.ViewId.moreDetailsInfoImageView).performClick();
        assertEquals(tabs.getString(R.string.more_details_info), shadowOf((AlertDialog) latestDialog()).getMessage());

        view(ResourceIds.ViewId.submitButton).performClick();
        assertRedSnackbar(tabs, R.string.error_details_required);
        EditText details = (EditText) view(ResourceIds.ViewId.detailsTextView);
        details.setText("New scaffolding on the east side");
        // Details are checked before the site, so the site error only appears once the details are
        // filled.
        view(ResourceIds.ViewId.submitButton).performClick();
        assertRedSnackbar(tabs, R.string.error_site_required);

        spinner.setSelection(2);
        // A temp photo made through AttachmentManager, used to show that a successful upload
        // deletes such files.
        File photo = AttachmentManager.INSTANCE.createTempFile("image", ".jpg");
        view(ResourceIds.ViewId.submitButton).performClick();
        Intent upload = shadowOf(tabs).peekNextStartedActivity();
        assertEquals(UploadSubmissionActivity.class.getName(), upload.getComponent().getClassName());
        // The request travels through ExtrasStore under the upload screen's key rather than in the
        // intent.
        SubmissionRequest sent = (SubmissionRequest) ExtrasStore.INSTANCE.removeExtra(UploadSubmissionActivity.Companion.getSubmissionKey());
        assertEquals("New scaffolding on the east side", sent.getDescription());
        // Spinner position 2 maps to site id 2, the Station Road entry checked above.
        assertEquals(Integer.valueOf(2), sent.getSiteId());

        // A RESULT_OK answer clears the description, resets the spinner to its prompt and removes
        // the temp file.
        answerLast(Activity.RESULT_OK, null);
        assertEquals("", details.getText().toString());
        assertEquals(0, spinner.getSelectedItemPosition());
        assertFalse(photo.exists());
    }
}
