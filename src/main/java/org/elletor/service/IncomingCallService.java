/*
 * Rings and shows an incoming-call foreground notification for one call at a time. START_SERVICE
 * records the caller, call id, type and provider, posts the notification and starts looping
 * ringtone and vibration. ACTION_ANSWER_CALL and ACTION_DECLINE_CALL stop ringing and stop the
 * service, and a decline for a LOCAL call is also forwarded to CallService as DECLINE_CALL and to
 * the main activity. onDestroy silences everything and finishes the incoming-call screen if one is
 * open.
 */
package org.elletor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.List;
import java.util.Objects;

import org.qtproject.example.takmessenger.CustomMainActivity;
import org.elletor.call.CallNotification;
import org.elletor.call.IncomingCallActivity;

public class IncomingCallService extends Service {
    private final String mTag = "IncomingCallService";
    /**
     * Differs from CallService's 1002, so the ringing notification and the call-service
     * notification can both be shown at once.
     */
    private final int CALL_NOTIFICATION_SERVICE_ID = 1003;
    private CallNotification mCallNotification;
    /**
     * Used to skip a repeated START_SERVICE for the same call and never cleared; because the first
     * comparison is against null, a START_SERVICE with no call_id on a fresh instance is also
     * skipped.
     */
    private String mCurrentCallId;
    private String mCurrentCallerName;
    private String mCurrentCallType;
    private Provider mProvider;

    private Ringtone ringtone;
    private Vibrator vibrator;

    private void onHandleAnswer() {
        stopRinging();
        this.stopSelf();
    }

    private void onHandleDecline() {
        stopRinging();

        // Only a LOCAL call is declined through CallService and the main activity; any other
        // provider, including a missing one, just stops ringing and the service.
        if (mProvider == Provider.LOCAL) {
            Context context = getApplicationContext();
            Intent intent = new Intent(context, CallService.class);
            intent.setAction("DECLINE_CALL");
            context.startForegroundService(intent);

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Same running-task scan as CallService: the first task whose top activity is in the
            // main app's package gets CustomMainActivity with SERVICE=incoming_call and
            // ACTION=decline.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (int i = 0; i < taskList.size(); i++) {
                String packageName = "org.qtproject.example.takmessenger";
                if (taskList.get(i).topActivity.getPackageName().equals(packageName)) {
                    Intent restartIntent = new Intent(context, CustomMainActivity.class);
                    restartIntent.putExtra("SERVICE", "incoming_call");
                    restartIntent.putExtra("ACTION", "decline");
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(restartIntent);
                    break;
                }
            }
        }

        this.stopSelf();
    }

    private void startIncomingCallService(String caller_name, String call_type, String call_id) {
        // Goes foreground before ringing starts, with the phone-call type from Android Q on.
        Notification notification = mCallNotification.buildIncommingCallNotification(caller_name, call_type, call_id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CALL_NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(CALL_NOTIFICATION_SERVICE_ID, notification);
        }

        // start ringing and vibrating.
        startRinging();
    }

    private void startRinging() {
        try {
            // A call that rings while another still rings takes its place.
            stopRinging();
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);

            // getRingtone can return null when no ringtone is available; looping is only set from
            // Android P on, so on older versions the tone plays once.
            if (ringtone != null && !ringtone.isPlaying()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Pattern 0 ms delay, 1000 ms on, 1000 ms off, with repeat index 0, so the
                    // vibration cycles every 2 seconds until cancel.
                    VibrationEffect effect = VibrationEffect.createWaveform(new long[]{0, 1000, 1000}, 0); // loop forever
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
                }
            }
        } catch (Exception e) {
            Log.e(mTag, "Error starting ringtone", e);
        }
    }

    /**
     * Public and safe to call more than once; errors are logged and never thrown.
     */
    public void stopRinging() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            Log.e(mTag, "Error stopping ringtone", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(mTag, "onCreate call service");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(mTag, "onDestroy call service");
        stopForeground(true);
        stopRinging();
        // Finishes the incoming-call screen through its static instance, if one is set.
        IncomingCallActivity activity = IncomingCallActivity.instance;
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called each time the service is started.
        Log.i(mTag, "Received start id " + startId + ": " + intent);
        // A fresh notification helper is made on every command, before the action is checked.
        mCallNotification = new CallNotification(this);
        String action = intent.getAction();

        if ("START_SERVICE".equals(action)) {
            String callId = intent.getStringExtra("call_id");
            // Prevent duplicate processing
            if (Objects.equals(mCurrentCallId, callId)) {
                return START_REDELIVER_INTENT;
            }
            mCurrentCallerName = intent.getStringExtra("caller_name");
            mCurrentCallId = callId;
            mCurrentCallType = intent.getStringExtra("call_type");
            // Read as a serializable extra; it stays null when the extra is absent, which the
            // decline path treats as not LOCAL.
            mProvider = (Provider) intent.getSerializableExtra("provider");
            this.startIncomingCallService(mCurrentCallerName, mCurrentCallType, mCurrentCallId);
        }

        if ("ACTION_ANSWER_CALL".equals(action)) {
            this.onHandleAnswer();
        }

        if ("ACTION_DECLINE_CALL".equals(action)) {
            this.onHandleDecline();
        }
        return START_REDELIVER_INTENT;
    }

    public enum Provider {
        FIREBASE,
        LOCAL
    }
}
