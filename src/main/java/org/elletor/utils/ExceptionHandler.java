/*
 * Logs an uncaught exception with the activity's class name, the thread name and the full stack
 * trace, then passes it to the default handler captured when this object was built.
 */
package org.elletor.utils;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The uncaught-exception handler of the activity's process: it logs the crash with its stack
 * trace, then hands it to the handler that was installed before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Activity mActivity;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public ExceptionHandler(Activity activity) {
        mActivity = activity;
        mPrevious = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        Log.e("takmessenger", "Crash in " + mActivity.getLocalClassName() + " on " + thread.getName() + ":\n" + trace);
        // With no previous handler the crash is only logged and the thread ends; the identity
        // check keeps the handler from calling itself.
        if (mPrevious != null && mPrevious != this) {
            mPrevious.uncaughtException(thread, throwable);
        }
    }
}
