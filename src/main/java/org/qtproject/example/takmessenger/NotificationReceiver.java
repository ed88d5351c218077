/*
 * Handles broadcasts fired from the app's notification actions. Only the NOTIFICATION_SEND action
 * that carries inline-reply results is acted on. It reads the typed reply stored under REPLY_TAG,
 * plus the dialog type, JID, participant id and message id extras, and then cancels the
 * notification through NotificationHelper. Int extras that are missing default to -1.
 */
package org.qtproject.example.takmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

/*
Receives events from the notification bar
 */
public class NotificationReceiver extends BroadcastReceiver {
	private static final String TAG = NotificationReceiver.class.getSimpleName();

	private static final String NOTIFICATION_SEND_ACTION = "NOTIFICATION_SEND";
	private static final String REPLY_TAG                = "REPLY_TAG";

	@Override public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if (action == null)
			return;

		Log.w(TAG, "NotificationReceiver receiver onReceive:" + action);

		if (action.equals(NOTIFICATION_SEND_ACTION))
		{
			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			// Without RemoteInput results the broadcast is ignored and the notification stays.
			if (remoteInput == null)
				return;
			final String reply            = remoteInput.getString(REPLY_TAG);
			final int    dialogType       = intent.getIntExtra("DIALOG_TYPE", -1);
			final String jid              = intent.getStringExtra("JID");
			final int    participantId    = intent.getIntExtra("PARTICIPANT_ID", -1);
			final String messageXid       = intent.getStringExtra("MESSAGE_XID");
			NotificationHelper.getInstance(context).cancelNotification();
		}
	}
}
