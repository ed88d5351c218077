/*
 * Launches vendor activities by explicit component name and, when a launch fails, opens a standard
 * settings screen in their place. Both public methods go through open, which handles the fallback.
 */
package org.elletor.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

/**
 * Opens the Xiaomi (MIUI) screens that let the app run in the background; where the MIUI screen
 * does not exist, the matching Android settings screen opens instead.
 */
public class BatteryOptimizationHelper {
    private static final String TAG = "BatteryOptimization";

    /**
     * A missing component raises ActivityNotFoundException and a protected one raises
     * SecurityException; either leads to the fallback, whose own failure is not caught here.
     */
    private static void open(Activity activity, Intent intent, Intent fallback) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "MIUI screen not found, opening " + fallback.getAction());
            activity.startActivity(fallback);
        }
    }

    public static void openXiaomiBattery(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
        // The package name and its user-visible label travel as extras for the vendor screen.
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("package_label", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        // The fallback is the system's battery optimization list for all apps, not a page for this
        // app alone.
        open(activity, intent, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    public static void openXiaomiAutoStart(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        // The fallback is this app's own details page, addressed with a package: URI.
        open(activity, intent, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
