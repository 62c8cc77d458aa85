/*
 * Covers adding a video attachment through VideoCompressionActivity in three tests. A camera
 * recording is compressed, its output path is handed back to the form, and the recording is
 * deleted. A gallery file is kept, while a copy made from gallery content bytes is deleted after
 * use. An input that vanished ends with failure status and adds nothing. The ended helper keeps
 * idling the main looper until the screen finishes, so that progress and completion callbacks get
 * delivered.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import uk.co.zenvinex.android.whatsnew.activities.VideoCompressionActivity;
import uk.co.zenvinex.android.whatsnew.api.VideoAttachment;

public class VideoCompressionTest extends SubmitTestBase {
    private final byte[] video = new byte[300 * 1024];

    private static VideoCompressionActivity ended(VideoCompressionActivity screen) {
        // Each poll runs idle(100) before reading isFinishing again, so posted callbacks are
        // delivered between checks.
        waitFor(() -> {
            idle(100);
            return screen.isFinishing();
        });
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecordedVideoIsCompressedAndAdded() throws Exception {
        openSubmitTab("Video");
        // The recording path grants the camera permission and installs an app for the capture
        // intent; the gallery test needs neither.
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installApp(MediaStore.ACTION_VIDEO_CAPTURE);
        File recorded = file(tabs.getExternalFilesDir(null), "recorded.mp4", video);
        addAttachment(2);
        answerLast(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));

        VideoCompressionActivity screen = launchNext(VideoCompressionActivity.class);
        // Back is refused while compressing: a red snackbar appears and the screen stays open.
        screen.onBackPressed();
        assertRedSnackbar(screen, R.string.video_compression_not_cancelable);
        assertFalse(screen.isFinishing());
        ended(screen);
        assertEquals("Video compressed", text(screen, ResourceIds.ViewId.statusLabel));
        assertEquals("100%", text(screen, ResourceIds.ViewId.progressLabel));
        assertEquals(100, ((ProgressBar) screen.findViewById(ResourceIds.ViewId.progressBar)).getProgress());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result names the output file in the outputPath extra, and its bytes are asserted
        // equal to the recorded input.
        File output = new File(shadowOf(screen).getResultIntent().getStringExtra("outputPath"));
        assertArrayEquals(video, Files.readAllBytes(output.toPath()));
        assertFalse(recorded.exists());

        answerLast(Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The grid holds 1 entry with no attachments (see the failed test), so 2 means one video,
        // found at position 0.
        assertEquals(2, grid().getAdapter().getCount());
        VideoAttachment added = (VideoAttachment) grid().getAdapter().getItem(0);
        assertEquals(output, added.getOriginalFile());
    }

    @Test
    public void aChosenGalleryVideoIsKeptAndACopyIsRemoved() throws Exception {
        openSubmitTab("Gallery");
        File galleryFile = file(tabs.getExternalFilesDir(null), "gallery.mp4", video);
        addAttachment(3);
        // A gallery item with a real file path: that file must still exist after compression.
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(galleryFile.getPath(), new byte[0])));
        ended(launchNext(VideoCompressionActivity.class));
        assertTrue(galleryFile.exists());

        addAttachment(3);
        // A gallery item with content bytes but no path: the form writes a copy and passes it as
        // inputPath, and that copy must be gone after compression.
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(null, video)));
        // peekNextStartedActivity reads the pending intent without taking it, so launchNext can
        // still start it.
        File copy = new File(shadowOf(tabs).peekNextStartedActivity().getStringExtra("inputPath"));
        assertTrue(copy.exists());
        ended(launchNext(VideoCompressionActivity.class));
        assertFalse(copy.exists());
    }

    @Test
    public void aFailedCompressionCancelsAndAddsNothing() throws Exception {
        openSubmitTab("Failed");
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installApp(MediaStore.ACTION_VIDEO_CAPTURE);
        File recorded = file(tabs.getExternalFilesDir(null), "lost.mp4", video);
        addAttachment(2);
        answerLast(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        recorded.delete();  // gone before the compressor reads it

        VideoCompressionActivity screen = ended(launchNext(VideoCompressionActivity.class));
        assertEquals("Video compression failed", text(screen, ResourceIds.ViewId.statusLabel));
        // On failure the percent label is emptied.
        assertEquals("", text(screen, ResourceIds.ViewId.progressLabel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // The cancelled result is passed back, and the grid keeps only its one entry.
        answerLast(Activity.RESULT_CANCELED, shadowOf(screen).getResultIntent());
        assertEquals(1, grid().getAdapter().getCount());
    }
}
