/*
 * Robolectric tests of the incoming-call flow: a call screen built from intent extras, its answer
 * and decline buttons, and the ringing service. The answer path is followed from the click to the
 * started activity, the stopped service and the finishing screen. The decline path keeps the
 * intent the button starts and hands it to IncomingCallService's onStartCommand, which must
 * forward it to CallService. setUp pauses frame callbacks, so animations move only when a test
 * idles the main looper.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.elletor.call.IncomingCallActivity;
import org.elletor.service.CallService;
import org.elletor.service.IncomingCallService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        // shadowApp records every activity and service started or stopped; each getNextStarted or
        // getNextStopped call consumes one recorded intent, so the order of reads matters.
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The pulse rings animate forever; frames run only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs IncomingCallActivity through create, start and resume with the three extras the screen
     * reads; "call-9" is the id both tests expect to see passed on.
     */
    private IncomingCallActivity screen() {
        Intent intent = new Intent(app, IncomingCallActivity.class)
                .putExtra("caller_name", "Alice").putExtra("call_id", "call-9").putExtra("call_type", "Incoming video call");
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test
    public void screenShowsTheCallerAndAnswerOpensTheAppAndStopsRinging() {
        IncomingCallActivity activity = screen();
        assertEquals("Alice", ((TextView) activity.findViewById(R.id.callerNameTextView)).getText().toString());
        assertEquals("Incoming video call", ((TextView) activity.findViewById(R.id.callTypeTextView)).getText().toString());

        // Answer must pass the call id to CustomMainActivity under ID, together with the SERVICE
        // and ACTION fields, stop the ringing service and finish the screen.
        activity.findViewById(R.id.answerButton).performClick();
        Intent main = shadowApp.getNextStartedActivity();
        assertEquals(CustomMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("incoming_call", main.getStringExtra("SERVICE"));
        assertEquals("answer", main.getStringExtra("ACTION"));
        assertEquals("call-9", main.getStringExtra("ID"));
        assertEquals(IncomingCallService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The ring that was pulsing ends its cycle and starts no other.
        View ring = activity.findViewById(R.id.answerPulseRing);
        // Ten idles of 300 ms move the paused clock 3 seconds in all; an alpha of 0 after that
        // shows the pulse ended and did not begin again.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        assertEquals(0f, ring.getAlpha(), 0f);
    }

    @Test
    public void declineOfALocalCallReachesCallService() {
        screen().findViewById(R.id.declineButton).performClick();
        // The decline click only starts a service with action ACTION_DECLINE_CALL; this intent is
        // kept and later delivered by hand to the service built below.
        Intent decline = shadowApp.getNextStartedService();
        assertEquals("ACTION_DECLINE_CALL", decline.getAction());

        // The host plays the default ringtone at a ring volume above zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent ring = new Intent(app, IncomingCallService.class).setAction("START_SERVICE")
                .putExtra("provider", IncomingCallService.Provider.LOCAL).putExtra("call_id", "call-9");
        // The first command uses start id 1; the ringtone is read by reflection because the
        // service offers no other handle on it.
        IncomingCallService service = Robolectric.buildService(IncomingCallService.class, ring).create().startCommand(0, 1).get();
        Ringtone first = ReflectionHelpers.getField(service, "ringtone");
        assertTrue(first.isPlaying());
        // A copy of the ring intent with a new call id arrives as start id 2 while the first call
        // is still ringing.
        service.onStartCommand(new Intent(ring).putExtra("call_id", "call-10"), 0, 2);
        assertFalse("a second call's ring takes the first one's place", first.isPlaying());
        // The saved decline intent goes to the same service instance, which must forward
        // DECLINE_CALL to CallService and then stop itself.
        service.onStartCommand(decline, 0, 2);
        Intent toCallService = shadowApp.getNextStartedService();
        assertEquals(CallService.class.getName(), toCallService.getComponent().getClassName());
        assertEquals("DECLINE_CALL", toCallService.getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
