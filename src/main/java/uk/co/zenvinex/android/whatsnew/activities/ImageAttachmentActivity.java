/*
 * Shows the full image for one attachment of a submission, finding both by the ids in the
 * launching intent. It closes straight away if either is missing or if the attachment is not an
 * ImageAttachment. loadImage shows the bitmap when the original file is already present. Otherwise
 * it starts a download through AttachmentManager, keeps the returned Call in downloadHandle, and
 * runs loadImage again once the download succeeds. onDestroy cancels any download still pending.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import okhttp3.Call;

import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds.ViewId;
import uk.co.zenvinex.android.whatsnew.api.Attachment;
import uk.co.zenvinex.android.whatsnew.api.ImageAttachment;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.network.AttachmentManager;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;

public final class ImageAttachmentActivity extends AppCompatActivity {

    private static final String TAG = ImageAttachmentActivity.class.getSimpleName();

    /**
     * These are the intent extra names that onCreate reads and that the Companion getters return.
     */
    private static String submissionIdKey = "submissionId";
    private static String attachmentIdKey = "attachmentId";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {}

        public final String getSubmissionIdKey() {
            return ImageAttachmentActivity.submissionIdKey;
        }

        public final String getAttachmentIdKey() {
            return ImageAttachmentActivity.attachmentIdKey;
        }
    }

    private SubmissionRequest submission;
    private ImageAttachment attachment;
    /**
     * The Call for the download in progress, or null when none is running; onDestroy cancels it.
     */
    private Call downloadHandle;
    private HashMap<Integer, View> viewCache;

    /** Looks up a view by id, remembering it for later lookups */
    public View findCachedViewById(int id) {
        // The map is created on first use, and a view that is not found is stored as null, so it
        // is looked up again next time.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    /** Show either the loading indicator or the image */
    private void showLoading(boolean loading) {
        // GONE rather than INVISIBLE, so the visible view takes the space of the hidden one.
        findCachedViewById(ViewId.imageView).setVisibility(loading ? View.GONE : View.VISIBLE);
        findCachedViewById(ViewId.indeterminateProgressBar).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_attachment);

        Intent intent = getIntent();
        // Missing extras read as -1, which matches no submission or attachment unless one has the
        // id -1.
        int submissionId = intent.getIntExtra(ImageAttachmentActivity.submissionIdKey, -1);
        int attachmentId = intent.getIntExtra(ImageAttachmentActivity.attachmentIdKey, -1);

        SubmissionRequest foundSubmission = null;
        for (SubmissionRequest candidate : SubmissionRepository.INSTANCE.getSubmissions()) {
            Integer id = candidate.getId();
            if (id != null && id.intValue() == submissionId) {
                foundSubmission = candidate;
                break;
            }
        }
        this.submission = foundSubmission;

        Attachment foundAttachment = null;
        // A submission with no attachment list leaves foundAttachment null.
        List<Attachment> attachments = this.submission != null ? this.submission.getAttachments() : null;
        if (attachments != null) {
            for (Attachment im : attachments) {
                Integer id = im.getId();
                if (id != null && id.intValue() == attachmentId) {
                    foundAttachment = im;
                    break;
                }
            }
        }

        // An attachment with the right id that is not an ImageAttachment is treated as not found.
        this.attachment = foundAttachment instanceof ImageAttachment ? (ImageAttachment) foundAttachment : null;

        String title = submissionId >= 0 ? this.getString(uk.co.zenvinex.android.whatsnew.R.string.submission) + " #" + submissionId : this.getString(uk.co.zenvinex.android.whatsnew.R.string.submission);
        this.setTitle(title);

        // If either lookup failed, the screen closes without starting a download.
        if (this.submission == null || this.attachment == null) {
            // early exit: no submission or attachment found
            this.finish();
        } else {
            loadImage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops the pending download. The handle is cleared and the progress bar hidden
        // even when no download was running.
        if (this.downloadHandle != null) {
            downloadHandle.cancel();
        }
        this.downloadHandle = null;
        this.showLoading(false);
    }

    private void loadImage() {
        ImageAttachment attachment = this.attachment;
        if (attachment != null) {
            // The bitmap is loaded before the original-file check but is used only when the
            // original file is present.
            Bitmap bitmap = attachment.loadBitmap();
            if (attachment.getOriginalFile() == null) {
                Log.d(ImageAttachmentActivity.TAG, "Downloading original image for attachment with id " + attachment.getId());
                showLoading(true);
                // Keeping the returned Call lets onDestroy cancel the download.
                downloadHandle = AttachmentManager.INSTANCE.downloadOriginal(attachment, (Attachment downloaded, Error error) -> {
                    // The result is posted to the main thread because it touches views and
                    // activity state. downloadHandle is cleared first since the download has
                    // ended.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        this.downloadHandle = null;
                        showLoading(false);
                        if (error != null) {
                            Log.d(ImageAttachmentActivity.TAG, "Failed to download original image for attachment with id " + attachment.getId());

                            // On failure, ErrorHandler receives a retry action that calls
                            // loadImage again and a finish action that closes the screen.
                            Function0<Unit> retry = () -> {
                                this.loadImage();
                                return Unit.INSTANCE;
                            };

                            Function0<Unit> finish = () -> {
                                this.finish();
                                return Unit.INSTANCE;
                            };

                            ErrorHandler.INSTANCE.handleError(error, null, retry, finish);
                        } else {
                            Log.d(ImageAttachmentActivity.TAG, "Downloaded original image for attachment with id " + attachment.getId());
                            this.loadImage(); // re-try loading the image now that we have downloaded it
                        }
                    });
                    return Unit.INSTANCE;
                });
            } else if (bitmap != null) {
                showLoading(false);
                ((ImageView) findCachedViewById(ViewId.imageView)).setImageBitmap(bitmap);
            } else {
                // shouldn't be able to see this error
                Log.wtf(ImageAttachmentActivity.TAG, "The originalFile exists but the bitmap has not been loaded?");
            }
        }
    }
}
