package uk.co.zenvinex.android.whatsnew.network;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import okhttp3.Call;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.zenvinex.android.whatsnew.api.ApiClient;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.errors.MissingMetadataError;
import uk.co.zenvinex.android.whatsnew.errors.UrlGenerationError;
import uk.co.zenvinex.android.whatsnew.models.ContextHolder;

/**
 * A class which manages the files of attachments downloaded from the API. It holds no internal
 * state.
 *
 */
public final class AttachmentManager {

    private static final String TAG = AttachmentManager.class.getSimpleName();
    /**
     * Gives one-second resolution only. The random part that File.createTempFile adds keeps names
     * distinct within one second. Locale.UK keeps the digits the same on every device.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyMMdd_HHmmss", Locale.UK);

    /**
     * Single shared instance with no state of its own.
     */
    public static final AttachmentManager INSTANCE = new AttachmentManager();

    private AttachmentManager() {
    }

    /**
     * Begin downloading the thumbnail image file for the given attachment. The attachments thumb
     * file property will be set on success.
     *
     * @param attachment The attachment whose thumbnail is to be downloaded.
     * @param completion The callback to be called once the attachment has been downloaded.
     * @return The call used to complete the download, for cancellation if necessary.
     */
    public final Call downloadThumbnail(Attachment attachment, Function2<? super Attachment, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(attachment, "attachment");
        Intrinsics.checkParameterIsNotNull(completion, "completion");

        final Function2<? super Attachment, ? super Error, Unit> callback = completion;
        Attachment t = attachment;
        Error error;
        String downloadPath = t.getThumbnailDownloadPath();
        File file = t.buildFile(Attachment.FileKind.THUMBNAIL);
        // Stays null when the download cannot start. The completion has then already run,
        // synchronously, with the error.
        Call call = null;

        // Both a server path and a local target are needed; if either is missing the result is
        // MissingMetadataError.
        if(downloadPath != null && file != null) {
            Request request = ApiClient.binaryRequest$default(ApiClient.INSTANCE, downloadPath, null, 2, null);

            // A null request means no absolute URL could be built for the path.
            if(request != null) {
                // On success the callback stores the thumbnail file on the attachment before
                // completing.
                call = ApiClient.INSTANCE.downloadFile(request, file, new ThumbnailDownloadCallback(completion, t, file));
            }
            else {
                error = new UrlGenerationError();
                callback.invoke(null, error);
            }
        }
        else {
            error = new MissingMetadataError();
            callback.invoke(null, error);
        }

        return call;
    }

    /**
     * Retrieve the directory designated for storing downloaded attachments. The directory will be
     * created if necessary.
     *
     * @return The attachments directory, or null if the application context is unavailable.
     */
    public final File getAttachmentsDirectory() {
        Context context = ContextHolder.Companion.getContext();
        // Kept under the cache directory, so Android may delete these files when storage runs low.
        File cacheDir = context != null ? context.getCacheDir() : null;

        if(cacheDir != null) {
            File directory = new File(cacheDir, "Attachments");

            // A creation failure throws rather than returning null. Null is reserved for a missing
            // context.
            if(!directory.exists()) {
                if(!directory.mkdirs()) {
                    throw new RuntimeException("Unable to create directory at path: " + directory);
                }
            }

            return directory;
        }
        else {
            Log.w(TAG, "The attachments directory is currently null because the application context is unavailable");

            //The context is null so we're currently screwed.
            return null;
        }
    }

    /**
     * Create a temporary file with the given prefix/extension in the temporary attachment
     * directory. The name passed to java.io.File#createTempFile is formed from the prefix and the
     * current time, as "prefix_yyMMdd_HHmmss".
     *
     * @param prefix The prefix for the file (such as attachment, thumbnail, etc.
     * @param extension The file extension, including the leading period.
     * @return The file that has been created, or null if it couldn't be created.
     */
    public final File createTempFile(String prefix, String extension) {
        Intrinsics.checkParameterIsNotNull(prefix, "prefix");
        Intrinsics.checkParameterIsNotNull(extension, "extension");

        // Null only when the context is unavailable; this method then returns null as well.
        File outputDirectory = getTemporaryDirectory();

        if(outputDirectory != null) {
            String timestamp = DATE_FORMAT.format(new Date());
            // The name is at least 14 characters, for example "_" plus 13 timestamp characters
            // with an empty prefix. This always meets createTempFile's three-character minimum.
            String name = prefix + "_" + timestamp;

            try {
                // Creates an empty file on disk, with a random part between the name and the
                // extension.
                return File.createTempFile(name, extension, outputDirectory);
            }
            catch(IOException e) {
                Log.d(TAG, "Unable to create temporary file '" + name + extension + "'", e);

                return null;
            }
        }
        else {
            return null;
        }
    }

    /**
     * Get the mime type of the given file, or null if it can't be determined.
     *
     * @param file The file whose mime type is to be determined.
     * @return The mime type of the file, or null if it can't be determined.
     */
    public final String getMimeType(File file) {
        Intrinsics.checkParameterIsNotNull(file, "file");

        //Extract the extension and determine the mime type based on the extension.
        String path = file.getAbsolutePath();
        // The path is parsed as a URL, so a '#' or '?' in it cuts off what follows before the
        // extension is read.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);

        if(extension != null) {
            // Gives null for extensions the platform map does not know.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        else {
            return null;
        }
    }

    /**
     * Begin downloading the original file for the given attachment. The attachments original file
     * property will be set on success.
     *
     * @param attachment The attachment whose original file will be downloaded.
     * @param completion The callback to be called once the attachment has been downloaded.
     * @return The call used to complete the download, for cancellation if necessary.
     */
    public final Call downloadOriginal(Attachment attachment, Function2<? super Attachment, ? super Error, Unit> completion) {
        Intrinsics.checkParameterIsNotNull(attachment, "attachment");
        Intrinsics.checkParameterIsNotNull(completion, "completion");

        final Function2<? super Attachment, ? super Error, Unit> callback = completion;
        Attachment t = attachment;
        Error error;
        String downloadPath = t.getOriginalDownloadPath();
        File file = t.buildFile(Attachment.FileKind.ORIGINAL);
        // Works like downloadThumbnail for the ORIGINAL kind. It returns null and calls completion
        // synchronously on the same failures.
        Call call = null;

        if(downloadPath != null && file != null) {
            Request request = ApiClient.binaryRequest$default(ApiClient.INSTANCE, downloadPath, null, 2, null);

            if(request != null) {
                call = ApiClient.INSTANCE.downloadFile(request, file, new OriginalDownloadCallback(completion, t, file));
            }
            else {
                error = new UrlGenerationError();
                callback.invoke(null, error);
            }
        }
        else {
            error = new MissingMetadataError();
            callback.invoke(null, error);
        }

        return call;
    }

    /**
     * Retrieve the directory for storing items which are to be discarded shortly. The directory
     * will be created if necessary.
     *
     * @return The temporary file directory, or null if the application context is unavailable.
     */
    public final File getTemporaryDirectory() {
        Context context = ContextHolder.Companion.getContext();
        // Kept under the files directory, which the system does not purge.
        // clearTemporaryAttachments is what empties it.
        File filesDir = context != null ? context.getFilesDir() : null;

        if(filesDir != null) {
            File directory = new File(filesDir, "TemporaryAttachments");

            // Throws when it cannot create the directory, the same way getAttachmentsDirectory
            // does.
            if(!directory.exists() && !directory.mkdirs()) {
                throw new RuntimeException("Unable to create directory at path: " + directory);
            }

            return directory;
        }
        else {
            Log.w(TAG, "The temporary attachments directory is currently null because the application context is unavailable");

            //The context is null so we're currently screwed.
            return null;
        }
    }

    /**
     * Clean all temporary attachment files, leaving an empty directory behind.
     */
    public final void clearTemporaryAttachments() {
        // getTemporaryDirectory already creates the folder, so exists() is normally true here.
        File tempDir = getTemporaryDirectory();

        if(tempDir != null && tempDir.exists()) {
            //A directory can only be deleted once it is empty.
            File[] files = tempDir.listFiles();

            if(files != null) {
                // Only direct children are deleted. A non-empty subdirectory stays, and then the
                // directory delete below does nothing either.
                for(File child : files) {
                    child.delete();
                }
            }

            // Delete, then recreate, so that an empty directory is left for later temporary files.
            tempDir.delete();
            tempDir.mkdirs();
        }
    }

}
