/*
 * The constructor stores the listener before it registers, so the listener is set before any
 * callback can arrive. Each state is then relayed as is, with no filtering or deduplication.
 */
package org.qtproject.example.takmessenger;

import android.content.Context;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Reports the phone's call state changes (API 31 and later) to the listener. Without the
 * READ_PHONE_STATE permission nothing is reported.
 */
public class CallStateWatcher extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    /**
     * Fully qualified because the superinterface TelephonyCallback.CallStateListener has the same
     * simple name; this field must be the app's own interface.
     */
    private final org.qtproject.example.takmessenger.CallStateListener mListener;

    public CallStateWatcher(Context context, org.qtproject.example.takmessenger.CallStateListener listener) {
        mListener = listener;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The main executor delivers every callback, and so every listener call, on the main
            // thread.
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), this);
        } catch (SecurityException e) {
            Log.w("CallStateWatcher", "no permission to watch the call state");
        }
    }

    @Override
    public void onCallStateChanged(int state) {
        mListener.onCallStateChanged(state);
    }
}
