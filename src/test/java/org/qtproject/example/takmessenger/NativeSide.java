/*
 * Replaces the native entry points of CustomMainActivity, CallService, OngoingCallService and
 * AudioInputOutput with Java bodies. Each body logs its call into one static list as a string
 * holding the name and arguments. Tests clear the list before acting and compare entries such as
 * "playerStateSignal(0, 0, true, 0, 0, 60000)". isCallInProgress and isStreamingActive do not log;
 * they answer from two static flags that tests set. Each nested shadow applies only when a test
 * lists it in its Config, as MediaTest does for the audio one.
 */
package org.qtproject.example.takmessenger;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.elletor.service.CallService;
import org.elletor.service.OngoingCallService;
import org.elletor.voip.AudioInputOutput;

/**
 * The native library's side of CustomMainActivity under Robolectric: records the calls Java makes
 * into it, as "name(arg, ...)".
 */
@Implements(CustomMainActivity.class)
public class NativeSide extends ShadowActivity {
    /**
     * Shared by all tests and threads. It is a plain ArrayList, so writers go through record, and
     * a reader on another thread takes the NativeSide.class lock, as MediaTest does. Nothing here
     * clears it; tests clear it themselves.
     */
    public static final List<String> calls = new ArrayList<>();

    /**
     * Builds "name(a, b)" from each argument's string form: record("callHold", true) adds
     * "callHold(true)", and a call with no arguments adds "name()". Being static synchronized, it
     * locks NativeSide.class, so appends from different threads do not interleave.
     */
    static synchronized void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        calls.add(call.append(')').toString());
    }

    @Implementation protected static void answerCallByPush(String id) { record("answerCallByPush", id); }
    @Implementation protected static void videoCallPushReceived(String conferenceId, String callerId) { record("videoCallPushReceived", conferenceId, callerId); }
    @Implementation protected static void voipClientUnregister() { record("voipClientUnregister"); }
    @Implementation protected static void callHold(boolean hold) { record("callHold", hold); }
    @Implementation protected static void playerStateSignal(int playerId, int chatId, boolean isPlay, int trackIndex, int position, int duration) { record("playerStateSignal", playerId, chatId, isPlay, trackIndex, position, duration); }
    @Implementation protected static void loadMusicTag(String tag) { record("loadMusicTag", tag); }
    @Implementation protected static void musicNotifyActionSignal(int action) { record("musicNotifyActionSignal", action); }
    @Implementation protected static void filePicked(String path) { record("filePicked", path); }
    @Implementation protected static void audioPicked(String path) { record("audioPicked", path); }
    @Implementation protected static void imagePicked(String path) { record("imagePicked", path); }
    @Implementation protected static void videoPicked(String path) { record("videoPicked", path); }
    @Implementation protected static void ringtonePicked(String path) { record("ringtonePicked", path); }
    @Implementation protected static void imageCaptured(String path) { record("imageCaptured", path); }
    @Implementation protected static void videoCaptured(String path) { record("videoCaptured", path); }
    @Implementation protected static void addContactResult(String vid) { record("addContactResult", vid); }
    @Implementation protected static void smsCodeReceivedSignal(String sms) { record("smsCodeReceivedSignal", sms); }
    @Implementation protected static void openChat(int channelId, boolean isRoom) { record("openChat", channelId, isRoom); }
    @Implementation protected static void openChannelDialog(int sessionId) { record("openChannelDialog", sessionId); }
    @Implementation protected static void stopUploading(int id) { record("stopUploading", id); }
    @Implementation protected static void topup_result_web_signal(String title, String description, String status) { record("topup_result_web_signal", title, description, status); }
    @Implementation protected static void navaNewUpdateIsAvailableSignal() { record("navaNewUpdateIsAvailableSignal"); }
    @Implementation protected static void openCallDialog() { record("openCallDialog"); }
    @Implementation protected static void openStreamingDialog() { record("openStreamingDialog"); }
    @Implementation protected static void msgToSendFromOtherApp(String msg) { record("msgToSendFromOtherApp", msg); }
    @Implementation protected static void dialFromOtherApp(String number) { record("dialFromOtherApp", number); }
    @Implementation protected static void permissionGrantState(int state) { record("permissionGrantState", state); }
    @Implementation protected static void permissionGrantStateChanged(boolean state, int permission) { record("permissionGrantStateChanged", state, permission); }
    @Implementation protected static void backKeyPressed() { record("backKeyPressed"); }
    @Implementation protected static void onReadPushToken(String token) { record("onReadPushToken", token); }
    @Implementation protected static void synchronizeRoster() { record("synchronizeRoster"); }
    @Implementation protected static void onGalleryObserverChangeSignal() { record("onGalleryObserverChangeSignal"); }
    @Implementation protected static void setKeyboardActive(boolean active) { record("setKeyboardActive", active); }
    @Implementation protected static void setKeyboardHeight(int height) { record("setKeyboardHeight", height); }
    /**
     * Only keyboardHeight and active are logged; the rectangle's position and size are left out of
     * the entry.
     */
    @Implementation protected static void notifiedKeyboardRectangle(int x, int y, int width, int height, int keyboardHeight, boolean active) { record("notifiedKeyboardRectangle", keyboardHeight, active); }
    @Implementation protected static void compressVideoProgress(int id, int progress) { record("compressVideoProgress", id, progress); }
    @Implementation protected static void compressVideoCompleted(int id) { record("compressVideoCompleted", id); }
    @Implementation protected static void compressVideoFailed(int id) { record("compressVideoFailed", id); }

    /** What the native side answers to isCallInProgress. */
    public static boolean callInProgress = false;
    @Implementation protected static boolean isCallInProgress() { return callInProgress; }
    /** What the native side answers to isStreamingActive. */
    public static boolean streamingActive = false;
    @Implementation protected static boolean isStreamingActive() { return streamingActive; }

    /** CallService's native methods. */
    @Implements(CallService.class)
    public static class ForCallService extends ShadowService {
        /**
         * These are instance methods, matching the service's own methods, unlike the activity's
         * static ones.
         */
        @Implementation protected void registerSIP(String config) { record("registerSIP", config); }
        @Implementation protected void unregisterSIP() { record("unregisterSIP"); }
        @Implementation protected void declineCall() { record("declineCall"); }
    }

    /** OngoingCallService's native method. */
    @Implements(OngoingCallService.class)
    public static class ForOngoingCallService extends ShadowService {
        @Implementation protected void hangupCall(String callId) { record("hangupCall", callId); }
    }

    /** AudioInputOutput's native methods. */
    @Implements(AudioInputOutput.class)
    public static class ForAudioInputOutput {
        /**
         * Called from the capture thread, while tests read the list from theirs; record's lock
         * orders the two.
         */
        @Implementation protected void onData(int bytesCount) { record("onData", bytesCount); }
    }
}
