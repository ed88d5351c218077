/*
 * Robolectric tests of the media bridge on CustomMainActivity: video and audio codecs, live-stream
 * decoders and audio tracks kept per key, audio capture and encoding, and call audio routing. Each
 * codec registered in setUp writes its own marker byte before copying its input, so an output
 * array shows which codec handled the buffer. The activity comes from AppStartTest.launch with
 * native entry points shadowed by NativeSide. The NativeSide log is cleared after launch so that
 * only calls made by the test are counted.
 */
package org.qtproject.example.takmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.content.Context;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.elletor.live.AudioPlayPCMFrame;
import org.elletor.live.MediaCodecAudioDecoderNavaTV;
import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.BluetoothManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeSide.class, NativeSide.ForAudioInputOutput.class})
public class MediaTest {
    private CustomMainActivity activity;

    /** A stand-in codec of the host: its output is the marker byte followed by the input. */
    private static ShadowMediaCodec.CodecConfig marking(byte marker) {
        // The arguments are the input and output buffer sizes; output is one byte larger so the
        // marker and a full input both fit.
        return new ShadowMediaCodec.CodecConfig(1024, 1025, (in, out) -> {
            out.put(marker);
            out.put(in);
        });
    }

    // Expected output of a marking codec: marker 'E' with {1, 2, 3, 4} gives {'E', 1, 2, 3, 4},
    // five bytes.
    private static byte[] marked(byte marker, byte[] data) {
        return ByteBuffer.allocate(data.length + 1).put(marker).put(data).array();
    }

    @Before
    public void setUp() {
        // Codecs are registered per MIME type: E and D for video/avc, A and P for AAC. The marker
        // then tells encode from decode and video from audio.
        ShadowMediaCodec.addEncoder("video/avc", marking((byte) 'E'));
        ShadowMediaCodec.addDecoder("video/avc", marking((byte) 'D'));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", marking((byte) 'A'));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", marking((byte) 'P'));
        activity = AppStartTest.launch().get();
        NativeSide.calls.clear();
    }

    // Builds a codec-list entry whose capabilities carry the MIME type and the encoder flag; only
    // video types get a color format list.
    private static MediaCodecInfo codec(String name, String mime, boolean encoder, boolean hardware) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(encoder).setColorFormats(mime.startsWith("video") ? new int[]{21} : null).build()).build();
    }

    @Test
    public void videoStreamsEncodeAndDecodeApartAndTheCodecListIsRead() {
        byte[] frame = {1, 2, 3, 4};
        // This overload sets up one encoder and one decoder held in static fields of
        // CustomMainActivity, shared by every caller.
        activity.createVideoMediaCodec(320, 240, 500, 15);
        assertArrayEquals(marked((byte) 'E', frame), activity.encodeBuffer(true, frame));
        // The marking codec never flags its output as a key frame.
        assertFalse(activity.isKeyFrame());
        assertArrayEquals(marked((byte) 'D', frame), activity.decodeBuffer(frame, 0));
        assertTrue(activity.setEncodeRates(300, 10));
        // The objects are taken before the second create, so the test can then check that their
        // mediaCodec fields were cleared.
        Object encoder = ReflectionHelpers.getStaticField(CustomMainActivity.class, "mVideoMediaCodecEncoder");
        Object decoder = ReflectionHelpers.getStaticField(CustomMainActivity.class, "mVideoMediaCodecDecoder");
        activity.createVideoMediaCodec(320, 240, 500, 15);
        assertNull("the codecs of the call before are freed", ReflectionHelpers.getField(encoder, "mediaCodec"));
        assertNull(ReflectionHelpers.getField(decoder, "mediaCodec"));
        assertArrayEquals(marked((byte) 'D', frame), activity.decodeBuffer(frame, 0));

        // The id-taking variants keep an encoder under id 1 and a decoder under id 2. An unknown
        // id such as 9 gives null instead of an error, and the initialized checks answer per id.
        activity.createVideoMediaEncoder(320, 240, 500, 15, 1);
        activity.createVideoMediaDecoder(320, 240, 2);
        assertArrayEquals(marked((byte) 'E', frame), activity.encodeBuffer(false, frame, 1));
        assertArrayEquals(marked((byte) 'D', frame), activity.decodeBuffer(frame, 0, 2));
        assertNull(activity.encodeBuffer(false, frame, 9));
        assertNull(activity.decodeBuffer(frame, 0, 9));
        assertFalse(activity.isKeyFrame(1));
        assertTrue(activity.isHWEncoderInitialized(1));
        assertTrue(activity.isHWDecoderInitialized(2));
        assertFalse(activity.isHWEncoderInitialized(2));
        activity.releaseVideoMediaEncoder(1);
        assertFalse(activity.isHWEncoderInitialized(1));

        // The AVC decoder entry is software-only, and the AVC decoder check answers false for it;
        // the hardware AVC and AAC encoders make their checks true.
        ShadowMediaCodecList.addCodec(codec("hw.avc.encoder", "video/avc", true, true));
        ShadowMediaCodecList.addCodec(codec("sw.avc.decoder", "video/avc", false, false));
        ShadowMediaCodecList.addCodec(codec("hw.aac.encoder", "audio/mp4a-latm", true, true));
        ShadowMediaCodecList.addCodec(codec("OMX.google.aac.decoder", "audio/mp4a-latm", false, false));
        assertTrue(activity.isH264HwEncoderSupported());
        assertFalse(activity.isH264HwDecoderSupported());
        assertTrue(activity.isAACHwEncoderSupported());
        assertTrue(MediaCodecAudioDecoderNavaTV.isAACHwDecoderSupported());
    }

    // Reads the private audioTrack of the player stored under key in the static map. A key with no
    // entry makes Field.get receive null and throw.
    private static AudioTrack track(String key) throws ReflectiveOperationException {
        Field field = AudioPlayPCMFrame.class.getDeclaredField("audioTrack");
        field.setAccessible(true);
        return (AudioTrack) field.get(CustomMainActivity.mapAudioTrackObject.get(key));
    }

    @Test
    public void liveStreamsDecodeUnderTheirKeyAndPlayOneTrackAtATime() throws Exception {
        // Keys cross the bridge as bytes, while the static maps are looked up by their string
        // form, such as "stream-1".
        byte[] key = "stream-1".getBytes();
        byte[] other = "stream-2".getBytes();
        // This overload creates a decoder and an audio track per key from sample rate, channel
        // count and bit depth; the channel counts 2 and 1 show up on the tracks.
        activity.createVideoMediaDecoder(44100, 2, 16, 320, 240, 500, 15, key);
        activity.createVideoMediaDecoder(44100, 1, 16, 320, 240, 500, 15, other);
        assertEquals(2, track("stream-1").getChannelCount());
        assertEquals(1, track("stream-2").getChannelCount());

        byte[] frame = {9, 8, 7};
        assertArrayEquals(marked((byte) 'D', frame), activity.decodeBuffer(frame, key));
        assertArrayEquals(marked((byte) 'D', frame), activity.decodeBuffer(frame, key, 40));
        // Decoding under a key that has no decoder returns null.
        assertNull(activity.decodeBuffer(frame, "none".getBytes()));
        // The first seven bytes, the size of an ADTS header without CRC, are dropped, so the AAC
        // decoder receives {42, 43} and returns 'P' followed by them.
        byte[] adts = {1, 2, 3, 4, 5, 6, 7, 42, 43};
        assertArrayEquals(marked((byte) 'P', new byte[]{42, 43}), activity.decodeBufferAudio(adts, key));

        byte[] pcm = new byte[64];
        // m_OldAudio is static and outlives a test, so it is emptied before the first frame is
        // played.
        CustomMainActivity.m_OldAudio = "";
        activity.playAudioFrame(pcm, 0, pcm.length, key);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track("stream-1").getPlayState());
        // A frame for another key stops the track that was playing, so only one track plays at a
        // time.
        activity.playAudioFrame(pcm, 0, pcm.length, other);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track("stream-1").getPlayState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track("stream-2").getPlayState());
        activity.pauseAudio(other);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track("stream-2").getPlayState());
        activity.playAudio(other);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track("stream-2").getPlayState());
        // A frame for a key with no track is not played, yet the current track still stops.
        activity.playAudioFrame(pcm, 0, pcm.length, "no-track".getBytes());
        assertEquals("a frame without a track is dropped", AudioTrack.PLAYSTATE_STOPPED, track("stream-2").getPlayState());

        MediaCodecAudioDecoderNavaTV first = CustomMainActivity.mapAudioObjectDecode.get("stream-1");
        // Re-initialising audio for a key replaces its decoder; the old decoder's mediaCodec
        // becomes null, and decoding goes on through the new one.
        activity.initAudioObject(44100, 2, 16, key);
        assertNull("the replaced decoder is freed", ReflectionHelpers.getField(first, "mediaCodec"));
        assertArrayEquals(marked((byte) 'P', new byte[]{42, 43}), activity.decodeBufferAudio(adts, key));
        // A key set up with a sample rate of 12345 decodes to null.
        activity.initAudioObject(12345, 1, 16, "odd-rate".getBytes());
        assertNull(activity.decodeBufferAudio(adts, "odd-rate".getBytes()));

        MediaCodecAudioDecoderNavaTV cleared = CustomMainActivity.mapAudioObjectDecode.get("stream-2");
        // After ClearAllData, dequeueOutputBuffer must return null. It runs on a daemon thread
        // behind a 5-second limit, so a dequeue that blocks fails by timeout and cannot keep the
        // JVM alive.
        cleared.ClearAllData();
        FutureTask<MediaCodecAudioDecoderNavaTV.DecodedOutputBuffer> poll = new FutureTask<>(cleared::dequeueOutputBuffer);
        Thread poller = new Thread(poll);
        poller.setDaemon(true);
        poller.start();
        assertNull("a cleared decoder hands out nothing", poll.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void audioIsCapturedForTheNativeSideAndEncoded() {
        // 640-byte buffers at 16000 Hz, mono, 16-bit hold 320 samples, which is 20 ms of audio.
        activity.createAudioInputOutput(16000, 1, 16, 640, false, false, false);
        assertTrue(activity.startAudioRecording());
        // Capture runs on its own thread, so the test waits until the shadowed onData logs a
        // 640-byte buffer. The lock on NativeSide.class is the same one the static synchronized
        // record takes.
        assertNotNull(TestBackend.await(() -> {
            synchronized (NativeSide.class) {
                return NativeSide.calls.contains("onData(640)");
            }
        }));
        // The capture thread is found by its type among live threads, so that the test can check
        // it has ended after stop.
        Thread capture = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof AudioInputOutput.AudioRecordThread).findFirst().get();
        activity.playOutputBuffer(new byte[640]);
        // The first stop returns true and must have ended the capture thread; a second stop, with
        // nothing recording, returns false.
        assertTrue(activity.stopAudioRecording());
        assertFalse("capture ends before the recorder is closed", capture.isAlive());
        assertFalse(activity.stopAudioRecording());

        activity.createAudioMediaEncoder(16000, 1, 16);
        byte[] pcm = {5, 6};
        assertArrayEquals(marked((byte) 'A', pcm), activity.encodeBufferAudio(pcm));
    }

    @Test
    public void callRoutingSetsTheAudioModeAndSpeaker() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(activity.isBluetoothOn());
        assertFalse(activity.isBluetoothHFAvailable());
        // Call mode sets MODE_IN_COMMUNICATION and requests focus with voice-communication usage;
        // turning it off returns to MODE_NORMAL.
        activity.turnOnCallMode(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION,
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        activity.turnOnSpeaker(true);
        assertTrue(am.isSpeakerphoneOn());
        activity.turnOnSpeaker(false);
        assertFalse(am.isSpeakerphoneOn());
        activity.turnOnCallMode(false);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        // Bluetooth is made available: the adapter is enabled, BLUETOOTH_CONNECT is granted and a
        // headset proxy has one connected device. The main looper is then idled, so the profile
        // connection completes before the checks.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothManager.getInstance().initBluetooth(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isBluetoothOn());
        assertTrue(activity.isBluetoothHFAvailable());
        // With a headset available the route check turns SCO on, and leaving call mode turns it
        // off again.
        activity.checkBluetoothRoute();
        assertTrue(am.isBluetoothScoOn());
        activity.turnOnCallMode(false);
        assertFalse(am.isBluetoothScoOn());

        // Ringtone mode requests focus with ringtone usage and, when turned off, abandons a
        // request with that same usage.
        activity.turnOnRingtoneMode(true);
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        activity.turnOnRingtoneMode(false);
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                shadowOf(am).getLastAbandonedAudioFocusRequest().getAudioAttributes().getUsage());
    }
}
