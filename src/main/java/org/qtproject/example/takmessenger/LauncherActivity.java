/*
 * Each launch reads one intent and finishes without showing a screen. The stored values stay in
 * the static fields after being forwarded, so the getters return the last shared text or number
 * until another share replaces it.
 */
package org.qtproject.example.takmessenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Takes text shared and numbers dialled from other apps, keeps them for the native side and opens
 * CustomMainActivity. A running app hears of them at once; one that is still loading reads them
 * through the getters.
 */
public class LauncherActivity extends Activity {
    private static String mMsgToSend = "";
    private static String mNumberToDial = "";

    public static String getMsgToSendFromOtherApp() {
        return mMsgToSend;
    }

    public static String getNumberToDialFromOtherApp() {
        return mNumberToDial;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        // Only plain-text shares are taken; a share of another type, or a dial without data, just
        // opens the main activity.
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(intent.getType())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // A missing EXTRA_TEXT is stored as empty, so the getter never returns null for a
            // share.
            mMsgToSend = text == null ? "" : text;
            Log.d("takmessenger", "message from other app: " + mMsgToSend);
            if (CustomMainActivity.mLoadFinished)
                CustomMainActivity.msgToSendFromOtherApp(mMsgToSend);
        } else if ((Intent.ACTION_DIAL.equals(action) || Intent.ACTION_VIEW.equals(action)) && intent.getData() != null) {
            Uri data = intent.getData();
            // For a tel: URI the scheme-specific part is the number; for example, tel:12345 gives
            // 12345.
            mNumberToDial = data.getSchemeSpecificPart();
            Log.d("takmessenger", "number from other app: " + mNumberToDial);
            if (CustomMainActivity.mLoadFinished)
                CustomMainActivity.dialFromOtherApp(mNumberToDial);
        }
        Intent main = new Intent(this, CustomMainActivity.class);
        // REORDER_TO_FRONT brings a running CustomMainActivity forward instead of stacking another
        // instance.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(main);
        finish();
    }
}
