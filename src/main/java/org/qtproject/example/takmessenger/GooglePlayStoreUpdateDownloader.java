/*
 * updateCustomActivity builds a downloader bound to the activity and hands it over at once. It
 * fills the downloader's update info later, from an asynchronous check. download acts only after
 * that check has found an update allowed as IMMEDIATE, so calling it earlier does nothing. The
 * AppUpdateManager is a shared static, created once and reused by every later activity.
 */
package org.qtproject.example.takmessenger;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Checks Google Play for a newer version through the in-app update library and, when asked, starts
 * an immediate update, which the store downloads and installs. Without the store the check fails
 * and no update is offered.
 */
public class GooglePlayStoreUpdateDownloader {
    private static final String TAG = "takmessenger";
    private static final int UPDATE_REQUEST_CODE = 1305;

    /**
     * Built from the application context, so it does not hold on to any one activity.
     */
    static AppUpdateManager appUpdateManager;
    private final CustomMainActivity mActivity;
    private AppUpdateInfo mUpdateInfo;

    private GooglePlayStoreUpdateDownloader(CustomMainActivity activity) {
        mActivity = activity;
    }

    public static void updateCustomActivity(CustomMainActivity activity) {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());
        }
        GooglePlayStoreUpdateDownloader downloader = new GooglePlayStoreUpdateDownloader(activity);
        // Set before the check returns, so the activity always has a downloader, even when no
        // update is found.
        activity.setDownloader(downloader);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // Only an update the store allows as IMMEDIATE is kept; a flexible-only update is
            // logged as unavailable.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                Log.d(TAG, "new update is available: " + info.availableVersionCode());
                downloader.mUpdateInfo = info;
                // The flag is static, so it stays set for later activities until something clears
                // it.
                CustomMainActivity.mNewUpdateAvailable = true;
                CustomMainActivity.navaNewUpdateIsAvailableSignal();
            } else {
                Log.d(TAG, "no update available");
            }
        });
    }

    /**
     * Starts the update found by updateCustomActivity; without one it does nothing.
     */
    public void download() {
        if (mUpdateInfo == null) {
            return;
        }
        try {
            // The result comes back to the activity's onActivityResult under UPDATE_REQUEST_CODE.
            appUpdateManager.startUpdateFlowForResult(mUpdateInfo, AppUpdateType.IMMEDIATE, mActivity, UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "could not start the update", e);
        }
    }
}
