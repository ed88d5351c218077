package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 decoder on MediaCodec's synchronous buffer-array API, decoding to YUV 4:2:0 in memory.
 */
public class MediaCodecVideoDecoder {
    private static final String TAG = "TakMessenger";
    private static final String H264_MIME_TYPE = "video/avc";
    private static final int DEQUEUE_INPUT_TIMEOUT = 0;

    private MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;
    private boolean initCorrect = false;

    public static class DecodedOutputBuffer {
        public final int index;
        public final ByteBuffer buffer;
        public final long presentationTimestampUs;

        public DecodedOutputBuffer(int index, ByteBuffer buffer, long presentationTimestampUs) {
            this.index = index;
            this.buffer = buffer;
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }

    public static boolean isH264HwDecoderSupported() {
        return MediaCodecVideoEncoder.hasHwCodec(H264_MIME_TYPE, false);
    }

    public static MediaCodecVideoDecoder createMediaCodecVideoDecoder(int width, int height) {
        MediaCodecVideoDecoder decoder = new MediaCodecVideoDecoder();
        decoder.initDecode(width, height);
        return decoder;
    }

    protected void initDecode(int width, int height) {
        Log.d(TAG, "Java initDecode: " + width + " x " + height);
        try {
            MediaFormat format = MediaFormat.createVideoFormat(H264_MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaCodec = MediaCodec.createDecoderByType(H264_MIME_TYPE);
            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();
            inputBuffers = mediaCodec.getInputBuffers();
            initCorrect = true;
        } catch (Exception e) {
            Log.e(TAG, "initDecode failed", e);
            mediaCodec = null;
            initCorrect = false;
        }
    }

    public boolean InitCorrect() {
        return initCorrect;
    }

    public ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    public int dequeueInputBuffer() {
        try {
            return mediaCodec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT);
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

    /**
     * Waits up to timeoutUs for a decoded frame; null when none is ready.
     */
    public DecodedOutputBuffer dequeueOutputBuffer(int timeoutUs) {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int result = mediaCodec.dequeueOutputBuffer(info, timeoutUs);
            // A format or buffer-set change comes before the first output; the next call gives it.
            while (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                result = mediaCodec.dequeueOutputBuffer(info, timeoutUs);
            }
            if (result < 0) {
                return null;
            }
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(result);
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            return new DecodedOutputBuffer(result, outputBuffer.slice(), info.presentationTimeUs);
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
