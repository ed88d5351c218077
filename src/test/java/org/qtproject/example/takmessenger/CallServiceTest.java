/*
 * Each test starts from a freshly created CallService that has already received CONFIG, so
 * registration uses that JSON until a token refresh replaces its jwt and session_token. Intents
 * are fed straight into onStartCommand. Outcomes are read from the recorded native calls, the
 * notification text, and the services started or stopped on the shadow application. The tests
 * cover the register and unregister rules around network changes, native callbacks, token refresh
 * success and refusal, the start path from the activity and the alarm, and the ongoing call
 * notification.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elletor.call.CallAlarmReceiver;
import org.elletor.net.RestApiManager;
import org.elletor.service.CallService;
import org.elletor.service.IncomingCallService;
import org.elletor.service.OngoingCallService;
import org.elletor.sso.RefreshTokenRequestBody;
import org.elletor.sso.RegisterationData;
import org.elletor.sso.SsoController;
import org.elletor.sso.SsoRefreshTokenInterface;
import org.elletor.utils.IniUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.class, NativeSide.ForCallService.class, NativeSide.ForOngoingCallService.class})
public class CallServiceTest {
    // Holds only userId, jwt and session_token; a refresh is expected to keep userId and replace
    // the other two.
    private static final String CONFIG = "{\"userId\":\"u-1\",\"jwt\":\"old-jwt\",\"session_token\":\"old-session\"}";
    private Application app;
    private ShadowApplication shadowApp;
    private CallService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // TestBackend is shared, so sign-in refusal is reset before every test.
        TestBackend.get().refuseSignIn(false);
        NativeSide.calls.clear();
        service = Robolectric.buildService(CallService.class).create().get();
        // Every later registerSIP is expected to carry this config verbatim until a refresh
        // changes it.
        send("VOIP_CONFIG_UPDATE", "config", CONFIG);
    }

    // Extras alternate name and value. Boolean values become boolean extras and everything else is
    // cast to String, so an odd count or another value type throws.
    private void send(String action, Object... extras) {
        Intent intent = new Intent(app, CallService.class).setAction(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // Called directly, so each intent is handled synchronously on the test thread instead of
        // being queued.
        service.onStartCommand(intent, 0, 1);
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1002 if there is one, otherwise the text of the
        // last foreground notification.
        Notification n = shadowOf(nm).getNotification(1002);
        return n == null ? shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT)
                : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void online(boolean connected) {
        send("NETWORK_AVAILABLE", "isConnected", connected);
    }

    @Test
    public void registrationFollowsTheNetworkOnlyWhileAllowed() {
        // A freshly created service shows the idle text.
        assertEquals("call service is running.", notificationText());
        // Before VOIP_REGISTER, network changes alone must not reach the native side.
        online(false);
        online(true);
        assertEquals(List.of(), NativeSide.calls);

        send("VOIP_REGISTER", "IS_ALLOWED_TO_REGISTER", true);
        // Registering while the last known state is online sends the stored config once.
        assertEquals(List.of("registerSIP(" + CONFIG + ")"), NativeSide.calls);
        assertEquals("voip registring ...", notificationText());

        NativeSide.calls.clear();
        online(true);
        assertEquals("repeated state is ignored", List.of(), NativeSide.calls);
        online(false);
        // Going offline while registration is allowed unregisters, shows the failure text and
        // stops the ringing service.
        assertEquals(List.of("unregisterSIP()"), NativeSide.calls);
        assertEquals("service failed to register due to network lost.", notificationText());
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // Losing one network while another stays active keeps the service connected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the network callback the service registered; the test relies on it being the only
        // one.
        ConnectivityManager.NetworkCallback monitor = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Cleared so that getNextStartedService returns only what the callback sends.
        shadowApp.clearStartedServices();
        // Losing a network that is not the active one must report connected as true; losing the
        // active one must then report false.
        monitor.onLost(ShadowNetwork.newInstance(99));
        assertTrue(shadowApp.getNextStartedService().getBooleanExtra("isConnected", false));
        monitor.onLost(cm.getActiveNetwork());
        assertFalse(shadowApp.getNextStartedService().getBooleanExtra("isConnected", true));

        NativeSide.calls.clear();
        // After VOIP_UNREGISTER, coming back online must not register again, and the notification
        // returns to the idle text.
        send("VOIP_UNREGISTER");
        online(true);
        assertEquals(List.of("unregisterSIP()"), NativeSide.calls);
        assertEquals("call service is running.", notificationText());

        NativeSide.calls.clear();
        send("VOIP_RESET");
        send("DECLINE_CALL");
        // VOIP_RESET is expected to unregister and then register with the same config;
        // DECLINE_CALL maps to declineCall.
        assertEquals(List.of("unregisterSIP()", "registerSIP(" + CONFIG + ")", "declineCall()"), NativeSide.calls);

        NativeSide.calls.clear();
        send("ACTION_STOP_SERVICE");
        // Stopping must unregister, store foreground_service as false in the ini file and stop the
        // service itself.
        assertEquals(List.of("unregisterSIP()"), NativeSide.calls);
        assertEquals("false", IniUtils.getValue(app, "call", "foreground_service", ""));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nativeCallbacksUpdateTheNotificationAndTheRingingService() {
        // Each native callback, called directly, must replace the notification text.
        service.onSipRegistered();
        assertEquals("voip registered.", notificationText());
        service.onSipUnregistered();
        assertEquals("voip unregistered.", notificationText());

        // Online is set first so that the failure triggers a retry; the retry runs asynchronously,
        // hence the wait for two calls.
        online(true);
        service.onSipRegisterationFailed();
        assertEquals("voip registring ...", notificationText());
        // Polls until two calls are recorded, then checks their order: unregister before register.
        assertNotNull(TestBackend.await(() -> NativeSide.calls.size() == 2));
        assertEquals(List.of("unregisterSIP()", "registerSIP(" + CONFIG + ")"), NativeSide.calls);

        // An incoming call must start the ringing service with START_SERVICE, the LOCAL provider
        // and the caller name; cancelling must stop it.
        service.onIncomingCall("Carol", "call-3", "Incoming voice call");
        Intent ring = shadowApp.getNextStartedService();
        assertEquals("START_SERVICE", ring.getAction());
        assertEquals(IncomingCallService.Provider.LOCAL, ring.getSerializableExtra("provider"));
        assertEquals("Carol", ring.getStringExtra("caller_name"));
        service.onIncomingCallCancelled();
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void expiredTokenIsRefreshedAgainstTheBackend() {
        online(true);
        service.onAuthenticateExpiredToken();
        // Waits for the first registerSIP after the refresh; its config must carry new tokens with
        // the jwt- and session- prefixes and keep the original userId.
        String registered = TestBackend.await(() -> NativeSide.calls.stream().filter(c -> c.startsWith("registerSIP")).findFirst().orElse(null));
        assertNotNull(registered);
        assertTrue(registered, registered.contains("\"jwt\":\"jwt-"));
        assertTrue(registered, registered.contains("\"session_token\":\"session-"));
        assertTrue(registered, registered.contains("\"userId\":\"u-1\""));
    }

    @Test
    public void refusedRefreshIsReportedAndRetriedWhileOnline() {
        TestBackend.get().refuseSignIn(true);
        online(true);
        service.onAuthenticateExpiredToken();
        // A 401 from sign-in must appear in the notification text together with the HTTP code.
        assertNotNull(TestBackend.await(() -> notificationText().equals("Refresh token failed. HTTP code: 401")));
        // After going offline, idling the main looper runs any pending work, and none of it may
        // register.
        online(false);
        ShadowLooper.idleMainLooper();
        assertTrue(NativeSide.calls.stream().noneMatch(c -> c.startsWith("registerSIP")));

        // A refresh with a flow id the service never issued (400), and an init-refresh that the
        // server does not serve (404), both reach the listener's onError.
        TestBackend.get().refuseSignIn(false);
        // CopyOnWriteArrayList lets the listener add entries from another thread while await reads
        // the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        SsoRefreshTokenInterface listener = new SsoRefreshTokenInterface() {
            @Override public void onFinished(RegisterationData data) { heard.add("finished"); }
            @Override public void onError(Throwable throwable) { heard.add(throwable.getMessage()); }
        };
        SsoController.getInstance(app, null).refreshToken(new RefreshTokenRequestBody("not-issued", "u-1", "s"), listener);
        assertNotNull(TestBackend.await(() -> heard.contains("Refresh token failed. HTTP code: 400")));
        // The constructors are called by reflection to point a controller at a path under the
        // backend's base URL that the backend does not serve.
        RestApiManager elsewhere = ReflectionHelpers.callConstructor(RestApiManager.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, TestBackend.get().baseUrl() + "elsewhere/"));
        SsoController sso = ReflectionHelpers.callConstructor(SsoController.class,
                ClassParameter.from(Context.class, app), ClassParameter.from(RestApiManager.class, elsewhere));
        sso.startRefreshTokenFlow(listener);
        assertNotNull(TestBackend.await(() -> heard.contains("Init refresh token failed. HTTP code: 404")));
    }

    @Test
    public void theAppStartsTheServiceWithItsConfigAndTheAlarmRegistersIt() {
        // Reuses AppStartTest.launch for a fully started activity, then clears the services
        // started during start-up.
        CustomMainActivity activity = AppStartTest.launch().get();
        shadowApp.clearStartedServices();
        // The config string must reach the service unchanged, in a VOIP_CONFIG_UPDATE intent.
        activity.startCallForegroundService(CONFIG);
        Intent config = shadowApp.getNextStartedService();
        assertEquals("VOIP_CONFIG_UPDATE", config.getAction());
        assertEquals(CONFIG, config.getStringExtra("config"));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled along the way targets CallAlarmReceiver; delivering its intent by
        // hand must start a VOIP_REGISTER that is allowed to register.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CallAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        new CallAlarmReceiver().onReceive(app, alarm);
        Intent register = shadowApp.getNextStartedService();
        assertEquals("VOIP_REGISTER", register.getAction());
        assertTrue(register.getBooleanExtra("IS_ALLOWED_TO_REGISTER", false));
    }

    @Test
    public void ongoingCallShowsItsNotificationAndHangsUpOnDecline() {
        Intent start = new Intent(app, OngoingCallService.class).setAction("START_SERVICE")
                .putExtra("call_id", "call-5").putExtra("caller_name", "Dan").putExtra("content_text", "00:12");
        // Runs create and then startCommand with the START_SERVICE intent, in the same order the
        // system delivers them.
        OngoingCallService ongoing = Robolectric.buildService(OngoingCallService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(ongoing).getLastForegroundNotification();
        assertEquals("Dan", notification.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent of the first notification action carries ACTION_DECLINE_CALL; feeding
        // it back must hang up that call id and stop the service.
        Intent decline = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("ACTION_DECLINE_CALL", decline.getAction());

        ongoing.onStartCommand(decline, 0, 2);
        assertEquals(List.of("hangupCall(call-5)"), NativeSide.calls);
        assertTrue(shadowOf(ongoing).isStoppedBySelf());
    }
}
