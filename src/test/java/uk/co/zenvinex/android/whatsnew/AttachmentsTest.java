/*
 * Tests the attachment grid on the submit tab: a photo taken with the camera once permission is
 * granted, gallery picks given as a file path, as copyable content or as a stream with no provider
 * row, removal of each, and refusal of an image over 25 MiB. The grid's count is one more than the
 * attachments because of its add cell, which has no item. Files the app copies into its temporary
 * directory are removed with their attachment, while a gallery file used in place is left alone.
 */
package uk.co.zenvinex.android.whatsnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;

public class AttachmentsTest extends SubmitTestBase {

    /**
     * Null for the add cell, the last position.
     */
    private Attachment attachment(int position) {
        return (Attachment) grid().getAdapter().getItem(position);
    }

    @Test
    public void picturesAreTakenChosenAndRemoved() throws Exception {
        openSubmitTab("Attach");
        installApp(MediaStore.ACTION_IMAGE_CAPTURE);
        addAttachment(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED; only after this result does the camera intent
        // start.
        tabs.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});

        // The camera intent names a FileProvider output in temporary_attachments; the test writes
        // the "photo" bytes at that name itself and then answers OK with no data, so the
        // attachment must point at that file.
        Uri output = shadowOf(tabs).peekNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("uk.co.zenvinex.android.whatsnew.fileprovider", output.getAuthority());
        assertEquals("temporary_attachments", output.getPathSegments().get(0));
        File taken = file(AttachmentManager.INSTANCE.getTemporaryDirectory(), output.getLastPathSegment(), "photo".getBytes());
        answerLast(Activity.RESULT_OK, null);
        assertEquals(taken, attachment(0).getOriginalFile());

        // Three gallery answers in turn: a row with a file path, used in place (attachment 1); a
        // row without a path, whose content is copied into the temporary directory (attachment 2);
        // and a provider with no row, read from its stream (attachment 3).
        File galleryFile = file(tabs.getExternalFilesDir(null), "gallery.jpg", "gallery".getBytes());
        addAttachment(1);
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(galleryFile.getPath(), new byte[0])));
        addAttachment(1);
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(null, "cloud".getBytes())));
        Uri noRow = Uri.parse("content://com.example.gallery/media/none");  // its provider answers no cursor
        shadowOf(tabs.getContentResolver()).registerInputStream(noRow, new ByteArrayInputStream("none".getBytes()));
        addAttachment(1);
        answerLast(Activity.RESULT_OK, new Intent().setData(noRow));
        // Four attachments plus the add cell.
        assertEquals(5, grid().getAdapter().getCount());
        assertEquals("none", new String(Files.readAllBytes(attachment(3).getOriginalFile().toPath())));
        assertEquals(galleryFile, attachment(1).getOriginalFile());
        File copied = attachment(2).getOriginalFile();
        assertEquals(AttachmentManager.INSTANCE.getTemporaryDirectory(), copied.getParentFile());
        assertEquals("cloud", new String(Files.readAllBytes(copied.toPath())));

        // Removing cell 0 shifts the rest down, so four tap-and-confirm rounds remove them all.
        for (int i = 0; i < 4; i++) {
            tapCell(0);
            ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        // Only the add cell is left.
        assertEquals(1, grid().getAdapter().getCount());
        assertTrue(galleryFile.exists());
        assertFalse(copied.exists());
        assertFalse(taken.exists());
    }

    @Test
    public void aFileOverItsLimitShowsBothSizesAndIsNotAdded() throws Exception {
        openSubmitTab("Limit");
        File atLimit = new File(tabs.getExternalFilesDir(null), "limit.jpg");
        File over = new File(tabs.getExternalFilesDir(null), "over.jpg");
        try (RandomAccessFile a = new RandomAccessFile(atLimit, "rw"); RandomAccessFile b = new RandomAccessFile(over, "rw")) {
            // 25 << 20 is 26,214,400 bytes, exactly 25 MiB, which is accepted; 30 << 20 is over
            // the limit.
            a.setLength(25 << 20);
            b.setLength(30 << 20);
        }
        for (File chosen : new File[] {atLimit, over}) {
            addAttachment(1);
            answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(chosen.getPath(), new byte[0])));
        }
        assertEquals("This image is 30 MiB. Images can be at most 25 MiB.", shadowOf((AlertDialog) latestDialog()).getMessage());
        // The 25 MiB image plus the add cell; the refused file is not deleted because it is not
        // the app's copy.
        assertEquals(2, grid().getAdapter().getCount());
        assertTrue(over.exists());

        addAttachment(1);  // content copied into the temporary folder, then removed
        // 25 MiB plus one byte is still refused, though the message shows the size as 25 MiB.
        answerLast(Activity.RESULT_OK, new Intent().setData(galleryItem(null, new byte[(25 << 20) + 1])));
        assertEquals("This image is 25 MiB. Images can be at most 25 MiB.", shadowOf((AlertDialog) latestDialog()).getMessage());
        assertEquals(2, grid().getAdapter().getCount());
        // No file of near that size is left, so the refused copy was deleted from the temporary
        // directory.
        for (File left : AttachmentManager.INSTANCE.getTemporaryDirectory().listFiles()) {
            assertTrue(left.length() < 1 << 20);
        }
    }
}
