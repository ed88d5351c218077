/*
 * Robolectric tests of music playback, ringtones, hold music, tones and headset routing, all
 * driven through CustomMainActivity. The shadow's create listener collects every MediaPlayer in
 * creation order, so tests can check each player's state, and every shadowed source reports 60000
 * ms. Playback state reaches the native side as playerStateSignal entries in NativeSide.calls,
 * which the tests read back. setUp empties the playlist and the log after launch, so each test
 * starts from no tracks and no entries.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeSide.class)
public class PlayerTest {
    private ActivityController<CustomMainActivity> controller;
    private CustomMainActivity activity;
    /**
     * Players in creation order; tests remove the freed ones so the index of the live player is
     * known.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = AppStartTest.launch();
        activity = controller.get();
        MusicPlayer.getInstance(activity).clearPlaylist();
        NativeSide.calls.clear();
    }

    /**
     * Returns the latest playerStateSignal entry: player id, chat id, playing flag, track index,
     * position and duration. It throws when there is none, since the index would be -1.
     */
    private String lastState() {
        List<String> states = new ArrayList<>();
        for (String call : NativeSide.calls) if (call.startsWith("playerStateSignal")) states.add(call);
        return states.get(states.size() - 1);
    }

    private static boolean playing(MediaPlayer player) {
        return shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void playlistCommandsChangeWhatPlaysAndReportTheState() {
        activity.onSetPlayerAddToPlaylist("/music/a.mp3", true);
        // Adding with true loads the track's tag and starts it at track 0, position 0, duration
        // 60000; adding with false only queues the track, so no entries are added.
        assertEquals(List.of("loadMusicTag(/music/a.mp3)", "playerStateSignal(0, 0, true, 0, 0, 60000)"), NativeSide.calls);
        activity.onSetPlayerAddToPlaylist("/music/b.mp3", false);
        assertEquals(2, NativeSide.calls.size());

        activity.onSetPlayerPlayPause();
        assertEquals("playerStateSignal(0, 0, false, 0, 0, 60000)", lastState());
        activity.onSetPlayerNext();
        assertEquals("playerStateSignal(0, 0, true, 1, 0, 60000)", lastState());
        assertEquals("/music/b.mp3", activity.onGetPlayingItem());
        activity.onSetPlayerNext();
        // At the last track without looping, next stays on track 1.
        assertEquals("no wrap without looping", "playerStateSignal(0, 0, true, 1, 0, 60000)", lastState());
        // LOOP_ALL wraps next from track 1 to 0, and previous then goes from 0 back to 1.
        activity.onSetPlayerLoopState(MusicPlayer.LOOP_ALL);
        activity.onSetPlayerNext();
        assertEquals("playerStateSignal(0, 0, true, 0, 0, 60000)", lastState());
        activity.onSetPlayerPrevious();
        assertEquals("playerStateSignal(0, 0, true, 1, 0, 60000)", lastState());
        activity.onSetPlayerPosition(5000);
        // Idling lets the seek finish before the state is requested, so the position reads 5000.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPlayerState();
        assertEquals("playerStateSignal(0, 0, true, 1, 5000, 60000)", lastState());
        activity.onSetPlayerShuffleState(true);
        activity.onSetPlayerNext();
        // With shuffle on, next may land on either of the two tracks.
        assertTrue(lastState(), lastState().matches("playerStateSignal\\(0, 0, true, [01], 0, 60000\\)"));
        activity.onSetPlayerStop();
        // Stop reports not playing, with position 0 and duration 0, and keeps the track index; the
        // expected string copies that index from the entry itself.
        assertEquals("playerStateSignal(0, 0, false, " + lastState().split(", ")[3] + ", 0, 0)", lastState());

        // Notification buttons arrive as TRACKS_TRACKS broadcasts: actionPlay resumes playback and
        // reports 1 to the native side, and actionNext reports 2.
        activity.sendBroadcast(new Intent("TRACKS_TRACKS").putExtra("actionName", "actionPlay"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastState(), lastState().contains("true"));
        assertTrue(NativeSide.calls.contains("musicNotifyActionSignal(1)"));
        activity.sendBroadcast(new Intent("TRACKS_TRACKS").putExtra("actionName", "actionNext"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("musicNotifyActionSignal(2)", NativeSide.calls.get(NativeSide.calls.size() - 1));
    }

    @Test
    public void headsetPlugInMusicModeMovesTheSpeakerAlsoAfterAPause() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // In music mode, unplugging (state 0) turns the speaker on and plugging in (state 1) turns
        // it off.
        activity.setMusicMode(true);
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(am.isSpeakerphoneOn());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(am.isSpeakerphoneOn());

        // After a pause and a resume the headset broadcasts must still be handled, which the
        // second round checks.
        controller.pause().resume();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("heard after a pause", am.isSpeakerphoneOn());
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void ringtonesTonesAndHoldMusicPlayAndStop() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        players.clear();
        // The first ringtone starts a player and the vibrator.
        activity.playRingtone();
        assertTrue(playing(players.get(0)));
        assertTrue(shadowOf(vibrator).isVibrating());
        activity.playRingtone();
        assertEquals("a second ringtone frees the first", ShadowMediaPlayer.State.END, shadowOf(players.remove(0)).getState());
        assertTrue(playing(players.get(0)));
        // adjustRingVolume turns a ring stream volume of 4 into a player volume of 0.8.
        am.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        activity.adjustRingVolume();
        assertEquals(0.8f, shadowOf(players.get(0)).getLeftVolume(), 0.001);
        activity.stopRingtone();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertFalse(shadowOf(vibrator).isVibrating());

        // A ringtone from a path gets its own player, at index 1, and screen-off ends it.
        activity.playRingtone("/sdcard/ring.mp3");
        assertTrue(playing(players.get(1)));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // A second playHoldMusic ends the earlier player, and stopHoldMusic ends the current one.
        activity.playHoldMusic();
        assertTrue(playing(players.get(2)));
        activity.playHoldMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.remove(2)).getState());
        activity.stopHoldMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());

        // playTone hands the tone type to a ToneGenerator, and vibrate(300) starts the vibrator
        // again.
        activity.playTone(ToneGenerator.TONE_DTMF_1, 200);
        assertEquals(ToneGenerator.TONE_DTMF_1, ShadowToneGenerator.getPlayedTones().get(0).type());
        activity.stopTone();
        activity.vibrate(300);
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
