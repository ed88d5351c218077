/*
 * Reacts only to the connectivity-change broadcast and writes one debug line per change; other
 * actions are ignored.
 */
package org.qtproject.example.takmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * The connectivity receiver CustomMainActivity registers: it logs whether the device went online
 * or offline.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected and logs "network
            // changed".
            boolean lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            Log.d("takmessenger", lost ? "network lost" : "network changed");
        }
    }
}
