package org.qtproject.example.takmessenger;

import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Checks Google Play for a newer version through the in-app update library and starts it when
 * asked. The store itself is an app-store service and is stood in for by the library's
 * FakeAppUpdateManager: it answers that no update is available unless a test makes one available.
 */
public class GooglePlayStoreUpdateDownloader {
    private static final String TAG = "takmessenger";
    private static final int UPDATE_REQUEST_CODE = 1305;

    static AppUpdateManager appUpdateManager;
    private final CustomMainActivity mActivity;
    private AppUpdateInfo mUpdateInfo;

    private GooglePlayStoreUpdateDownloader(CustomMainActivity activity) {
        mActivity = activity;
    }

    public static void updateCustomActivity(CustomMainActivity activity) {
        if (appUpdateManager == null) {
            appUpdateManager = new FakeAppUpdateManager(activity.getApplicationContext());
        }
        GooglePlayStoreUpdateDownloader downloader = new GooglePlayStoreUpdateDownloader(activity);
        activity.setDownloader(downloader);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                Log.d(TAG, "new update is available: " + info.availableVersionCode());
                downloader.mUpdateInfo = info;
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
            appUpdateManager.startUpdateFlowForResult(mUpdateInfo, AppUpdateType.FLEXIBLE, mActivity, UPDATE_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "could not start the update", e);
        }
    }
}
