package uk.co.zenvinex.android.whatsnew.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import uk.co.zenvinex.android.whatsnew.models.ContextHolder;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for dealing with the logic of attachments in the application
 */
public class Attachment {
    //Our tag for logging
    private static final String TAG = Attachment.class.getSimpleName();

    //The size of the thumbnail to use
    private static final int thumbnailSize = 80;

    //Companion object holding the thumbnail size helper
    public static final Companion Companion = new Companion(null);

    /**
     * Holds the density-scaled thumbnail size shared by every attachment; scaledDimensions reads
     * it afresh for each side it returns.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        //Helper method for generating the thumbnail size
        private int getThumbnailSize() {
            // Falls back to density 1, so without a context or display metrics the thumbnail edge
            // stays at 80 pixels.
            float screenDensity = 1;
            Context context = ContextHolder.Companion.getContext();
            if ((context != null) && (context.getResources() != null) && (context.getResources().getDisplayMetrics() != null)) {
                screenDensity = context.getResources().getDisplayMetrics().density;
                // Fractional densities are rounded up to the next whole number, e.g. 2.625 becomes
                // 3 and 0.75 becomes 1, so the thumbnail is never smaller than the density-scaled
                // size.
                float screenRemainder = screenDensity % 1;
                screenDensity = screenRemainder > 0 ?
                        screenDensity + (1 - screenRemainder) :  //increase to next whole step if not whole
                        screenDensity;       //keep as is if whole number already
            }
            // The cast is exact after rounding up, e.g. density 3 gives 80 * 3 = 240 pixels.
            return Attachment.thumbnailSize * ((int)screenDensity);
        }
    }

    //The attributes stored for this object
    private Map<String, Object> attributes;

    //Two files, one for the original and one for the thumbnail
    private File originalFile;
    private File thumbnailFile;

    //Helper method for computing a scaled version of a bitmap
    public final Pair<Integer, Integer> scaledDimensions(Bitmap bitmap) {
        //Work out the aspect ratio of the image
        float aspect = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        //See if the image is taller than it is wide
        boolean tall = bitmap.getHeight() > bitmap.getWidth();
        //We'll now return the opposite dimension
        int opposite;
        // The shorter side always gets the thumbnail size and the longer side grows with the
        // aspect ratio. A 600x1200 bitmap has aspect 0.5, so with a size of 80 it becomes 80x160.
        if (tall) {
            opposite = (int) (Companion.getThumbnailSize() / aspect);
            return new Pair<>(Companion.getThumbnailSize(), opposite);
        } else if (bitmap.getWidth() > bitmap.getHeight()) {
            // A 1200x600 bitmap has aspect 2, giving 160x80; the cast truncates any fraction.
            opposite = (int) (Companion.getThumbnailSize() * aspect);
            return new Pair<>(opposite, Companion.getThumbnailSize());
        } else {
            // Square bitmaps get the thumbnail size on both sides.
            return new Pair<>(Companion.getThumbnailSize(), Companion.getThumbnailSize());
        }
    }

    //Overload the default constructor to instantiate the attributes
    public Attachment() {
        //Setup the attribute store
        this.attributes = new LinkedHashMap<>();
    }

    //Overload the default constructor
    public Attachment(Map<String, ?> data) {
        // The attributes must be in place before buildFile runs, since both file names come from
        // the id stored here.
        this.attributes = MapsKt.toMutableMap(data);
        //If there was an attachment id, go and check the disk for the original & thumbnail
        File original = buildFile(FileKind.ORIGINAL);
        // With id 42 the names are "42-original" and "42-thumbnail" inside the attachments
        // directory. Both are null without a directory or without an id held as an Integer; a Long
        // or Double id reads as null.
        File thumbnail = buildFile(FileKind.THUMBNAIL);
        //Only assign them if they exist
        if (original != null && original.exists()) {
            originalFile = original;
        }
        if (thumbnail != null && thumbnail.exists()) {
            thumbnailFile = thumbnail;
        }
    }

    //The file kind we are using
    public enum FileKind {
        ORIGINAL("original"),
        THUMBNAIL("thumbnail");

        private final String value;

        //Helper method for getting the value
        FileKind(String rawValue) {
            this.value = rawValue;
        }

        public final String getValue() {
            return this.value;
        }
    }

    //State of the backend attachment
    public enum AttachmentState {
        READY("ready"),
        PROCESSING("processing");

        private final String value;

        //Helper method for getting the value
        AttachmentState(String rawValue) {
            this.value = rawValue;
        }

        public final String getValue() {
            return this.value;
        }
    }

    //Keys for the different attributes that we can store in the map
    public enum AttachmentKey {
        /**
         * The id of the attachment on the server
         */
        ID("id"),

        /**
         * Value representing the state of the attachment on the server
         */
        STATE("state"),

        /**
         * The mime type of the file
         */
        MIME_TYPE("mime_type"),

        /**
         * The path for the original file to be downloaded over the network
         */
        ORIGINAL_DOWNLOAD_PATH("original_url"),

        /**
         * The path for the thumbnail file to be downloaded over the network
         */
        THUMBNAIL_DOWNLOAD_PATH("thumbnail_url");

        private final String value;

        //Helper method for getting the value
        AttachmentKey(String rawValue) {
            this.value = rawValue;
        }

        public final String getValue() {
            return this.value;
        }
    }

    //Build the file for a particular kind (based upon the id we store)
    public final File buildFile(FileKind type) {
        //Get the id for this file
        Integer id = getId();
        //Get the directory back from the attachment manager
        File directory = AttachmentManager.INSTANCE.getAttachmentsDirectory();
        //Return the file only if both the id and the directory are available
        return (id != null && directory != null) ? new File(directory, id + "-" + type.getValue()) : null;
    }

    //A useful piece of code for removing the temporary files for this attachment
    public final void removeLocalFiles(boolean keepOriginal, boolean keepThumbnail) {
        //Local copies of the files
        File original = originalFile;
        // This only deletes from disk; the fields keep their paths, so getOriginalFile and
        // getThumbnailFile can still return files that no longer exist.
        File thumbnail = thumbnailFile;
        //Go and remove them
        if (!keepOriginal && original != null && original.exists()) {
            //noinspection ResultOfMethodCallIgnored
            original.delete();
        }
        if (!keepThumbnail && thumbnail != null && thumbnail.exists()) {
            //noinspection ResultOfMethodCallIgnored
            thumbnail.delete();
        }
    }

    //and again but applying the default values selected by the mask
    @SuppressWarnings("UnusedDeclaration")
    public static void removeLocalFiles$default(Attachment attachment, boolean keepOriginal, boolean keepThumbnail, int mask, Object marker) {
        // A non-null last argument is refused and nothing is deleted.
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: removeLocalFiles");
        }
        // Bit 1 of the mask replaces keepOriginal with false and bit 2 does the same for
        // keepThumbnail; a mask of 3 deletes both files whatever was passed.
        if ((mask & 1) != 0) {
            keepOriginal = false;
        }
        if ((mask & 2) != 0) {
            keepThumbnail = false;
        }
        attachment.removeLocalFiles(keepOriginal, keepThumbnail);
    }

    //Get the id (stored in the attributes so it gets serialised)
    public final Integer getId() {
        //These are annoying to get unboxing rights, but lets do it
        Object value = this.attributes.get(AttachmentKey.ID.getValue());
        //If it is null, or not an integer then return null else return value
        return (value instanceof Integer) ? (Integer) value : null;
    }

    //Get the state
    public final AttachmentState getState() {
        //The same approach, check if the value of the state is a String
        Object stateAny = this.attributes.get(AttachmentKey.STATE.getValue());
        // A state stored as anything other than a String reads as null.
        String state = (stateAny instanceof String) ? (String) stateAny : null;
        //Make sure the string is not null
        if (state != null) {
            //Go through all of the attachment states
            for (AttachmentState attachmentState : AttachmentState.values()) {
                //Make sure the values match then return
                if (attachmentState.getValue().equals(state)) {
                    // Matching is exact and case-sensitive against "ready" and "processing"; any
                    // other value gives null.
                    return attachmentState;
                }
            }
            return null;
        }
        return null;
    }

    //Get the original file
    public final File getOriginalFile() {
        return originalFile;
    }

    //Set the original file
    public final void setOriginalFile(File file) {
        originalFile = file;
    }

    //Get the thumbnail file
    public final File getThumbnailFile() {
        return this.thumbnailFile;
    }

    //Set the thumbnail file
    public final void setThumbnailFile(File file) {
        thumbnailFile = file;
    }

    //Get the mime type
    public final String getMimeType() {
        //These are annoying to get unboxing rights, but lets do it
        Object value = this.attributes.get(AttachmentKey.MIME_TYPE.getValue());
        //If it is null, or not a string then return null else return value
        return (value instanceof String) ? (String) value : null;
    }

    //Get the download path
    public final String getOriginalDownloadPath() {
        //These are annoying to get unboxing rights, but lets do it
        Object value = this.attributes.get(AttachmentKey.ORIGINAL_DOWNLOAD_PATH.getValue());
        //If it is null, or not a string then return null else return value
        return (value instanceof String) ? (String) value : null;
    }

    //Get the download path for the thumbnail
    public final String getThumbnailDownloadPath() {
        //These are annoying to get unboxing rights, but lets do it
        Object value = this.attributes.get(AttachmentKey.THUMBNAIL_DOWNLOAD_PATH.getValue());
        //If it is null, or not a string then return null else return value
        return (value instanceof String) ? (String) value : null;
    }

    //Helper method for checking if file is contained within
    private boolean mimeTypeContains(String mimeType) {
        //Get the mime type of this attachment
        String mime = getMimeType();
        //Return whether the mime type contains the given string (ignoring case)
        return (mime != null && StringsKt.contains(mime, mimeType, true));
    }

    //Helper method for checking if file matches the pattern (regex)
    private boolean mimeTypeMatches(String regex) {
        //Get the mime type of this attachment
        String mime = getMimeType();
        //We'll use a regular expression for the matching (the whole mime must match)
        return (mime != null && new Regex(regex).matches(mime));
    }

    //Check whether this is an image
    public final boolean isImage() {
        // The regex must match the whole mime type and is case-sensitive, so "image/png" is an
        // image but "IMAGE/PNG" is not.
        return mimeTypeMatches("image/.*");
    }

    //Check whether this is a video
    public final boolean isVideo() {
        return mimeTypeMatches("video/.*");
    }

    //Helper method for checking file extension is pdf
    public final boolean isPdf() {
        // Unlike isImage this is a case-insensitive substring test, so a value with parameters
        // after the type still matches.
        return mimeTypeContains("application/pdf");
    }

    //Helper method for checking if file is a word document
    public final boolean isWord() {
        return mimeTypeContains("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    //Helper method for checking if file is a spreadsheet
    public final boolean isSpreadsheet() {
        return mimeTypeContains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    }

    //Helper method for checking if file is a presentation
    public final boolean isPresentation() {
        return mimeTypeContains("application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    //Helper method for checking if file is an office file
    public final boolean isOffice() {
        // A type matching any one of the three counts as office.
        return isWord() || isSpreadsheet() || isPresentation();
    }

    //The maximum file size (overridden by the sub-classes)
    public int getMaxFileSize() {
        // 25 * 1024 * 1024 = 26,214,400 bytes; subclasses may override.
        return 25 * 1024 * 1024;
    }

    //Check if it is too large for the limit
    public final boolean isTooLarge() {
        //Local copy of the file size
        Long size = (originalFile != null) ? originalFile.length() : null;
        //Make sure we don't have null
        if (size == null) {
            // Without an original file it is never too large. A path missing on disk also passes
            // because its length reads as 0, and a size exactly at the limit is allowed.
            return false;
        }
        //Return whether it is actually too large
        return (size > getMaxFileSize());
    }

    //Load the thumbnail bitmap
    public final Bitmap loadThumbnail() {
        //Get the thumbnail file
        File thumbnailFile = this.thumbnailFile;
        //Load the thumbnail
        return (thumbnailFile != null) ? BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()) : null;
    }

    //Try to decide if the attachment is mostly dark
    public final boolean isMostlyDark() {
        //Local copy of the thumbnail
        Bitmap thumbnail = loadThumbnail();
        //Count of the pixels considered dark
        int darkCount = 0;
        //Go and iterate over them, calculating the pixel brightness
        if (thumbnail != null) {
            //Setup some memory for the pixels
            int[] pixels = new int[thumbnail.getWidth() * thumbnail.getHeight()];
            //Extract them from the thumbnail (could be cached, but meh)
            thumbnail.getPixels(pixels, 0, thumbnail.getWidth(), 0, 0, thumbnail.getWidth(), thumbnail.getHeight());
            // The thumbnail is decoded from disk on every call. Alpha is ignored, so transparent
            // pixels count by their colour channels alone.
            for (int pixel: pixels) {
                //Get the RGB
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                // The weights sum to 1, so brightness runs from 0 to 255; anything below 150
                // counts as dark, e.g. mid-grey 128.
                int b = Color.blue(pixel);
                //Calculate the brightness
                double brightness = r * 0.299 + g * 0.587 + b * 0.114;
                //Too dark?
                if (brightness < 150) {
                    // An 80x160 thumbnail has 12,800 pixels, so at least 5,760 must be dark for a
                    // true result.
                    darkCount++;
                }
            }
            //Only count it as mostly dark if at least 45% of pixels considered dark
            return darkCount >= (thumbnail.getWidth() * thumbnail.getHeight() * 0.45f);
        }
        // Without a readable thumbnail the attachment is never reported as dark.
        return false;
    }
}
