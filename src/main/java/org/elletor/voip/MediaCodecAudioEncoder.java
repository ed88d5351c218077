/*
 * Sets up an AAC-LC encoder from a PCM description and returns it only when the codec has started.
 * Output is polled without waiting, and each returned index must go back through
 * releaseOutputBuffer.
 */
package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec's synchronous buffer-array API: 16-bit PCM in, AAC frames out.
 */
public class MediaCodecAudioEncoder extends CodecBuffers {
    private static final String AAC_MIME_TYPE = "audio/mp4a-latm";

    /**
     * Pairs an output index with its data; the buffer is valid only until that index goes to
     * releaseOutputBuffer.
     */
    public static class OutputBufferInfo {
        public final int index;
        public final ByteBuffer buffer;

        public OutputBufferInfo(int index, ByteBuffer buffer) {
            this.index = index;
            this.buffer = buffer;
        }
    }

    public static boolean isAACHwEncoderSupported() {
        return hasHwCodec(AAC_MIME_TYPE, true);
    }

    /**
     * The bit rate is the PCM rate the arguments give (sampleRate x channels x bitsPerSample)
     * divided by 8, a usual AAC compression. Null when no encoder can be started.
     */
    public static MediaCodecAudioEncoder createMediaCodecAudioEncoder(int sampleRate, int channels, int bitsPerSample) {
        Log.d(TAG, "Java initEncode AAC: " + sampleRate + " Hz, " + channels + " ch, " + bitsPerSample + " bits");
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 48000 Hz, 1 channel and 16 bits give 48000 x 1 x 16 / 8 = 96000 bit/s; the product is
        // computed in int.
        format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channels * bitsPerSample / 8);
        MediaCodecAudioEncoder encoder = new MediaCodecAudioEncoder();
        return encoder.open(format, true) ? encoder : null;
    }

    public OutputBufferInfo dequeueOutputBuffer() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A zero timeout returns at once, so null means only that nothing is ready yet.
        int result = dequeueOutput(info, 0);
        return result < 0 ? null : new OutputBufferInfo(result, outputData(result, info));
    }
}
