// Stand-in for the emulator-detector library that checkEmulator uses (not served by the registry),
// with the members its caller uses. It checks the device's Build values, the listed packages and,
// when asked, the telephony network, on its own thread, and reports the result to the listener.
package com.framgia.android.emulator;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EmulatorDetector {
    private static EmulatorDetector sInstance;
    private final Context mContext;
    private final List<String> mPackageNames = new ArrayList<>();
    private boolean mCheckTelephony;
    private boolean mDebug;

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private EmulatorDetector(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The shared detector. */
    public static EmulatorDetector with(Context context) {
        if (sInstance == null) {
            sInstance = new EmulatorDetector(context);
        }
        return sInstance;
    }

    public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
        mCheckTelephony = checkTelephony;
        return this;
    }

    public EmulatorDetector setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    /** A package whose presence marks an emulator. */
    public EmulatorDetector addPackageName(String packageName) {
        mPackageNames.add(packageName);
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        new Thread(() -> listener.onResult(detect())).start();
    }

    private boolean detect() {
        // The emulator-detector library also looks for emulator files and drivers on the device.
        // This stub checks only Build values, the added packages and the operator name.
        boolean found = checkBuild() || checkPackages() || (mCheckTelephony && checkTelephony());
        if (mDebug) Log.d("EmulatorDetector", "emulator: " + found);
        return found;
    }

    private boolean checkBuild() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("google_sdk")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    private boolean checkPackages() {
        PackageManager pm = mContext.getPackageManager();
        for (String name : mPackageNames) {
            try {
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private boolean checkTelephony() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && "Android".equalsIgnoreCase(tm.getNetworkOperatorName());
    }
}
