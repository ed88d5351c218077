/*
 * Sets up an H.264 decoder for semi-planar YUV 4:2:0 output and records whether it started; the
 * live-stream subclass reuses initDecode. Callers check InitCorrect, feed input through the base
 * class's slot calls, and pull frames with dequeueOutputBuffer, releasing each index afterwards.
 */
package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 decoder on MediaCodec's synchronous buffer-array API, decoding to YUV 4:2:0 in memory.
 */
public class MediaCodecVideoDecoder extends CodecBuffers {
    private static final String H264_MIME_TYPE = "video/avc";

    /**
     * False until initDecode succeeds; release does not reset it in this class.
     */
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
        return hasHwCodec(H264_MIME_TYPE, false);
    }

    public static MediaCodecVideoDecoder createMediaCodecVideoDecoder(int width, int height) {
        MediaCodecVideoDecoder decoder = new MediaCodecVideoDecoder();
        decoder.initDecode(width, height);
        return decoder;
    }

    protected void initDecode(int width, int height) {
        Log.d(TAG, "Java initDecode: " + width + " x " + height);
        MediaFormat format = MediaFormat.createVideoFormat(H264_MIME_TYPE, width, height);
        // The requested format sets how callers read the bytes: a Y plane followed by interleaved
        // chroma.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        initCorrect = open(format, false);
    }

    public boolean InitCorrect() {
        return initCorrect;
    }

    /**
     * Waits up to timeoutUs for a decoded frame; null when none is ready.
     */
    public DecodedOutputBuffer dequeueOutputBuffer(int timeoutUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int result = dequeueOutput(info, timeoutUs);
        // The codec's presentation time is passed through, so a frame can be matched to the
        // timestamp queued with its input.
        return result < 0 ? null : new DecodedOutputBuffer(result, outputData(result, info), info.presentationTimeUs);
    }
}
