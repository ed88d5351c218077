/*
 * Robolectric tests that drive CustomMainActivity and its helpers through Android shadows and
 * check what reaches the native side, which NativeSide records as strings in its static calls list
 * while it is installed as a shadow by @Config. setUp clears that list before each test, and
 * several tests clear it again after launching so that calls made during start-up do not count.
 * Dialog-style features go through NativeDialogActivity: the helpers nativeDialog and pick start
 * it from the recorded intent, then read or answer the system intent it launches. Tests that set
 * static fields reset them at the end, because those values outlive a single test.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.api.Status;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class HelpersTest {
    /**
     * Set fresh in setUp for each test; shadowApp is its Robolectric shadow, used to grant
     * permissions and to read started or stopped activities, started services and registered
     * receivers.
     */
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The list is static, so clearing it here keeps one test's recorded calls from leaking
        // into the next.
        NativeSide.calls.clear();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted callbacks such as call-state
        // listeners, dialog clicks and update checks have run before the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneCallStatePutsTheAppCallOnHold() {
        shadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is granted before launch so that call-state changes can reach the app;
        // the calls made during launch are cleared on the next line.
        ActivityController<CustomMainActivity> controller = AppStartTest.launch();
        NativeSide.calls.clear();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // One native call per state change, in order: ringing and off-hook both give
        // callHold(true), and idle gives callHold(false).
        assertEquals(List.of("callHold(true)", "callHold(true)", "callHold(false)"), NativeSide.calls);

        NativeSide.calls.clear();
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).setIsInCall(true);
        // With the telecom manager reporting an ongoing call, restarting the activity must end
        // with callHold(true) as its last native call, so the hold is set on start as well as by
        // state changes.
        controller.pause().stop().start();
        assertEquals("callHold(true)", NativeSide.calls.get(NativeSide.calls.size() - 1));
    }

    /** Runs the opener, then NativeDialogActivity as started; gives the system screen it opened. */
    private Intent nativeDialog(Consumer<CustomMainActivity> opener, CustomMainActivity activity) {
        opener.accept(activity);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(NativeDialogActivity.class.getName(), started.getComponent().getClassName());
        NativeDialogActivity dialog = Robolectric.buildActivity(NativeDialogActivity.class, started).setup().get();
        // The dialog activity must finish itself right after launching the system screen; the
        // intent returned is what it started, or null if it started nothing.
        assertTrue(dialog.isFinishing());
        return shadowOf(dialog).getNextStartedActivity();
    }

    /**
     * Like nativeDialog, but the system screen is started for a result and then answered: a null
     * result is delivered as RESULT_CANCELED, and anything else as RESULT_OK with that intent as
     * its data. The system intent is returned so callers can check its type or action.
     */
    private Intent pick(Consumer<CustomMainActivity> opener, CustomMainActivity activity, Intent result) {
        opener.accept(activity);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(NativeDialogActivity.class.getName(), started.getComponent().getClassName());
        NativeDialogActivity dialog = Robolectric.buildActivity(NativeDialogActivity.class, started).setup().get();
        Intent system = shadowOf(dialog).getNextStartedActivityForResult().intent;
        shadowOf(dialog).receiveResult(system, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        assertTrue(dialog.isFinishing());
        return system;
    }

    @Test
    public void nativeDialogsOpenTheSystemScreenAndReturnItsResult() throws IOException {
        CustomMainActivity activity = AppStartTest.launch().get();
        shadowApp.clearNextStartedActivities();
        NativeSide.calls.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        // One file result reused by the three pickers that answer with a URI; its path comes back
        // inside the matching native call.
        Intent picked = new Intent().setData(Uri.fromFile(new java.io.File("/sdcard/a.bin")));

        assertEquals("*/*", pick(CustomMainActivity::pickFile, activity, picked).getType());
        assertEquals("audio/*", pick(CustomMainActivity::pickAudio, activity, picked).getType());
        assertEquals("image/*", pick(CustomMainActivity::pickImage, activity, picked).getType());
        // This pick is cancelled, so it adds no native call, which is why the expected list has no
        // video entry and the count ends at seven.
        assertEquals("video/*", pick(CustomMainActivity::pickVideo, activity, null).getType());
        Intent ringtone = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/ring/1"));
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick(CustomMainActivity::selectRingtone, activity, ringtone).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(CustomMainActivity::captureImage, activity, new Intent()).getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(CustomMainActivity::captureVideo, activity, new Intent()).getAction());
        Intent insert = pick(a -> a.addContact("+15550100"), activity, new Intent());
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("+15550100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        List<String> expected = new ArrayList<>(List.of("filePicked(/sdcard/a.bin)", "audioPicked(/sdcard/a.bin)",
                "imagePicked(/sdcard/a.bin)", "ringtonePicked(content://media/ring/1)"));
        assertEquals(expected, NativeSide.calls.subList(0, 4));
        // Capture file names carry digits that differ between runs, so only the folder, prefix and
        // extension are matched.
        assertTrue(NativeSide.calls.get(4), NativeSide.calls.get(4).matches("imageCaptured\\(.*/files/image/capture_\\d+\\.jpg\\)"));
        assertTrue(NativeSide.calls.get(5), NativeSide.calls.get(5).matches("videoCaptured\\(.*/files/video/capture_\\d+\\.mp4\\)"));
        assertEquals("addContactResult(+15550100)", NativeSide.calls.get(6));
        assertEquals(7, NativeSide.calls.size());

        String image = app.getFilesDir() + "/image/p.jpg";
        // External storage is marked as mounted before getSaveMediaDir is called; every viewer
        // path below is built under the folder it returns.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String saved = activity.getSaveMediaDir();
        // Each row holds an opener, the expected action of the system intent and its expected MIME
        // type, which is null where the intent sets none.
        Object[][] viewers = {
                {(Consumer<CustomMainActivity>) a -> a.showDoc(saved + "Download/d.doc"), Intent.ACTION_VIEW, "application/*"},
                {(Consumer<CustomMainActivity>) a -> a.showImage(image), Intent.ACTION_VIEW, "image/*"},
                {(Consumer<CustomMainActivity>) a -> a.openFileDirectory(saved + "Download"), Intent.ACTION_VIEW, "resource/folder"},
                {(Consumer<CustomMainActivity>) a -> a.playVideo(saved + "Pictures/Nava/v.mp4"), Intent.ACTION_VIEW, "video/*"},
                {(Consumer<CustomMainActivity>) a -> a.playAudio(saved + "Music/s.mp3"), Intent.ACTION_VIEW, "audio/*"},
                {(Consumer<CustomMainActivity>) CustomMainActivity::showPermissionSettingApp, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, null},
                {(Consumer<CustomMainActivity>) a -> {
                    // The settings screen opens only after the positive button is clicked; idling
                    // before the click lets the dialog show, and idling after it lets the click's
                    // effect run.
                    a.locationServiceAlertDialog("Location is off");
                    idle();
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle();
                }, Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
        };
        for (Object[] viewer : viewers) {
            @SuppressWarnings("unchecked") Consumer<CustomMainActivity> opener = (Consumer<CustomMainActivity>) viewer[0];
            Intent system = nativeDialog(opener, activity);
            assertEquals(viewer[1], system.getAction());
            assertEquals(viewer[2], system.getType());
            if (Intent.ACTION_VIEW.equals(system.getAction())) {
                // Viewer intents must carry a content URI rather than a file URI for paths under
                // the saved-media folder.
                assertEquals("content", system.getData().getScheme());
            }
        }
        // A saved file is read by the viewer through the app's provider.
        Files.write(Paths.get(saved, "Download", "d.pdf"), new byte[]{'%', 'P', 'D', 'F'});
        Intent pdf = nativeDialog(a -> a.showPdf(saved + "Download/d.pdf"), activity);
        assertEquals("application/pdf", pdf.getType());
        // Read permission on the URI must be granted so the viewing app can open it; reading the
        // bytes back through the resolver shows that the URI resolves to the file just written.
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(pdf.getData())) {
            assertEquals("%PDF", new String(in.readAllBytes()));
        }
        // A file in the app's own files folder is also shared through a content URI.
        assertEquals("content", nativeDialog(a -> a.showImage(image), activity).getData().getScheme());
        // A path outside the shared folders could only go as a file URI, which the platform refuses.
        shadowApp.clearNextStartedActivities();
        activity.showPdf("/proc/d.pdf");
        NativeDialogActivity refused = Robolectric.buildActivity(NativeDialogActivity.class, shadowApp.getNextStartedActivity()).setup().get();
        // The dialog activity is still started, but it launches nothing and finishes; no native
        // call is added, so the count stays at seven.
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertTrue(refused.isFinishing());
        assertEquals(7, NativeSide.calls.size());
    }

    @Test
    public void textAndNumbersFromOtherAppsAreKeptAndOpenTheApp() {
        // With the static mLoadFinished false, the launcher only stores the shared text, which any
        // new CustomMainActivity instance can read, then starts CustomMainActivity and finishes
        // itself.
        CustomMainActivity.mLoadFinished = false;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, share).create().get();
        assertEquals("hello there", new CustomMainActivity().getMsgToSendFromOtherApp());
        assertEquals(CustomMainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // With mLoadFinished true, the dial number is both stored and passed straight to the
        // native side as dialFromOtherApp; the static flag is reset afterwards.
        CustomMainActivity.mLoadFinished = true;
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550123"));
        Robolectric.buildActivity(LauncherActivity.class, dial).create();
        assertEquals("+15550123", new CustomMainActivity().getNumberToDialFromOtherApp());
        assertEquals(List.of("dialFromOtherApp(+15550123)"), NativeSide.calls);
        CustomMainActivity.mLoadFinished = false;
    }

    @Test
    public void floatingCallWidgetShowsTheCallerAndReopensTheApp() {
        CustomMainActivity activity = AppStartTest.launch().get();
        activity.callFloatingWidgetStart("Alice", "+15550100", "acc-1");
        // Starting the widget only records a started FloatingWidgetService; the service is built
        // and run by hand, because Robolectric does not run started services itself.
        Intent start = shadowApp.getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), start.getComponent().getClassName());
        FloatingWidgetService service = Robolectric.buildService(FloatingWidgetService.class, start).create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        // Other views may also be attached to the window manager, so only WidgetViewCall instances
        // are kept; exactly one must be there, showing the name and number that were passed in.
        views.removeIf(view -> !(view instanceof WidgetViewCall));
        assertEquals(1, views.size());
        WidgetViewCall widget = (WidgetViewCall) views.get(0);
        assertEquals("Alice", widget.gTitle);
        assertEquals("+15550100", widget.gText);

        shadowApp.clearNextStartedActivities();
        NativeSide.calls.clear();
        // A touch brings CustomMainActivity back and calls openCallDialog; with streamingActive
        // set, the same touch calls openStreamingDialog instead, and the flag is cleared again
        // because it is static.
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(CustomMainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        NativeSide.streamingActive = true;
        widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        NativeSide.streamingActive = false;
        assertEquals(List.of("openCallDialog()", "openStreamingDialog()"), NativeSide.calls);

        activity.callFloatingWidgetStop(0);
        assertEquals(FloatingWidgetService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        // onDestroy is called by hand after the recorded stop, and it must remove the widget view
        // from the window manager.
        service.onDestroy();
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(widget));

        activity.streamFloatingWidgetStart("stream-7");
        assertEquals(FloatingWidgetService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // The stream text is checked through FloatingWidgetService's static gText, because no
        // service instance is built for this start.
        assertEquals("stream-7", FloatingWidgetService.gText);
        activity.streamFloatingWidgetStop(0);
        assertEquals(FloatingWidgetService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void updateIsOfferedOnlyWhenTheStoreHasOne() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        // The fake is put in the static appUpdateManager before launch so that the launch's update
        // check uses it; it is set back to null at the end.
        GooglePlayStoreUpdateDownloader.appUpdateManager = store;
        CustomMainActivity activity = AppStartTest.launch().get();
        idle();
        assertFalse(CustomMainActivity.mNewUpdateAvailable);
        activity.installNewUpdate();
        assertFalse(store.isImmediateFlowVisible());

        // Reports an update with version code 2; updateCustomActivity reruns the check, and after
        // idling the flag is set, the native side has been signalled and installNewUpdate opens
        // the immediate flow.
        store.setUpdateAvailable(2);
        GooglePlayStoreUpdateDownloader.updateCustomActivity(activity);
        idle();
        assertTrue(CustomMainActivity.mNewUpdateAvailable);
        assertTrue(NativeSide.calls.contains("navaNewUpdateIsAvailableSignal()"));
        activity.installNewUpdate();
        assertTrue(store.isImmediateFlowVisible());
        GooglePlayStoreUpdateDownloader.appUpdateManager = null;
        CustomMainActivity.mNewUpdateAvailable = false;
    }

    @Test
    public void smsCodeReachesTheNativeSide() {
        CustomMainActivity activity = AppStartTest.launch().get();
        // The receiver count is taken before registering; without Play services, registering must
        // add nothing, and unregistering afterwards must not throw.
        int receivers = shadowApp.getRegisteredReceivers().size();
        activity.registerSmsBroadcastReceiver();
        assertEquals("no Play services: nothing registered", receivers, shadowApp.getRegisteredReceivers().size());
        activity.unRegisterSmsBroadcastReceiver();

        List<Object> heard = new ArrayList<>();
        SmsBroadcastReceiver receiver = new SmsBroadcastReceiver();
        // The listener is set directly on the field, so onReceive can be driven without
        // registering the receiver.
        receiver.mSmsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener() {
            @Override public void onSuccess(Intent intent) { heard.add(intent); }
            @Override public void onFailure() { heard.add("failure"); }
        };
        Intent consent = new Intent("consent");
        Bundle ok = new Bundle();
        ok.putParcelable("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0));
        ok.putParcelable("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", consent);
        // A status code of 0 passes the consent intent to onSuccess; the other code sent next
        // leads to onFailure, giving the expected order in heard.
        receiver.onReceive(app, new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED").putExtras(ok));
        Bundle timeout = new Bundle();
        timeout.putParcelable("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(15));
        receiver.onReceive(app, new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED").putExtras(timeout));
        assertEquals(List.of(consent, "failure"), heard);

        // An OK result carrying the message text reaches the native side as smsCodeReceivedSignal;
        // the cancelled result adds nothing, so that signal stays the last recorded call.
        activity.onActivityResult(5421, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", "Your code is 1234"));
        activity.onActivityResult(5421, Activity.RESULT_CANCELED, new Intent());
        assertEquals(List.of("smsCodeReceivedSignal(Your code is 1234)"), NativeSide.calls.subList(NativeSide.calls.size() - 1, NativeSide.calls.size()));
    }
}
