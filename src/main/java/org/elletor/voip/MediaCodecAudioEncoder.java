package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * AAC-LC encoder on MediaCodec's synchronous buffer-array API: 16-bit PCM in, AAC frames out.
 */
public class MediaCodecAudioEncoder {
    private static final String TAG = "TakMessenger";
    private static final String AAC_MIME_TYPE = "audio/mp4a-latm";
    private static final int DEQUEUE_TIMEOUT = 0;

    private MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;

    public static class OutputBufferInfo {
        public final int index;
        public final ByteBuffer buffer;

        public OutputBufferInfo(int index, ByteBuffer buffer) {
            this.index = index;
            this.buffer = buffer;
        }
    }

    public static boolean isAACHwEncoderSupported() {
        return MediaCodecVideoEncoder.hasHwCodec(AAC_MIME_TYPE, true);
    }

    /**
     * The bit rate is the PCM rate the arguments give (sampleRate x channels x bitsPerSample)
     * divided by 8, a usual AAC compression.
     */
    public static MediaCodecAudioEncoder createMediaCodecAudioEncoder(int sampleRate, int channels, int bitsPerSample) {
        MediaCodecAudioEncoder encoder = new MediaCodecAudioEncoder();
        Log.d(TAG, "Java initEncode AAC: " + sampleRate + " Hz, " + channels + " ch, " + bitsPerSample + " bits");
        try {
            MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME_TYPE, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channels * bitsPerSample / 8);
            encoder.mediaCodec = MediaCodec.createEncoderByType(AAC_MIME_TYPE);
            encoder.mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.mediaCodec.start();
            encoder.inputBuffers = encoder.mediaCodec.getInputBuffers();
        } catch (Exception e) {
            Log.e(TAG, "initEncode failed", e);
            return null;
        }
        return encoder;
    }

    public ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    public int dequeueInputBuffer() {
        try {
            return mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT);
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueInputBuffer failed", e);
            return -2;
        }
    }

    public boolean queueInputBuffer(int inputBufferIndex, int size, long presentationTimestampUs) {
        try {
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimestampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "queueInputBuffer failed", e);
            return false;
        }
    }

    public OutputBufferInfo dequeueOutputBuffer() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = mediaCodec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT);
            // A format or buffer-set change comes before the first output; the next call gives it.
            while (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                result = mediaCodec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT);
            }
            if (result < 0) {
                return null;
            }
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(result);
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            return new OutputBufferInfo(result, outputBuffer.slice());
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueOutputBuffer failed", e);
            return null;
        }
    }

    public boolean releaseOutputBuffer(int index) {
        try {
            mediaCodec.releaseOutputBuffer(index, false);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "releaseOutputBuffer failed", e);
            return false;
        }
    }
}
