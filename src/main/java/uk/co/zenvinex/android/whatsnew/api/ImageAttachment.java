package uk.co.zenvinex.android.whatsnew.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import kotlin.Pair;

import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * An image attachment whose thumbnail is scaled from the decoded original.
 */
public final class ImageAttachment extends Attachment {
    private static final String TAG = ImageAttachment.class.getSimpleName();

    //Override the constructor for a file
    public ImageAttachment(File file) {
        setOriginalFile(file);
        // The thumbnail is made during construction, so the full image is decoded on the caller's
        // thread.
        generateThumbnail();
    }

    //Override the main constructor, as we are only really interested in updating the state here
    public ImageAttachment(Map<String, ?> data) {
        // This restores from stored attributes only: no thumbnail is generated, and files are
        // picked up only if already on disk.
        super(data);
    }

    //Helper method to load the bitmap
    public final Bitmap loadBitmap() {
        File originalFile = getOriginalFile();
        return (originalFile != null) ? BitmapFactory.decodeFile(originalFile.getAbsolutePath()) : null;
    }

    //We can allow images up 25MB in size, NB: cellular data usage!
    @Override
    public int getMaxFileSize() {
        // The same 26,214,400-byte limit as the base class.
        return 25 * 1024 * 1024;
    }

    //Generate the thumbnail
    public final void generateThumbnail() {
        //Get the original file
        File original = getOriginalFile();
        if (original != null && original.exists()) {
            //Create the thumbnail file
            File thumbnail = AttachmentManager.INSTANCE.createTempFile("image-thumbnail", ".jpg");
            // createTempFile may return null, in which case nothing is decoded.
            if (thumbnail != null) {
                //Load the bitmap in the original file
                Bitmap originalBitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
                if (originalBitmap != null) {
                    //Scale the image down
                    Pair<Integer, Integer> scaledSize = scaledDimensions(originalBitmap);
                    // Filtering is off, so scaling picks the nearest pixels; the shorter side ends
                    // at the density-scaled thumbnail size.
                    Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(
                            originalBitmap,
                            scaledSize.getFirst(),
                            scaledSize.getSecond(),
                            false
                    );
                    if (thumbnailBitmap != null) {
                        try {
                            //Write the bitmap to disk
                            try (FileOutputStream fos = new FileOutputStream(thumbnail)) {
                                //Write out the bitmap as a JPEG
                                if (!thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                    throw new IOException("The thumbnail bitmap could not be encoded");
                                }
                                // Flush and close come before the old thumbnail is deleted, so a
                                // failed write leaves the previous thumbnail and its field in place.
                                fos.flush();
                            }
                            //Delete the old thumbnail
                            File oldThumbnailFile = getThumbnailFile();
                            // The old file is removed only after the new one is fully written; the
                            // result of delete is not checked.
                            if (oldThumbnailFile != null) oldThumbnailFile.delete();
                            //Set the new thumbnail
                            setThumbnailFile(thumbnail);
                            //Log the success
                            Log.d(TAG, "Thumbnail Generation - Thumbnail bitmap writen to disk");
                        } catch (Exception e) {
                            // A failure here is only logged, and thumbnailFile stays unchanged.
                            Log.d(TAG, "Thumbnail Generation - Thumbnail bitmap could not be written to disk", e);
                        }
                    } else {
                        Log.d(TAG, "Thumbnail Generation - Original bitmap could not be scaled into a thumbnail");
                    }
                } else {
                    Log.d(TAG, "Thumbnail Generation - Original file could not be loaded into a bitmap");
                }
            } else {
                Log.d(TAG, "Thumbnail Generation - Thumbnail file could not be created");
            }
        } else {
            Log.d(TAG, "Thumbnail Generation - Original file is missing");
        }
    }
}
