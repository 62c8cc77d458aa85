// Stand-in for the VideoCompressor library's com.vincent.videocompressor.VideoCompress (not served
// here). It does not re-encode: it copies the input to the output on a plain background thread.
// As in the library, onStart runs at once on the calling thread and onProgress (0..100),
// onSuccess and onFail are delivered on the main looper.
package com.vincent.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {
    private static final int CHUNK_SIZE = 64 * 1024;

    public static void compressVideoLow(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) {
            listener.onStart();
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = copy(srcPath, destPath, main, listener);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (ok) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "VideoCompress");
        worker.setDaemon(true);
        worker.start();
    }

    /** Copies src to dest in chunks, posting the percentage done after each; false on any failure. */
    private static boolean copy(String srcPath, String destPath, Handler main, final CompressListener listener) {
        File src = srcPath == null ? null : new File(srcPath);
        if (src == null || destPath == null || !src.isFile() || !src.canRead()) {
            return false;
        }
        long total = src.length();
        long done = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                postProgress(main, listener, total == 0 ? 100f : done * 100f / total);
            }
            if (total == 0) {
                postProgress(main, listener, 100f);
            }
            return true;
        } catch (IOException e) {
            new File(destPath).delete();
            return false;
        }
    }

    private static void postProgress(Handler main, final CompressListener listener, final float percent) {
        if (listener == null) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent);
            }
        });
    }

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }
}
