package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.elletor.call.IncomingCallActivity;
import org.elletor.service.IncomingCallService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class PushTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // NativeSide.calls is static and outlives a test, so it is emptied here; otherwise a test
        // could see native calls made by an earlier one.
        NativeSide.calls.clear();
    }

    private void push(String... keyValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments are read as key, value pairs. ("body", "voipcall", "callid", "call-1") gives
        // the data body=voipcall and callid=call-1. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addData(keyValues[i], keyValues[i + 1]);
        }
        // setupService creates the service, and onMessageReceived is called directly, as on a
        // delivery, so no messaging server is involved.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message.build());
    }

    @Test
    public void voipPushForAHeldCallRingsWithUserForABlankNicknameAndIsAnsweredFromTheNotification() {
        TestBackend.get().addCall("call-1");
        push("body", "voipcall", "callid", "call-1", "nickname", "  ", "call_type", "video");

        // The service start can come after push returns, so it is polled for up to five seconds
        // instead of read once.
        Intent started = TestBackend.await(shadowApp::getNextStartedService);
        assertNotNull(started);
        assertEquals(IncomingCallService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SERVICE", started.getAction());
        assertEquals("User", started.getStringExtra("caller_name"));
        assertEquals("call-1", started.getStringExtra("call_id"));

        // The service is built from the very intent that was started and run through onCreate and
        // onStartCommand (flags 0, start id 1). Its last foreground notification is then
        // inspected.
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("User", screen.getStringExtra("caller_name"));
        assertEquals("call-1", screen.getStringExtra("call_id"));
        // Index 0 is the answer action and index 1 the decline action, as the checks on each
        // action's saved intent show.
        assertEquals(2, notification.actions.length);
        assertEquals("ACTION_DECLINE_CALL", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Answering from the notification opens the app with the call, which stops the ringing.
        Intent answer = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(CustomMainActivity.class.getName(), answer.getComponent().getClassName());
        // The app is launched first and the native calls from its start are then cleared, so the
        // check below sees only what the answer intent caused.
        ActivityController<CustomMainActivity> main = AppStartTest.launch();
        NativeSide.calls.clear();
        main.newIntent(answer);
        // Work that onNewIntent posts to the main looper runs only when the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The list's text is the failure message, so a miss shows which native calls were made
        // instead.
        assertTrue(NativeSide.calls.toString(), NativeSide.calls.contains("answerCallByPush(call-1)"));
        // Answering must also stop IncomingCallService, which is what ends the ringing.
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voipPushForAnUnknownCallDoesNotRing() throws InterruptedException {
        // This only starts the backend and points data.ini at it. "gone" is never added, so
        // dlg-list answers with an empty dialog array.
        TestBackend.get();
        push("body", "voipcall", "callid", "gone", "nickname", "Bob", "call_type", "audio");
        // An absence cannot be polled for, so the test waits a fixed 1.5 s before checking that no
        // service was started.
        Thread.sleep(1500);
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void groupCallPushWakesTheAppOnlyForAConferenceThatExists() throws InterruptedException {
        TestBackend.get().addConference("conf-7");
        push("body", "groupcall", "conference-id", "missing", "caller-uuid", "u1");
        Thread.sleep(1500);
        assertNull(shadowApp.getNextStartedActivity());

        push("body", "groupcall", "conference-id", "conf-7", "caller-uuid", "u2");
        Intent wake = TestBackend.await(shadowApp::getNextStartedActivity);
        assertNotNull(wake);
        assertEquals("push", wake.getStringExtra("TYPE"));
        assertEquals("groupcall", wake.getStringExtra("VALUE"));

        CustomMainActivity activity = AppStartTest.launch().get();
        // launch() takes no intent, yet the new activity reports u2 and conf-7. Those are the
        // values of the second push, not u1 of the first.
        assertEquals("u2", activity.getLiveCallerId());
        assertEquals("conf-7", activity.getLiveGroupId());
        // A second activity receives the wake intent. The last native call must name the
        // conference id first and the caller id second.
        Robolectric.buildActivity(CustomMainActivity.class).setup().newIntent(wake);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("videoCallPushReceived(conf-7, u2)", NativeSide.calls.get(NativeSide.calls.size() - 1));
    }
}
