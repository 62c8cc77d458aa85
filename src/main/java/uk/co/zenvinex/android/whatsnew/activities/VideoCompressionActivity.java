/*
 * Runs a low-quality video compression from an input path to an output path passed as intent
 * extras, shows its progress, then hands a result back to the caller and closes. onCreate starts
 * the compression, and the listener drives the screen. onStart shows the spinner, onProgress fills
 * the percentage bar, and onSuccess or onFail set the final status, wait one second, then set
 * RESULT_OK or RESULT_CANCELED and finish. The three extras are echoed back in the result intent,
 * and every view is reached through a per-instance lookup cache.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.util.HashMap;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;

public final class VideoCompressionActivity extends AppCompatActivity {
    private static final String TAG;
    /**
     * Created lazily by findCachedView; maps a boxed Integer view id to the View found for it.
     */
    private HashMap viewCache;
    /**
     * Extra names shared by the request and the result intents; the static block assigns them and
     * callers read them through the getters or Companion.
     */
    private static String inputRemovableKey;
    private static String inputPathKey;
    private static String outputPathKey;
    public static final Companion Companion;

    // Looks up views by id once and keeps them for later calls.
    public View findCachedView(int id) {
        if(this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View)this.viewCache.get(id);
        // A null from findViewById is stored too, but it reads back as a miss, so a view that is
        // absent is searched for again on every call.
        if(view == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @SuppressLint({"SetTextI18n"})
    private final void updateProgress(long progress) {
        ProgressBar indeterminateBar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.indeterminateProgressBar);
        // The spinner stays visible below 100 and goes INVISIBLE from 100 on. INVISIBLE
        // keeps its layout space, so the screen does not jump.
        indeterminateBar.setVisibility(progress < 100 ? View.VISIBLE : View.INVISIBLE);
        TextView label = (TextView)this.findCachedView(ResourceIds.ViewId.progressLabel);
        // For example, progress 37 gives the label "37%", the bar at 37 and the spinner visible;
        // progress 100 gives "100%" with the spinner hidden.
        label.setText((int)progress + "%");
        ProgressBar bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setProgress((int)progress);
        bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setVisibility(View.VISIBLE);
    }

    /**
     * Static forwarders let the listener's anonymous classes reach the private progress methods.
     */
    public static final void showIndeterminateProgress(VideoCompressionActivity activity) {
        activity.showIndeterminateProgress();
    }

    public static final void updateProgress(VideoCompressionActivity activity, long progress) {
        activity.updateProgress(progress);
    }

    public static final void resetProgress(VideoCompressionActivity activity) {
        activity.resetProgress();
    }

    /**
     * Returns all three progress views to idle: the spinner and bar are hidden, the bar is zeroed
     * and the label is emptied. It is used after a failed compression.
     */
    private final void resetProgress() {
        ProgressBar bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.indeterminateProgressBar);
        bar.setVisibility(View.INVISIBLE);
        TextView label = (TextView)this.findCachedView(ResourceIds.ViewId.progressLabel);
        label.setText((CharSequence)((String)null));
        bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setProgress(0);
        bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows only the spinner, with an empty label and a hidden, zeroed bar, for the phase before
     * any percentage arrives.
     */
    private final void showIndeterminateProgress() {
        ProgressBar bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.indeterminateProgressBar);
        bar.setVisibility(View.VISIBLE);
        TextView label = (TextView)this.findCachedView(ResourceIds.ViewId.progressLabel);
        label.setText((CharSequence)((String)null));
        bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setProgress(0);
        bar = (ProgressBar)this.findCachedView(ResourceIds.ViewId.progressBar);
        bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Does not call super, so the back key never closes the screen while compression runs. It only
     * shows a red snackbar.
     */
    public void onBackPressed() {
        Snackbar snackbar = Snackbar.make((ConstraintLayout)this.findCachedView(ResourceIds.ViewId.rootLayout), R.string.video_compression_not_cancelable, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(ContextCompat.getColor((Context)this, R.color.redColor));
        snackbar.show();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_compression);
        // A missing boolean extra reads as false, so the input file is kept unless the caller asks
        // for its removal.
        final boolean inputRemovable = this.getIntent().getBooleanExtra(inputRemovableKey, false);
        final String inputPath = this.getIntent().getStringExtra(inputPathKey);
        final String outputPath = this.getIntent().getStringExtra(outputPathKey);
        // The result carries the same three extras back, so the caller can tell which files the
        // result refers to.
        final Intent resultIntent = new Intent();
        resultIntent.putExtra(inputRemovableKey, inputRemovable);
        resultIntent.putExtra(inputPathKey, inputPath);
        resultIntent.putExtra(outputPathKey, outputPath);
        // Both paths are required; if either is null, no compression starts.
        if(inputPath != null && outputPath != null) {
            VideoCompress.compressVideoLow(inputPath, outputPath, (VideoCompress.CompressListener)(new VideoCompress.CompressListener() {
                public void onStart() {
                    (new Handler(Looper.getMainLooper())).post((Runnable)(new Runnable() {
                        public final void run() {
                            VideoCompressionActivity.showIndeterminateProgress(VideoCompressionActivity.this);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.statusLabel)).setText(R.string.compressing_video);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.subStatusLabel)).setText(R.string.please_do_not_leave);
                        }
                    }));
                }

                public void onProgress(float progress) {
                    // The float is truncated, so 42.9 becomes 42.
                    VideoCompressionActivity.updateProgress(VideoCompressionActivity.this, (long)progress);
                }

                public void onSuccess() {
                    (new Handler(Looper.getMainLooper())).post((Runnable)(new Runnable() {
                        public final void run() {
                            // Deletion of a removable input is attempted here, in onFail and in
                            // the missing-path branch alike, so success does not decide whether
                            // the input is removed.
                            if(inputRemovable) {
                                (new File(inputPath)).delete();
                            }

                            // Forces the display to 100%, so the spinner hides even if the last
                            // progress callback reported less.
                            VideoCompressionActivity.updateProgress(VideoCompressionActivity.this, 100L);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.statusLabel)).setText(R.string.video_compression_successful);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.subStatusLabel)).setText((String)null);
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The one-second delay keeps the final status on screen before the
                            // screen closes with its result.
                            handler.postDelayed((Runnable)(new Runnable() {
                                public final void run() {
                                    VideoCompressionActivity.this.setResult(RESULT_OK, resultIntent);
                                    VideoCompressionActivity.this.finish();
                                }
                            }), 1000L);
                        }
                    }));
                }

                public void onFail() {
                    (new Handler(Looper.getMainLooper())).post((Runnable)(new Runnable() {
                        public final void run() {
                            if(inputRemovable) {
                                (new File(inputPath)).delete();
                            }

                            // Clears the progress views rather than leaving a partial bar, so only
                            // the failure status remains.
                            VideoCompressionActivity.resetProgress(VideoCompressionActivity.this);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.statusLabel)).setText(R.string.video_compression_failed);
                            ((TextView)VideoCompressionActivity.this.findCachedView(ResourceIds.ViewId.subStatusLabel)).setText((String)null);
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed((Runnable)(new Runnable() {
                                public final void run() {
                                    // RESULT_CANCELED, the same code used when a path is
                                    // missing.
                                    VideoCompressionActivity.this.setResult(RESULT_CANCELED, resultIntent);
                                    VideoCompressionActivity.this.finish();
                                }
                            }), 1000L);
                        }
                    }));
                }
            }));
        } else {
            // With no input path there is no file to delete; with one, a removable input is still
            // deleted even though nothing was compressed.
            if(inputPath != null && inputRemovable) {
                (new File(inputPath)).delete();
            }

            // Finishes at once, so this branch shows no status.
            this.setResult(RESULT_CANCELED, resultIntent);
            this.finish();
        }
    }

    public static final String getInputRemovableKey() {
        return inputRemovableKey;
    }

    public static final String getInputPathKey() {
        return inputPathKey;
    }

    public static final String getOutputPathKey() {
        return outputPathKey;
    }

    static {
        // The keys are plain strings; changing them breaks any caller that builds the intent with
        // literals instead of the getters.
        Companion = new Companion();
        TAG = VideoCompressionActivity.class.getSimpleName();
        inputRemovableKey = "inputRemovable";
        inputPathKey = "inputPath";
        outputPathKey = "outputPath";
    }

    /**
     * Mirrors the static getters, so callers can read the extra keys as Companion methods.
     */
    public static final class Companion {
        public final String getInputRemovableKey() {
            return VideoCompressionActivity.getInputRemovableKey();
        }

        public final String getInputPathKey() {
            return VideoCompressionActivity.getInputPathKey();
        }

        public final String getOutputPathKey() {
            return VideoCompressionActivity.getOutputPathKey();
        }

        private Companion() {
        }
    }
}
