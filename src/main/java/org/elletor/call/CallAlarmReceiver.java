/*
 * Starts CallService in the foreground with the VOIP_REGISTER action and IS_ALLOWED_TO_REGISTER
 * set to true on every broadcast it gets; nothing in the incoming intent is read.
 */
package org.elletor.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.elletor.service.CallService;

/**
 * Receives the alarm that startCallWorkerForeground sets and brings CallService up in the
 * foreground, allowed to register.
 */
public class CallAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CallAlarmReceiver", "starting call service");
        Intent serviceIntent = new Intent(context, CallService.class);
        serviceIntent.setAction("VOIP_REGISTER");
        serviceIntent.putExtra("IS_ALLOWED_TO_REGISTER", true);
        // startForegroundService obliges CallService to call startForeground soon after it starts.
        context.startForegroundService(serviceIntent);
    }
}
