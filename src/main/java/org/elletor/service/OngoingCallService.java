/*
 * Keeps a foreground service running for an ongoing call. A START_SERVICE intent reads the caller
 * name, call id, avatar and content text from its extras, builds the ongoing-call notification
 * through CallNotification and moves the service to the foreground with it. An ACTION_DECLINE_CALL
 * intent passes its call_id to the native hangupCall and then stops the service, whose onDestroy
 * removes the notification. The native library is loaded in a static initializer, so it is in
 * place before any instance can call hangupCall.
 */
package org.elletor.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.elletor.call.CallNotification;

public class OngoingCallService extends Service {
    private final String mTag = "OngoingCallService";
    /**
     * Notification id given to both startForeground calls, so each START_SERVICE targets the same
     * notification slot.
     */
    private final int CALL_NOTIFICATION_SERVICE_ID = 1005;

    private String mCallerName, mCallId, mCallerAvatar, mContentText;

    private CallNotification mCallNotification;

    static {
        // Only the first and most preferred ABI is checked, and any ABI whose name contains
        // neither arm64 nor armeabi also loads the arm64-v8a library.
        String arch = Build.SUPPORTED_ABIS[0];
        if (arch.contains("arm64")) {
            System.loadLibrary("Tak_arm64-v8a");
        } else if (arch.contains("armeabi")) {
            System.loadLibrary("Tak_armeabi-v7a");
        } else {
            System.loadLibrary("Tak_arm64-v8a");
        }
    }

    public native void hangupCall(String callId);

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(mTag, "onCreate ongoing call service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(mTag, "onDestroy ongoing call service");
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(mTag, "Received start id " + startId + ": " + intent);

        // A new CallNotification is built on every start command, including declines, where it
        // goes unused.
        mCallNotification = new CallNotification(this);
        String action = intent.getAction();
        if ("START_SERVICE".equals(action)) {
            mCallerName = intent.getStringExtra("caller_name");
            mCallId = intent.getStringExtra("call_id");
            mCallerAvatar = intent.getStringExtra("caller_avatar");
            mContentText = intent.getStringExtra("content_text");

            Notification notification = mCallNotification.buildOngoingCallNotification(
                    mCallId,
                    mCallerName,
                    mCallerAvatar,
                    mContentText
            );

            // The typed overload exists from Android Q, where the microphone foreground type is
            // declared; older releases use the two-argument form.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(CALL_NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(CALL_NOTIFICATION_SERVICE_ID, notification);
            }
        }

        // The two actions are checked separately, and an intent matching neither still reaches the
        // return below.
        if ("ACTION_DECLINE_CALL".equals(action)) {
            onHandleDecline(intent.getStringExtra("call_id"));
        }

        // If we get killed, after returning from here, restart
        return START_REDELIVER_INTENT | START_STICKY;
    }

    private void onHandleDecline(String callId) {
        // The native hangup runs before stopSelf, so the call ends before onDestroy removes the
        // notification.
        hangupCall(callId);
        stopSelf();
    }
}
