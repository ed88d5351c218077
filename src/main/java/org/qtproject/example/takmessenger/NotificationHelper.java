/*
 * The singleton keeps the NotificationManager of the application context, so any caller can cancel
 * the message notification without holding an activity. Whichever context the first caller passes,
 * only its application context is kept.
 */
package org.qtproject.example.takmessenger;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Process-wide access to the message notification, which is shown under MESSAGE_NOTIFICATION_ID.
 */
public class NotificationHelper {
    public static final int MESSAGE_NOTIFICATION_ID = 1;
    private static NotificationHelper mInstance;
    private final NotificationManager mNotificationManager;

    private NotificationHelper(Context context) {
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Cancels the message notification that a reply answered.
     */
    public void cancelNotification() {
        // Cancelling an id that has no notification showing does nothing.
        mNotificationManager.cancel(MESSAGE_NOTIFICATION_ID);
    }
}
