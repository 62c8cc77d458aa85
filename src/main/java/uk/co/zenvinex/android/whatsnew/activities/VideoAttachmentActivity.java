/*
 * Reads a URL string from the intent extra named by addressKey and plays it in a VideoView with a
 * MediaController attached, closing at once when the extra is absent.
 */
package uk.co.zenvinex.android.whatsnew.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import uk.co.zenvinex.android.whatsnew.R;
import uk.co.zenvinex.android.whatsnew.ResourceIds;

/**
 * Plays the video at the absolute URL given under addressKey, with the platform's controls.
 */
public final class VideoAttachmentActivity extends AppCompatActivity {
    /**
     * Lets callers get the key, so they put the address under the same name that onCreate reads.
     */
    public static final Companion Companion = new Companion(null);
    private static final String addressKey = "address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_attachment);
        String address = this.getIntent().getStringExtra(addressKey);
        // Without an address there is nothing to play.
        if (address == null) {
            this.finish();
            return;
        }

        VideoView videoView = (VideoView)this.findViewById(ResourceIds.ViewId.easyVideoPlayer);
        MediaController mediaController = new MediaController(this);
        // Anchoring to the video view places the playback controls over it.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Uri.parse does not check the string; an address that cannot be played surfaces only as a
        // VideoView playback error.
        videoView.setVideoURI(Uri.parse(address));
        videoView.start();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final String getAddressKey() {
            return VideoAttachmentActivity.addressKey;
        }
    }
}
