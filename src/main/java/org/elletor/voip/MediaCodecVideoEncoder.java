package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * H.264 encoder on MediaCodec's synchronous buffer-array API. Raw YUV 4:2:0 frames go in by
 * index; encoded output is pulled with dequeueOutputBuffer.
 */
public class MediaCodecVideoEncoder {
    private static final String TAG = "TakMessenger";
    private static final String H264_MIME_TYPE = "video/avc";
    private static final int DEQUEUE_TIMEOUT = 0;

    private MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;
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

    /**
     * True when the device lists a hardware-accelerated codec of the given kind for the mime type.
     */
    static boolean hasHwCodec(String mime, boolean encoder) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder() != encoder || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    Log.d(TAG, "Found HW codec " + info.getName() + " for " + mime);
                    return true;
                }
            }
        }
        return false;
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
        try {
            MediaFormat format = MediaFormat.createVideoFormat(H264_MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * bitrate);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec = MediaCodec.createEncoderByType(H264_MIME_TYPE);
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
            inputBuffers = mediaCodec.getInputBuffers();
            initCorrect = true;
        } catch (Exception e) {
            Log.e(TAG, "initEncode failed", e);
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
            return mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT);
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueInputBuffer failed", e);
            return -2;
        }
    }

    /**
     * The caller has written size bytes into getInputBuffers()[index]. A requested key frame is
     * asked of the codec before the frame is queued.
     */
    public boolean encodeBuffer(boolean requestKeyFrame, int index, int size, long presentationTimestampUs) {
        try {
            if (requestKeyFrame) {
                Bundle b = new Bundle();
                b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mediaCodec.setParameters(b);
            }
            mediaCodec.queueInputBuffer(index, 0, size, presentationTimestampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "encodeBuffer failed", e);
            return false;
        }
    }

    /**
     * Null when no output is ready or the codec failed.
     */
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
            boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            return new OutputBufferInfo(result, outputBuffer.slice(), isKeyFrame, info.presentationTimeUs);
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

    public boolean setEncodeRates(int kbps, int fps) {
        Log.d(TAG, "setRates: " + kbps + " kbps. Fps: " + fps);
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, 1000 * kbps);
            mediaCodec.setParameters(params);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "setRates failed", e);
            return false;
        }
    }

    public void release() {
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop failed", e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
        initCorrect = false;
    }
}
