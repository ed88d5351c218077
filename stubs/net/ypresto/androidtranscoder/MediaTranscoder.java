// Stand-in for the video transcoder that compressVideo uses (not served by the registry), with the
// members its caller uses. No Android transcoding package is served, so it does not re-encode: it
// writes the output file from the input on its own thread, reporting progress and then completion
// or failure through the listener.
package net.ypresto.androidtranscoder;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaTranscoder {
    private static volatile MediaTranscoder sInstance;

    public interface Listener {
        void onTranscodeProgress(double progress);
        void onTranscodeCompleted();
        void onTranscodeCanceled();
        void onTranscodeFailed(Exception e);
    }

    /** The shared transcoder, created once even when several threads ask at the same time. */
    public static MediaTranscoder getInstance() {
        if (sInstance == null) {
            synchronized (MediaTranscoder.class) {
                if (sInstance == null) {
                    sInstance = new MediaTranscoder();
                }
            }
        }
        return sInstance;
    }

    public void transcodeVideo(String inPath, String outPath, MediaFormatStrategy outFormatStrategy,
                               Listener listener) throws IOException {
        InputStream in = new FileInputStream(inPath);
        // Listener calls come on this copying thread, whereas the library posts them to the
        // caller's looper. Nothing is returned here, where the library returns a Future to cancel
        // with, so onTranscodeCanceled never fires.
        new Thread(() -> {
            try (InputStream input = in; OutputStream out = new FileOutputStream(outPath)) {
                long total = Math.max(1, input.available());
                long done = 0;
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    listener.onTranscodeProgress(Math.min(1.0, (double) done / total));
                }
                listener.onTranscodeCompleted();
            } catch (IOException e) {
                listener.onTranscodeFailed(e);
            }
        }).start();
    }
}
