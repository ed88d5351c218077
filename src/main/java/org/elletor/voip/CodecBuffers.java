/*
 * Base of the audio and video codec wrappers. open creates, configures and starts the codec and
 * captures its input buffer array. Callers then dequeue an input index, fill
 * getInputBuffers()[index], queue it, poll output and release each output index. Each wrapper call
 * catches IllegalStateException and returns false or a negative value instead, so callers check
 * returns. release nulls mediaCodec, and only open makes it usable again.
 */
package org.elletor.voip;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * What the codec wrappers share: a MediaCodec on the synchronous buffer-array API, its input
 * slots filled by index, and its output polled past format and buffer-set changes.
 */
abstract class CodecBuffers {
    static final String TAG = "TakMessenger";
    /**
     * Zero means input dequeues never wait; with no free slot they return at once.
     */
    private static final int DEQUEUE_INPUT_TIMEOUT = 0;

    MediaCodec mediaCodec;
    private ByteBuffer[] inputBuffers;

    /**
     * True when the device lists a hardware-accelerated codec of the given kind for the mime type.
     */
    static boolean hasHwCodec(String mime, boolean encoder) {
        // Scans every codec the device lists, skipping software codecs and those of the other
        // direction, and matches mime types ignoring case, so "VIDEO/AVC" matches "video/avc".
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

    /**
     * Creates, configures and starts a codec for the format's mime type; false when that fails.
     */
    boolean open(MediaFormat format, boolean encoder) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            // Any exception from create, configure or start leaves mediaCodec null and makes open
            // return false.
            mediaCodec = encoder ? MediaCodec.createEncoderByType(mime) : MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(format, null, null, encoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
            mediaCodec.start();
            inputBuffers = mediaCodec.getInputBuffers();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot start codec for " + mime, e);
            mediaCodec = null;
            return false;
        }
    }

    public ByteBuffer[] getInputBuffers() {
        return inputBuffers;
    }

    public int dequeueInputBuffer() {
        try {
            // Returns a slot index, MediaCodec's try-again value -1 when no slot is free, or -2
            // when the call throws.
            return mediaCodec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT);
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueInputBuffer failed", e);
            return -2;
        }
    }

    /**
     * The caller has written size bytes into getInputBuffers()[inputBufferIndex].
     */
    public boolean queueInputBuffer(int inputBufferIndex, int size, long presentationTimestampUs) {
        try {
            // Offset 0 and flags 0: the data starts at the front of the slot, and no end-of-stream
            // or codec-config flag is sent.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, size, presentationTimestampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "queueInputBuffer failed", e);
            return false;
        }
    }

    /**
     * The index of the next output, waiting up to timeoutUs, with info filled in; negative when
     * none is ready or the codec failed. A format or buffer-set change comes before the first
     * output, so the next output is asked for after it.
     */
    int dequeueOutput(MediaCodec.BufferInfo info, long timeoutUs) {
        try {
            int result = mediaCodec.dequeueOutputBuffer(info, timeoutUs);
            // Format and buffer-set notices carry no data, so the loop asks again; each ask may
            // wait the full timeout, so the total wait can be longer than timeoutUs.
            while (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                result = mediaCodec.dequeueOutputBuffer(info, timeoutUs);
            }
            return result;
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueOutputBuffer failed", e);
            // -1 is also MediaCodec's try-again value, so to callers a failure looks like no
            // output ready.
            return -1;
        }
    }

    /**
     * The bytes of output index that info describes.
     */
    ByteBuffer outputData(int index, MediaCodec.BufferInfo info) {
        // Position and limit narrow the buffer to the valid bytes before slice, so for offset 16
        // and size 1000 the result holds bytes 16 to 1015 at positions 0 to 999. It shares the
        // codec's memory until releaseOutputBuffer.
        ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
        outputBuffer.position(info.offset);
        outputBuffer.limit(info.offset + info.size);
        return outputBuffer.slice();
    }

    /**
     * Stops and frees the codec; later calls do nothing.
     */
    public void release() {
        if (mediaCodec != null) {
            try {
                // stop can throw on a codec in an error state; release still runs, so the codec is
                // freed either way.
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                Log.e(TAG, "stop failed", e);
            }
            mediaCodec.release();
            mediaCodec = null;
        }
    }

    public boolean releaseOutputBuffer(int index) {
        try {
            // false returns the buffer without rendering it, since no output surface is
            // configured.
            mediaCodec.releaseOutputBuffer(index, false);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "releaseOutputBuffer failed", e);
            return false;
        }
    }
}
