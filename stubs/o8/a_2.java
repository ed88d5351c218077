// Stand-in for the video transcoder that compressVideo uses (not served by the registry), under the
// names its caller uses. No Android transcoding package is served, so it does not re-encode: it
// writes the output file from the input on its own thread, reporting progress and then completion
// or failure through the listener.
package o8;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    /** The shared transcoder. */
    public static a_2 b;

    public interface b_2 {
        void onTranscodeProgress(double progress);
        void onTranscodeCompleted();
        void onTranscodeCanceled();
        void onTranscodeFailed(Exception e);
    }

    public void a(String inPath, String outPath, x.c_2 strategy, b_2 listener) throws IOException {
        InputStream in = new FileInputStream(inPath);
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
