/*
 * Checks that NotificationReceiver cancels the message notification only when the intent carries
 * RemoteInput results, and leaves it in place otherwise. The test first creates a channel and then
 * posts one notification under MESSAGE_NOTIFICATION_ID, because Notification.Builder with a
 * channel id expects that channel to exist.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {
    @Test
    public void replyCancelsTheMessageNotificationAndAnIntentWithoutOneLeavesIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(NotificationHelper.MESSAGE_NOTIFICATION_ID, new Notification.Builder(app, "messages")
                .setSmallIcon(R.drawable.smallnotify).setContentText("hi").build());

        // This intent has no RemoteInput results, so the one posted notification must stay.
        Intent noReply = new Intent("NOTIFICATION_SEND").putExtra("JID", "bob@example");
        new NotificationReceiver().onReceive(app, noReply);
        assertEquals(1, shadowOf(nm).size());

        Intent reply = new Intent("NOTIFICATION_SEND").putExtra("JID", "bob@example");
        Bundle results = new Bundle();
        results.putString("REPLY_TAG", "on my way");
        // addResultsToIntent attaches the reply text under key REPLY_TAG as clip data on the
        // intent, where the receiver can read it.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("REPLY_TAG").build()}, reply, results);
        new NotificationReceiver().onReceive(app, reply);
        assertEquals(0, shadowOf(nm).size());
    }
}
