/*
 * Sets up an H.264 encoder at a given size, kbps and frame rate, with a key frame every second,
 * and records in initCorrect whether it started. For each frame the caller dequeues an input slot,
 * fills it with YUV data and calls encodeBuffer, optionally asking for a key frame. Encoded frames
 * come out of dequeueOutputBuffer with their key-frame flag and timestamp, and each index goes
 * back through releaseOutputBuffer. setEncodeRates changes the bit rate while the codec runs.
 */
package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 encoder on MediaCodec's synchronous buffer-array API. Raw YUV 4:2:0 frames go in by
 * index; encoded output is pulled with dequeueOutputBuffer.
 */
public class MediaCodecVideoEncoder extends CodecBuffers {
    private static final String H264_MIME_TYPE = "video/avc";

    private boolean initCorrect = false;

    public static class OutputBufferInfo {
        public final int index;
        public final ByteBuffer buffer;
        public final boolean isKeyFrame;
        public final long presentationTimestampUs;

        public OutputBufferInfo(int index, ByteBuffer buffer, boolean isKeyFrame, long presentationTimestampUs) {
            this.index = index;
            this.buffer = buffer;
            this.isKeyFrame = isKeyFrame;
            this.presentationTimestampUs = presentationTimestampUs;
        }
    }

    public static boolean isH264HwEncoderSupported() {
        return hasHwCodec(H264_MIME_TYPE, true);
    }

    public static MediaCodecVideoEncoder createMediaCodecVideoEncoder(int width, int height, int bitrate, int fps) {
        MediaCodecVideoEncoder encoder = new MediaCodecVideoEncoder();
        encoder.initEncode(width, height, bitrate, fps);
        return encoder;
    }

    /**
     * bitrate is in kbps, as setEncodeRates takes it.
     */
    private void initEncode(int width, int height, int bitrate, int fps) {
        Log.d(TAG, "Java initEncode: " + width + " x " + height + ". @ " + bitrate + " kbps. Fps: " + fps);
        MediaFormat format = MediaFormat.createVideoFormat(H264_MIME_TYPE, width, height);
        // 1000 x kbps converts to bit/s, so 800 gives 800000; values above 2147483 kbps overflow
        // int.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * bitrate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // An interval of 1 asks for a key frame every second, on top of any requested through
        // encodeBuffer.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        initCorrect = open(format, true);
    }

    public boolean InitCorrect() {
        return initCorrect;
    }

    /**
     * The caller has written size bytes into getInputBuffers()[index]. A requested key frame is
     * asked of the codec before the frame is queued.
     */
    public boolean encodeBuffer(boolean requestKeyFrame, int index, int size, long presentationTimestampUs) {
        if (requestKeyFrame) {
            try {
                Bundle b = new Bundle();
                // The request is made before the frame is queued, so it reaches the codec first;
                // if it fails, false is returned and the frame is not queued.
                b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(b);
            } catch (IllegalStateException e) {
                Log.e(TAG, "key frame request failed", e);
                return false;
            }
        }
        return queueInputBuffer(index, size, presentationTimestampUs);
    }

    /**
     * Null when no output is ready or the codec failed.
     */
    public OutputBufferInfo dequeueOutputBuffer() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int result = dequeueOutput(info, 0);
        if (result < 0) {
            return null;
        }
        // Key-frame status comes from the buffer flags, so callers need not parse the H.264 data.
        boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        return new OutputBufferInfo(result, outputData(result, info), isKeyFrame, info.presentationTimeUs);
    }

    public boolean setEncodeRates(int kbps, int fps) {
        Log.d(TAG, "setRates: " + kbps + " kbps. Fps: " + fps);
        try {
            Bundle params = new Bundle();
            // Uses the same kbps-to-bit/s conversion as initEncode, applied to the running codec.
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 1000 * kbps);
            mediaCodec.setParameters(params);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "setRates failed", e);
            return false;
        }
    }

    @Override
    public void release() {
        // initCorrect is reset after the base release, so InitCorrect reports false for a released
        // encoder.
        super.release();
        initCorrect = false;
    }
}
