/*
 * Runs the app's start for inspection: it asserts nothing and only prints what happened. The steps
 * keep a fixed order: the backend address, the launch, one second of main-looper time, then the
 * optional intent and one more second. Each later step works on what the earlier ones left
 * running.
 */
package org.qtproject.example.takmessenger;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.elletor.utils.IniUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): CustomMainActivity is created from a MAIN/LAUNCHER
 * intent through onCreate, onStart and onResume, and the run's log and toasts are printed.
 * -Dbase_url=URL writes the backend's address into data.ini first; -Dextras=K=V,K=V delivers an
 * intent with those extras to onNewIntent afterwards, and -Dint_extras=K=N,K=N adds int extras to
 * it. The native side is NativeSide's stand-in, and the calls that reached it are printed last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class StartApp {
    @Test
    public void start() {
        // This sends android.util.Log output to stdout, so the app's own logging appears in the
        // run's output.
        ShadowLog.stream = System.out;
        String baseUrl = System.getProperty("base_url", "");
        // The empty default means no -Dbase_url was given. The address is written before the
        // activity is built, so the start reads it.
        if (!baseUrl.isEmpty()) {
            IniUtils.setValue(RuntimeEnvironment.getApplication(), "network", "base_url", baseUrl);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CustomMainActivity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<CustomMainActivity> controller = Robolectric.buildActivity(CustomMainActivity.class, launcher).setup();
        printToast(0);
        // The count taken here lets the second printToast print only a toast shown during the idle
        // second. With one toast at start and none later, that toast is printed once.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printToast(toasts);

        String extras = System.getProperty("extras", "");
        String intExtras = System.getProperty("int_extras", "");
        if (!extras.isEmpty() || !intExtras.isEmpty()) {
            Intent intent = new Intent();
            for (String[] kv : pairs(extras)) {
                // A pair with no "=" becomes an empty string extra: "flag" gives flag="", and
                // "a=b=c" gives a="b=c".
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
            for (String[] kv : pairs(intExtras)) {
                // Each int pair needs "=N" with N a valid int. "n" alone or "n=x" throws and ends
                // the run.
                intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            }
            Log.i("StartApp", "delivering intent with " + intent.getExtras());
            controller.newIntent(intent);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("finishing: " + controller.get().isFinishing());
        System.out.println("native side was called: " + NativeSide.calls);
    }

    /** "K=V,K=V" as {K, V} pairs. */
    private static List<String[]> pairs(String list) {
        List<String[]> pairs = new ArrayList<>();
        // "" splits into one empty piece and "a,,b" has an empty middle piece; isEmpty drops them,
        // so an unset property gives no pairs.
        for (String pair : list.split(",")) {
            if (!pair.isEmpty()) {
                pairs.add(pair.split("=", 2));
            }
        }
        return pairs;
    }

    private static void printToast(int shownBefore) {
        if (ShadowToast.shownToastCount() > shownBefore) {
            // Only the latest toast's text is printed. When several were shown since shownBefore,
            // the earlier ones are not printed.
            System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
