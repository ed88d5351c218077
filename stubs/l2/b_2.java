// Stand-in for the emulator-detector library that checkEmulator uses (not served by the registry),
// under the names its caller uses. It checks the device's Build values, the listed packages and,
// when asked, the telephony network, and reports the result through the callback.
package l2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    /** The shared detector. */
    public static b_2 o;
    /** Whether the telephony network is checked too. */
    public boolean a;
    /** Whether each finding is logged. */
    public boolean b;
    /** Packages whose presence marks an emulator. */
    public final List<String> c = new ArrayList<>();
    private final Context mContext;

    public interface a_2 {
        void onResult(boolean isEmulator);
    }

    public b_2(Context context) {
        mContext = context.getApplicationContext();
    }

    boolean detect() {
        boolean found = checkBuild() || checkPackages() || (a && checkTelephony());
        if (b) Log.d("EmulatorDetector", "emulator: " + found);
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
        for (String name : c) {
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
