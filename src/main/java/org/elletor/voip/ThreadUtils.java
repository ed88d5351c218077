/*
 * A latch wait with a time limit that an interrupt cannot cut short.
 */
package org.elletor.voip;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    /**
     * Waits for the latch for up to timeoutMs, going on through interrupts; the thread's interrupt
     * flag is set again afterwards. Returns true when the latch opened in time.
     */
    public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
        final long deadline = System.currentTimeMillis() + timeoutMs;
        boolean wasInterrupted = false;
        boolean result = false;
        long remaining = timeoutMs;
        while (true) {
            try {
                result = latch.await(Math.max(0, remaining), TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                // After an interrupt the wait resumes with only the time left. With timeoutMs 500
                // and an interrupt at 200 ms, about 300 remain. Once the deadline has passed,
                // max(0, …) makes await check the latch once without waiting.
                remaining = deadline - System.currentTimeMillis();
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }
}
