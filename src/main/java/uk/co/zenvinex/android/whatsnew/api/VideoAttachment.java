package uk.co.zenvinex.android.whatsnew.api;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import kotlin.Pair;

import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A video attachment that derives a display duration and a thumbnail from the original file.
 */
public final class VideoAttachment extends Attachment {
    //Our logger
    private static final String TAG = VideoAttachment.class.getSimpleName();

    //Override the constructor for a file
    public VideoAttachment(File file) {
        setOriginalFile(file);
        // Both steps open the file on the caller's thread. Each failure is caught and logged,
        // leaving the duration or the thumbnail null.
        extractDuration();
        generateThumbnail();
    }

    //Override the main constructor, as we are only really interested in updating the state here
    public VideoAttachment(Map<String, ?> data) {
        // Restoring from attributes extracts no duration, so getDuration stays null on this path.
        super(data);
    }

    //We can allow videos up 50MB in size, NB: cellular data usage!
    @Override
    public int getMaxFileSize() {
        // 50 * 1024 * 1024 = 52,428,800 bytes.
        return 50 * 1024 * 1024;
    }

    //Cache the duration
    private String duration;
    //Export it publicly
    public final String getDuration() {
        // Null until extractDuration succeeds.
        return this.duration;
    }

    //This is a pretty complex process, so lets introduce a method for doing this
    public final void extractDuration() {
        //Try to pull out the duration from the video, for displaying in the UI
        File original = getOriginalFile();
        if (original != null && original.exists()) {
            //Wrap this with a try catch
            try {
                //Pull out the duration
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                // A missing duration makes parseLong throw, which the catch below only logs.
                // Milliseconds are truncated to whole seconds, e.g. 59,999 ms gives 59.
                String durationString;
                try {
                    metaRetriever.setDataSource(original.getAbsolutePath());
                    //Grab the duration in milliseconds
                    durationString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    metaRetriever.release();
                }
                //Convert it to seconds
                long duration = Long.parseLong(durationString) / 1000;
                //Build a string for the duration
                String niceDuration;
                long secondsInMinute = 60;
                // Under a minute the text is plain seconds, e.g. "59 s".
                if (duration < secondsInMinute) {
                    niceDuration = duration + " s";
                } else if (duration < 3600 /* an hour */) {
                    long seconds = duration % secondsInMinute;
                    long minutes = (duration - seconds) / secondsInMinute;
                    // %2d pads with a space that is then swapped for 0, e.g. 125 s gives "02:05".
                    niceDuration = String.format("%2d:%2d", minutes, seconds).replace(' ', '0');
                } else {
                    long seconds = duration % secondsInMinute;
                    long minutes = ((duration - seconds) / secondsInMinute) % secondsInMinute;
                    // Integer division drops the leftover seconds, e.g. 3725 s gives 1 hour, 2
                    // minutes and 5 seconds, shown as "01:02:05". From 100 hours up, the hours
                    // show three digits.
                    long hours = ((duration - minutes) / secondsInMinute) / secondsInMinute;
                    niceDuration = String.format("%2d:%2d:%2d", hours, minutes, seconds).replace(' ', '0');
                }
                //Assign the duration
                this.duration = niceDuration;
            } catch (Exception e) {
                // This is only logged, and any earlier duration is kept.
                Log.e(TAG, "Caught exception whilst generating pretty duration", e);
            }
        }
    }

    //Generate the thumbnail from the first frame of the video
    public final void generateThumbnail() {
        // The outer catch covers setDataSource and frame extraction, which can throw on unreadable
        // files.
        try {
            //Get the original file
            File original = getOriginalFile();
            if (original == null || !original.exists()) {
                //File does not exist
                Log.d(TAG, "Thumbnail Generation - Original file is missing");
            } else {
                //Create the thumbnail file
                File thumbnail = AttachmentManager.INSTANCE.createTempFile("video-thumbnail", ".jpg");
                //Do we have a thumbnail?
                if (thumbnail == null) {
                    //Thumbnail file couldn't be created
                    Log.d(TAG, "Thumbnail Generation - Thumbnail file could not be created");
                } else {
                    //Create the metadata retriver
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    Bitmap originalBitmap;
                    try {
                        metadataRetriever.setDataSource(original.getAbsolutePath());
                        //Grab the bitmap
                        originalBitmap = metadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally {
                        metadataRetriever.release();
                    }
                    // OPTION_CLOSEST_SYNC returns the sync frame nearest the start, or null if
                    // none can be decoded.
                    if (originalBitmap == null) {
                        //Original bitmap could not be loaded
                        Log.d(TAG, "Thumbnail Generation - Original file could not be loaded into a bitmap");
                    } else {
                        //Good, so we have the bitmap, lets scale that down
                        Pair<Integer, Integer> scaledSize = scaledDimensions(originalBitmap);
                        Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(
                                originalBitmap,
                                scaledSize.getFirst(),
                                scaledSize.getSecond(),
                                false
                        );
                        //Now we write that to disk
                        if (thumbnailBitmap == null) {
                            //Original bitmap could not be scaled
                            Log.d(TAG, "Thumbnail Generation - Original bitmap could not be scaled into a thumbnail");
                        } else {
                            try {
                                //Write the bitmap to disk
                                try (FileOutputStream fos = new FileOutputStream(thumbnail)) {
                                    //Write out the bitmap as a JPEG
                                    if (!thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                        throw new IOException("The thumbnail bitmap could not be encoded");
                                    }
                                    fos.flush();
                                }
                                // As for images, the old thumbnail is deleted only after the new
                                // file is written and closed, so a failure keeps the previous one.
                                //Delete the old thumbnail
                                File oldThumbnailFile = getThumbnailFile();
                                if (oldThumbnailFile != null) oldThumbnailFile.delete();
                                //Set the new thumbnail
                                setThumbnailFile(thumbnail);
                                //Log the success
                                Log.d(TAG, "Thumbnail Generation - Thumbnail bitmap writen to disk");
                            } catch (Exception e) {
                                Log.d(TAG, "Thumbnail Generation - Thumbnail bitmap could not be written to disk", e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged; the thumbnail field is left as it was.
            Log.d(TAG, "Thumbnail Generation - Caught an exception", e);
        }
    }
}
