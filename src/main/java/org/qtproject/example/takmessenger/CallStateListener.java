/*
 * Single-method callback; the int arrives unchanged from the telephony callback.
 */
package org.qtproject.example.takmessenger;

/**
 * Hears the phone's call state (TelephonyManager.CALL_STATE_*) from CallStateWatcher.
 */
public interface CallStateListener {
    void onCallStateChanged(int state);
}
