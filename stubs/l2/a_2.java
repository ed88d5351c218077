// Stand-in for the emulator-detector library's worker (see l2.b_2): runs the detection on the
// thread that runs it and hands the result to the callback.
package l2;

public class a_2 implements Runnable {
    private final b_2 mDetector;
    private final b_2.a_2 mCallback;

    public a_2(b_2 detector, b_2.a_2 callback) {
        mDetector = detector;
        mCallback = callback;
    }

    @Override
    public void run() {
        mCallback.onResult(mDetector.detect());
    }
}
