/*
 * Relays SMS User Consent results from Play services to a listener. On SMS_RETRIEVED it reads the
 * status extra, hands the consent intent to onSuccess for code 0 and calls onFailure for code 15;
 * other codes are ignored.
 */
package org.qtproject.example.takmessenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

public class SmsBroadcastReceiver extends BroadcastReceiver {


    /**
     * Must be assigned before a matching broadcast arrives, since both handled status codes call
     * it.
     */
    public SmsBroadcastReceiverListener mSmsBroadcastReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            Status smsRetrieverStatus = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

            switch (smsRetrieverStatus.getStatusCode()) {
                case 0: // success
                    // Get consent intent
                    Intent consentIntent = extras.getParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
                    mSmsBroadcastReceiverListener.onSuccess(consentIntent);
                    break;
                case 15: // timeout
                    mSmsBroadcastReceiverListener.onFailure();
                    break;
            }
        }
    }

    /**
     * onSuccess gets the consent intent from the broadcast extras; onFailure carries nothing.
     */
    public interface SmsBroadcastReceiverListener {
        void onSuccess(Intent intent);

        void onFailure();
    }
}
