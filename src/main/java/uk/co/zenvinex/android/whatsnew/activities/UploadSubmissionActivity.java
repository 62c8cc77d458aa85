/*
 * Takes a SubmissionRequest out of ExtrasStore when the screen is created and uploads it through
 * SubmissionRepository, showing progress as a clamped percentage. The progress and completion
 * callbacks each post to the main thread. On completion the screen either sets the bar to 100%,
 * returns RESULT_OK and finishes, or passes the error to ErrorHandler. ErrorHandler is given a
 * retry action that reruns upload and a cancel action that finishes. The submission field is the
 * state that onCreate, upload and retry share.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;
import uk.co.zenvinex.android.whatsnew.api.SubmissionRequest;
import uk.co.zenvinex.android.whatsnew.models.ErrorHandler;
import uk.co.zenvinex.android.whatsnew.models.ExtrasStore;
import uk.co.zenvinex.android.whatsnew.network.SubmissionRepository;

/**
 * Sends the submission put in ExtrasStore under submissionKey, showing the percentage sent.
 * Success returns RESULT_OK; Cancel on an error closes the screen without it.
 */
public final class UploadSubmissionActivity extends AppCompatActivity {
    /**
     * Lets callers get the key, so they store the submission under the same name onCreate reads it
     * with.
     */
    public static final Companion Companion = new Companion(null);
    private static final String submissionKey = "submission";

    /**
     * Set once in onCreate; retry resends this same object rather than reading ExtrasStore again.
     */
    private SubmissionRequest submission;
    private HashMap viewCache;

    /**
     * Looks in the cache first, then calls findViewById and stores the result; a stored null reads
     * as a miss and is looked up again.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_upload_submission);
        this.setTitle(this.getString(R.string.uploading_submission));
        // Read only here; later retries use the field instead.
        Object extra = ExtrasStore.INSTANCE.removeExtra(submissionKey);
        // Without a submission there is nothing to send.
        if (!(extra instanceof SubmissionRequest)) {
            this.finish();
            return;
        }

        this.submission = (SubmissionRequest)extra;
        this.upload();
    }

    /**
     * Shows a 0 to 100 value on the bar and as "N%".
     */
    @SuppressLint({"SetTextI18n"})
    private final void updateProgress(long progress) {
        // Clamps to 0..100 before narrowing to int: 150 gives 100, -5 gives 0, 42 stays 42.
        // Because of the clamp, the int cast cannot wrap.
        int percent = (int)Math.max(0L, Math.min(100L, progress));
        ((ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar)).setProgress(percent);
        ((TextView)this.findCachedView(ResourceIds.ViewId.progressLabel)).setText(percent + "%");
    }

    private final void upload() {
        SubmissionRequest request = this.submission;
        // Guards retry and any call made before onCreate has stored a submission.
        if (request == null) {
            return;
        }

        // The bar is reset first, so a retry starts again from 0% rather than from where the
        // failed attempt stopped.
        this.updateProgress(0L);
        // Progress and completion come back through two separate callbacks, and each posts to the
        // main thread.
        SubmissionRepository.INSTANCE.createSubmission(request, new ProgressHandler(), new UploadedHandler());
    }

    /**
     * Progress comes from the upload thread; the views are updated on the main thread.
     */
    private final class ProgressHandler extends Lambda implements Function1 {
        ProgressHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object progress) {
            // The boxed Long is unpacked on the calling thread, so the runnable captures a plain
            // value.
            final long value = ((Long)progress).longValue();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    UploadSubmissionActivity.this.updateProgress(value);
                }
            });
            return Unit.INSTANCE;
        }
    }

    /**
     * Any null error counts as success, whatever result holds; the result itself is not used.
     */
    private final class UploadedHandler extends Lambda implements Function2 {
        UploadedHandler() {
            super(2);
        }

        public final void onResult(final SubmissionRequest result, final Error error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    if (error != null) {
                        // ErrorHandler is given both actions, so the user can resend the same
                        // submission or leave the screen.
                        ErrorHandler.INSTANCE.handleError(error, null, new RetryHandler(), new CancelHandler());
                    } else {
                        // The bar is forced to 100% whatever the last progress value was, because
                        // progress callbacks may not reach it.
                        UploadSubmissionActivity.this.updateProgress(100L);
                        UploadSubmissionActivity.this.setResult(RESULT_OK);
                        UploadSubmissionActivity.this.finish();
                    }
                }
            });
        }

        @Override
        public Object invoke(Object result, Object error) {
            this.onResult((SubmissionRequest)result, (Error)error);
            return Unit.INSTANCE;
        }
    }

    /**
     * Calls upload again, which resets the bar to 0% and sends the stored submission through the
     * repository once more.
     */
    private final class RetryHandler extends Lambda implements Function0 {
        RetryHandler() {
            super(0);
        }

        @Override
        public Object invoke() {
            UploadSubmissionActivity.this.upload();
            return Unit.INSTANCE;
        }
    }

    /**
     * Closes the screen with RESULT_CANCELED, so the form keeps what was typed.
     */
    private final class CancelHandler extends Lambda implements Function0 {
        CancelHandler() {
            super(0);
        }

        @Override
        public Object invoke() {
            UploadSubmissionActivity.this.finish();
            return Unit.INSTANCE;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final String getSubmissionKey() {
            return UploadSubmissionActivity.submissionKey;
        }
    }
}
