/*
 * Wraps one AudioTrack. The factory creates and starts it, writes feed it PCM bytes, and the other
 * methods pause, resume or stop it. A write after a stop or pause restarts playback, so callers
 * need not call playAT first.
 */
package org.elletor.live;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays a live stream's decoded 16-bit PCM through a streaming AudioTrack.
 */
public class AudioPlayPCMFrame {
    private static final String TAG = "TakMessenger";
    private final AudioTrack audioTrack;

    private AudioPlayPCMFrame(int sampleRate, int channels) {
        // Any channel count other than 1 plays as stereo, so both 2 and 6 give CHANNEL_OUT_STEREO.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is never below 4096 bytes. A larger minimum from getMinBufferSize is used as
        // it is, and a negative error for an unsupported format still yields 4096 through max.
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(channelMask)
                        .build())
                .setBufferSizeInBytes(Math.max(minBufferSize, 4096))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // Starting playback here means the first write is heard without a separate call.
        audioTrack.play();
    }

    public static AudioPlayPCMFrame createAudioPlayPCMFrame(int sampleRate, int channels) {
        return new AudioPlayPCMFrame(sampleRate, channels);
    }

    /**
     * Writes the frame to the track, starting it first if it was stopped or paused. Returns the
     * bytes written, or a negative AudioTrack error.
     */
    public int PCMFramePlay(byte[] frame, int offset, int length) {
        if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            audioTrack.play();
        }
        // This form of write blocks until the bytes are handed to the track or an error is
        // returned.
        int written = audioTrack.write(frame, offset, length);
        if (written < 0) {
            Log.e(TAG, "AudioTrack write failed: " + written);
        }
        return written;
    }

    public void PCMFrameStop() {
        // flush only discards queued data on a paused or stopped track, so pause comes first. stop
        // then ends playback, and the next PCMFramePlay starts it again.
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.stop();
    }

    public void playAT() {
        audioTrack.play();
    }

    public void pauseAT() {
        audioTrack.pause();
    }
}
