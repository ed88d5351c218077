/*
 * Robolectric tests of CustomMainActivity start-up, with NativeSide shadowing the native calls and
 * recording each one as a string in NativeSide.calls. launch drives the activity through its full
 * start lifecycle from a launcher intent. Each test clears the recorded calls, and clears them
 * again after launch, so only calls caused by the step under test are compared. The tests cover
 * what onCreate registers and later tears down, the exits for unsigned builds and emulators, and
 * two intents forwarded to the native side.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class AppStartTest {
    @Before
    public void clear() {
        // calls is static and shared by every test in the process, so it is emptied before each
        // one.
        NativeSide.calls.clear();
    }

    static ActivityController<CustomMainActivity> launch() {
        // FileProvider keeps its paths per authority; each test has its own app folders.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), CustomMainActivity.class);
        // setup runs create, start, postCreate, resume and visible, so receivers registered in any
        // of those steps are present.
        return Robolectric.buildActivity(CustomMainActivity.class, launcher).setup();
    }

    @Test
    public void launchRegistersReceiversAndObserversAndRunsTheSignatureCheck() {
        ActivityController<CustomMainActivity> controller = launch();
        CustomMainActivity activity = controller.get();

        // mInstance is static and must point at the activity just created.
        assertEquals(activity, CustomMainActivity.mInstance);
        // Flattens the actions of every receiver filter registered on the application into one
        // list.
        List<String> actions = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .flatMap(w -> {
                    List<String> list = new java.util.ArrayList<>();
                    w.intentFilter.actionsIterator().forEachRemaining(list::add);
                    return list.stream();
                }).collect(Collectors.toList());
        assertTrue(actions.toString(), actions.contains(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(actions.contains("TRACKS_TRACKS"));
        assertTrue(actions.contains(Intent.ACTION_SCREEN_OFF));
        assertTrue(actions.contains(Intent.ACTION_HEADSET_PLUG));
        // A contacts observer must exist while the activity is alive; the check after destroy
        // expects it gone.
        assertTrue(!shadowOf(activity.getContentResolver())
                .getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        // An unsigned build is told so and finishes; the rest of onCreate still ran.
        assertEquals("Binary files changed! App will exit.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // A downloader must be assigned even though the activity is already finishing.
        assertTrue(activity.googlePlayStoreUpdateDownloader != null);

        // Driving the rest of the lifecycle must unregister both content observers.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).isEmpty());
        assertTrue(shadowOf(activity.getApplicationContext().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void anEmulatorIsToldSo() {
        // A test-keys fingerprint that the detector is expected to flag as an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/test-keys");
        launch();
        // The detector answers from its own thread; the exit is posted to the main looper.
        assertTrue(TestBackend.await(() -> {
            // Each poll advances the main looper by 500 ms of fake time so that posted work runs,
            // until the exit toast appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return ShadowToast.showedToast("Emulator detected. App will exit.");
        }));
    }

    @Test
    public void answerIntentReachesTheNativeSide() {
        ActivityController<CustomMainActivity> controller = launch();
        // Cleared again after launch so that calls made during start-up do not count.
        NativeSide.calls.clear();
        // SERVICE, ACTION and ID together must lead to exactly one answerCallByPush carrying the
        // id.
        Intent answer = new Intent().putExtra("SERVICE", "incoming_call").putExtra("ACTION", "answer").putExtra("ID", "call-42");
        controller.newIntent(answer);
        // Runs anything the activity posted while handling the new intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("answerCallByPush(call-42)"), NativeSide.calls);
    }

    @Test
    public void topUpLinkOpensTheAppAndReachesTheNativeSide() {
        ActivityController<CustomMainActivity> controller = launch();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("takmessenger://topup?action=paid&paymentId=p-7&amount=5000"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the link through the package manager checks that the manifest routes this
        // scheme and host to CustomMainActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(CustomMainActivity.class.getName(), target.activityInfo.name);

        NativeSide.calls.clear();
        controller.newIntent(link);
        shadowOf(Looper.getMainLooper()).idle();
        // The query parameters must arrive in the order action, paymentId, amount.
        assertEquals(List.of("topup_result_web_signal(paid, p-7, 5000)"), NativeSide.calls);
    }
}
