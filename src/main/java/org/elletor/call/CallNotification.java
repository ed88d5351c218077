/*
 * Builds three notifications for the call flow: a quiet status notification for the call service,
 * a high-priority incoming-call notification with screen, answer and decline intents, and an
 * ongoing-call notification with a hang-up action. Each builder creates its own channel first, so
 * callers need no setup step and may call the builders in any order. All pending intents use FLAGS
 * and request codes 0 to 4. Each slot is therefore reused only by the same button, and a later
 * build replaces that slot's extras.
 */
package org.elletor.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import org.qtproject.example.takmessenger.CustomMainActivity;
import org.qtproject.example.takmessenger.R;
import org.elletor.service.IncomingCallService;
import org.elletor.service.OngoingCallService;

/**
 * Builds the call services' notifications, each on its own channel, created before use.
 */
public class CallNotification {
    private static final String SERVICE_CHANNEL_ID = "call_service_channel";
    private static final String INCOMING_CHANNEL_ID = "incoming_call_channel";
    private static final String ONGOING_CHANNEL_ID = "ongoing_call_channel";
    /**
     * FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with the newest ones,
     * so a button on an older notification carries the latest call's data. FLAG_IMMUTABLE keeps
     * the intent from being changed once it is sent.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public CallNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Re-creating an existing channel id does not reset its importance, so calling this on every
     * build is harmless; each channel here is always given the same importance.
     */
    private void createChannel(String id, int nameRes, int importance) {
        mNotificationManager.createNotificationChannel(
                new NotificationChannel(id, mContext.getString(nameRes), importance));
    }

    /**
     * The call service's ongoing notification showing the message.
     */
    public Notification getCallWatcherNotification(String message) {
        createChannel(SERVICE_CHANNEL_ID, R.string.call_service_channel, NotificationManager.IMPORTANCE_LOW);
        return new NotificationCompat.Builder(mContext, SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.smallnotify)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Gives a pending intent that starts IncomingCallService as a foreground service with the
     * given action. getForegroundService means that service must call startForeground once it is
     * started.
     */
    private PendingIntent incomingCallServiceAction(String action, int requestCode) {
        Intent intent = new Intent(mContext, IncomingCallService.class);
        intent.setAction(action);
        return PendingIntent.getForegroundService(mContext, requestCode, intent, FLAGS);
    }

    /**
     * A call-category notification whose full-screen and content intent open IncomingCallActivity.
     * Its answer action opens CustomMainActivity as the screen's Answer button does; its decline
     * action goes to IncomingCallService.
     */
    public Notification buildIncommingCallNotification(String callerName, String callType, String callId) {
        // High importance lets the notification appear as a heads-up, and the full-screen intent
        // needs it to take effect.
        createChannel(INCOMING_CHANNEL_ID, R.string.incoming_call_channel, NotificationManager.IMPORTANCE_HIGH);

        // NEW_TASK allows the start from outside an activity; CLEAR_TOP brings an
        // IncomingCallActivity already in the task forward instead of stacking a second one.
        Intent screenIntent = new Intent(mContext, IncomingCallActivity.class);
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screenIntent.putExtra("caller_name", callerName);
        screenIntent.putExtra("call_id", callId);
        screenIntent.putExtra("call_type", callType);
        PendingIntent screen = PendingIntent.getActivity(mContext, 0, screenIntent, FLAGS);

        // Request code 1 keeps the answer intent from sharing slot 0 with the screen intent.
        PendingIntent answer = PendingIntent.getActivity(mContext, 1, IncomingCallActivity.answerIntent(mContext, callId), FLAGS);

        // One screen intent serves as both content and full-screen intent, so a tap and the
        // system's full-screen launch open the same activity with the same extras; decline uses
        // request code 2.
        return new NotificationCompat.Builder(mContext, INCOMING_CHANNEL_ID)
                .setSmallIcon(R.drawable.smallnotify)
                .setContentTitle(callerName)
                .setContentText(callType)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setContentIntent(screen)
                .setFullScreenIntent(screen, true)
                .addAction(0, mContext.getString(R.string.answer), answer)
                .addAction(0, mContext.getString(R.string.decline), incomingCallServiceAction("ACTION_DECLINE_CALL", 2))
                .build();
    }

    /**
     * The ongoing call's notification: it opens CustomMainActivity, and its hang-up action sends
     * ACTION_DECLINE_CALL with the call id to OngoingCallService.
     */
    public Notification buildOngoingCallNotification(String callId, String callerName, String callerAvatar, String contentText) {
        // Default importance lets the call's status show without a heads-up on each update.
        createChannel(ONGOING_CHANNEL_ID, R.string.ongoing_call_channel, NotificationManager.IMPORTANCE_DEFAULT);

        Intent openIntent = new Intent(mContext, CustomMainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent open = PendingIntent.getActivity(mContext, 3, openIntent, FLAGS);

        Intent declineIntent = new Intent(mContext, OngoingCallService.class);
        declineIntent.setAction("ACTION_DECLINE_CALL");
        declineIntent.putExtra("call_id", callId);
        // This is an ordinary service start, not a foreground one, and it carries call_id in its
        // extras.
        PendingIntent decline = PendingIntent.getService(mContext, 4, declineIntent, FLAGS);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, ONGOING_CHANNEL_ID)
                .setSmallIcon(R.drawable.smallnotify)
                .setContentTitle(callerName)
                .setContentText(contentText)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(open)
                .addAction(0, mContext.getString(R.string.hang_up), decline);
        // decodeFile returns null for a path it cannot read or decode, and then the large icon
        // stays unset.
        if (callerAvatar != null) {
            builder.setLargeIcon(BitmapFactory.decodeFile(callerAvatar));
        }
        return builder.build();
    }
}
