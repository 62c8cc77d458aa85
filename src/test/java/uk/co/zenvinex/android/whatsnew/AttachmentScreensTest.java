/*
 * Opens attachments from a submission's details screen: an image attachment is downloaded and
 * shown, a video attachment is handed to the player by its address, and a failing image download
 * offers a retry and a cancel. Both tests make a user and a submission through the server before
 * signing in, then open the details screen for that submission's id.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

import uk.co.zenvinex.android.whatsnew.activities.ImageAttachmentActivity;
import uk.co.zenvinex.android.whatsnew.activities.VideoAttachmentActivity;

public class AttachmentScreensTest extends BrowsingTest {

    @Test
    public void anImageIsDownloadedThenShownAndAVideoPlaysFromItsAddress() throws Exception {
        String me = newUser("Viewer");
        // The submission carries an image and a video; cell 0 opens the image screen and cell 1
        // the video screen.
        int id = submit(token(me), 1, "photo", "image/png", "video/mp4");
        signIn(me);
        Activity details = details(id);

        Activity image = open(click(details, 0));
        assertTrue(image instanceof ImageAttachmentActivity);
        ImageView view = image.findViewById(ResourceIds.ViewId.imageView);
        waitFor(() -> view.getDrawable() != null);
        assertEquals(View.VISIBLE, view.getVisibility());

        Intent play = click(details, 1);
        Activity video = open(play);
        ShadowVideoView player = Shadows.shadowOf((VideoView) video.findViewById(ResourceIds.ViewId.easyVideoPlayer));
        // The player gets exactly the address the intent carries, and the START state shows
        // playback was started without waiting for a tap.
        assertEquals(play.getStringExtra(VideoAttachmentActivity.Companion.getAddressKey()), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void aFailedImageDownloadOffersRetryWhichDownloadsAgainAndCancelWhichCloses() throws Exception {
        String me = newUser("Viewer");
        String mine = token(me);
        int id = submit(mine, 1, "photo", "image/png");
        signIn(me);
        // Changed on the server after sign-in, so the image screen's download fails and it shows a
        // dialog.
        changeFirstAttachment(mine, id, "original_url", "/attachments/0/original");
        Activity details = details(id);
        Activity image = open(click(details, 0));

        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog first = latestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> latestDialog() != first && latestDialog().isShowing());
        assertFalse(image.isFinishing());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(image::isFinishing);
    }
}
