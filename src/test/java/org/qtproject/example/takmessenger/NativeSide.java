package org.qtproject.example.takmessenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.elletor.service.CallService;
import org.elletor.service.OngoingCallService;

/**
 * The native library's side of CustomMainActivity under Robolectric: records the calls Java makes
 * into it, as "name(arg, ...)".
 */
@Implements(CustomMainActivity.class)
public class NativeSide extends ShadowActivity {
    public static final List<String> calls = new ArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implementation protected static void answerCallByPush(String id) { record("answerCallByPush", id); }
    @Implementation protected static void videoCallPushReceived(String conferenceId, String callerId) { record("videoCallPushReceived", conferenceId, callerId); }
    @Implementation protected static void voipClientUnregister() { record("voipClientUnregister"); }

    /** CallService's native methods. */
    @Implements(CallService.class)
    public static class ForCallService extends ShadowService {
        @Implementation protected void registerSIP(String config) { record("registerSIP", config); }
        @Implementation protected void unregisterSIP() { record("unregisterSIP"); }
        @Implementation protected void declineCall() { record("declineCall"); }
    }

    /** OngoingCallService's native method. */
    @Implements(OngoingCallService.class)
    public static class ForOngoingCallService extends ShadowService {
        @Implementation protected void hangupCall(String callId) { record("hangupCall", callId); }
    }
}
