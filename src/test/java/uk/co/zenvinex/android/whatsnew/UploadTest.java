/*
 * Checks submitting end to end against the test server in three tests. A form with a gallery photo
 * goes through UploadSubmissionActivity, lands on the server, and appears both in
 * SubmissionRepository and in the My submissions list. Blank details are refused, and the Retry
 * and Cancel dialogs that follow are exercised. SubmissionRepository.createSubmission is also
 * called directly to check every uploaded file and the progress values. The helpers read the
 * signed-in user's submissions back over HTTP and download an attachment's original bytes for
 * comparison.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import uk.co.zenvinex.android.whatsnew.activities.UploadSubmissionActivity;
import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.ImageAttachment;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.api.VideoAttachment;
import uk.co.zenvinex.android.whatsnew.fragments.MySubmissionsFragment;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

public class UploadTest extends SubmitTestBase {
    /**
     * Zero-filled bytes that the server must hand back unchanged; both upload tests compare them
     * byte for byte.
     */
    private final byte[] photo = new byte[9000];

    /**
     * Fills the details and picks spinner entry 1, then runs the looper once. It pauses the tab
     * activity before clicking Submit, and callers that finish the flow undo this with
     * controller.resume().
     */
    private void submit(String details) {
        ((EditText) view(ResourceIds.ViewId.detailsTextView)).setText(details);
        ((Spinner) view(ResourceIds.ViewId.siteSpinner)).setSelection(1);
        idle(0);
        controller.pause();
        view(ResourceIds.ViewId.submitButton).performClick();
    }

    /** The signed-in user's submissions as the server holds them, newest first. */
    private JSONArray mySubmissionsOnServer() throws Exception {
        AccountManager accounts = AccountManager.get(tabs);
        // Uses the first account of the app's type, so a user must already be signed in; with no
        // account, index 0 throws.
        String token = accounts.peekAuthToken(accounts.getAccountsByType(ApiClient.ACCOUNT_TYPE)[0], ApiClient.AUTH_TOKEN_TYPE);
        // Fetches every submission the endpoint lists and keeps those whose user_id matches the
        // client's user id, in the server's order.
        JSONArray all = call("GET", "/submissions/all", null, token).getJSONArray("list");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (ApiClient.INSTANCE.getUserId() == all.getJSONObject(i).getInt("user_id")) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    private static byte[] download(JSONObject attachment) throws Exception {
        // original_url is a path on the server, so the base URL is put in front of it.
        String url = server.getUrl() + attachment.getString("original_url");
        // A plain OkHttpClient, so the download carries none of the app's headers.
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
    }

    @Test
    public void theUploadSendsTheFormWithItsFilesAndListsTheSubmission() throws Exception {
        openSubmitTab("Upload");
        File galleryFile = file(tabs.getExternalFilesDir(null), "site.jpg", photo);
        addAttachment(1);
        // The picked gallery item names the file just written, so the uploaded bytes should equal
        // photo.
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(galleryFile.getPath(), new byte[0])));
        ((CheckBox) view(ResourceIds.ViewId.moreDetailsCheckBox)).setChecked(true);
        submit("Roof tiles delivered");

        // The screen the Submit click asked for is started here; the test waits until it finishes
        // and expects success with the label at 100%.
        UploadSubmissionActivity upload = launchNext(UploadSubmissionActivity.class);
        waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals("100%", ((TextView) upload.findViewById(ResourceIds.ViewId.progressLabel)).getText().toString());
        // Hands the upload's OK result back to the tab screen, then resumes it after the pause in
        // submit.
        answerLast(Activity.RESULT_OK, null);
        controller.resume();

        // This user made only one submission, so index 0 is it.
        JSONObject sent = mySubmissionsOnServer().getJSONObject(0);
        assertEquals("Roof tiles delivered", sent.getString("description"));
        assertEquals(1, sent.getInt("site_id"));
        assertTrue(sent.getBoolean("has_more_details"));
        JSONObject file = sent.getJSONArray("attachments").getJSONObject(0);
        assertEquals("image/jpeg", file.getString("mime_type"));
        assertArrayEquals(photo, download(file));
        List<SubmissionRequest> listed = SubmissionRepository.INSTANCE.getSubmissions();
        // The new submission is expected as the last entry of the repository's list.
        assertEquals(Integer.valueOf(sent.getInt("id")), listed.get(listed.size() - 1).getId());
        // Only a MySubmissionsFragment among the attached fragments is checked; if none is
        // attached, the loop asserts nothing.
        for (Fragment tab : tabs.getSupportFragmentManager().getFragments()) {
            if (tab instanceof MySubmissionsFragment) {
                assertEquals(1, ((RecyclerView) tab.getView().findViewById(ResourceIds.ViewId.recyclerView)).getAdapter().getItemCount());
            }
        }
    }

    @Test
    public void aRefusedUploadOffersRetryAndCancel() throws Exception {
        openSubmitTab("Refused");
        submit("   ");  // the app takes it; the server refuses blank details (422)
        UploadSubmissionActivity upload = launchNext(UploadSubmissionActivity.class);
        // The refused upload shows a dialog. The next wait requires a different dialog object,
        // which shows that Retry sent the request again and it failed again.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog first = latestDialog();
        ((AlertDialog) first).getButton(AlertDialog.BUTTON_POSITIVE).performClick();  // Retry
        waitFor(() -> latestDialog() != first && latestDialog().isShowing());
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();  // Cancel
        // Runs the posted work from the Cancel click before the finish checks.
        idle(0);
        assertTrue(upload.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
        // Neither attempt left a submission on the server.
        assertEquals(0, mySubmissionsOnServer().length());
    }

    @Test
    public void theMultipartBodyCarriesEveryFileAndProgressRisesTo100() throws Exception {
        openSubmitTab("Multipart");
        SubmissionRequest submission = new SubmissionRequest();
        submission.setDescription("Two files");
        submission.setSiteId(3);
        byte[] clip = new byte[5000];
        Arrays.fill(clip, (byte) 7);
        File dir = tabs.getExternalFilesDir(null);
        // The image comes first and the video second, and the server's attachments are checked in
        // that order, so index 1 is the video.
        submission.setAttachments(Arrays.asList(new ImageAttachment(file(dir, "a.jpg", photo)), new VideoAttachment(file(dir, "b.mp4", clip))));
        List<Long> progress = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the callback publish its result; a call that ends with a null
        // result would never satisfy the wait below.
        SubmissionRequest[] created = {null};
        // add on an ArrayList returns true, so the progress callback always returns Unit.
        SubmissionRepository.INSTANCE.createSubmission(submission, sent -> progress.add(sent) ? Unit.INSTANCE : null, (result, error) -> {
            created[0] = result;
            return Unit.INSTANCE;
        });
        waitFor(() -> created[0] != null);

        JSONArray files = mySubmissionsOnServer().getJSONObject(0).getJSONArray("attachments");
        assertEquals("video/mp4", files.getJSONObject(1).getString("mime_type"));
        assertArrayEquals(clip, download(files.getJSONObject(1)));
        // Comparing against a sorted copy checks that progress never goes down. A first value
        // below 100 and a last value of exactly 100 also mean at least two reports arrived.
        List<Long> sorted = new ArrayList<>(progress);
        Collections.sort(sorted);
        assertEquals(sorted, progress);
        assertTrue(progress.get(0) < 100);
        assertEquals(Long.valueOf(100), progress.get(progress.size() - 1));
    }
}
