/*
 * Decodes AAC audio with Android's MediaCodec. The static factory builds a decoder whose
 * constructor creates a MediaFormat with an AAC AudioSpecificConfig as csd-0 and starts the codec;
 * it returns null when setup fails. A caller then loops: dequeueInputBuffer, write data into
 * getInputBuffers()[index], queueInputBuffer, dequeueOutputBuffer, read the returned slice,
 * releaseOutputBuffer, and finally release(). A FIFO of queue times pairs each input with the next
 * output to measure decode time, while the error callback, error count and runningInstance are
 * static and shared by all instances. isAACHwDecoderSupported is a separate static probe of the
 * device's codec list.
 */
package org.elletor.live;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;

import org.elletor.voip.ThreadUtils;

public class MediaCodecAudioDecoderNavaTV {
    private static final String TAG = "TakMessenger";
    private static final int DEQUEUE_INPUT_TIMEOUT = 5000;
    private static final String AAC_MIME_TYPE = "audio/mp4a-latm";

    public enum AudioCodecType {AUDIO_CODEC_AAC}

    // --- Core fields ---
    private ByteBuffer[] inputBuffers;
    /**
     * Refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED; output indexes point into this
     * array.
     */
    private ByteBuffer[] outputBuffers;
    private MediaCodec mediaCodec;
    private Thread mediaCodecThread;
    private AudioTrack audioTrack;

    /**
     * Format or buffer-set changes are tolerated only until the first output buffer has been
     * returned.
     */
    private boolean hasDecodedFirstFrame;

    // Temporary fields for MediaCodec
    private int stride;
    private int sliceHeight;

    /**
     * One start time is added per queued input and one removed per returned output, oldest first,
     * which assumes one output buffer per input buffer.
     */
    private final Queue<Long> decodeStartTimeMs = new LinkedList<Long>();

    /**
     * Helper struct for findDecoder() below.
     */
    public static class DecoderProperties {
        public DecoderProperties(int sampleRate, int bitRate, int channel) {
            this.sampleRate = sampleRate;
            this.bitRate = bitRate;
            this.channel = channel;
        }

        public final int sampleRate;
        public final int bitRate;
        public final int channel;
    }

    /**
     * A codec is accepted by findDecoder only if its name starts with one of these prefixes.
     */
    private static final String[] supportedAACHwCodecPrefixes = {"OMX.google.aac.decoder"};

    private static DecoderProperties findDecoder(
            String mime, String[] supportedCodecPrefixes) {
        // Returns the first non-encoder codec that lists the MIME type and matches a prefix; its
        // upper sample rate is taken from the first supported range only, with the bitrate upper
        // bound and the maximum channel count.
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                continue;
            }
            String name = null;
            for (String mimeType : info.getSupportedTypes()) {
                if (mimeType.equals(mime)) {
                    name = info.getName();
                    break;
                }
            }
            if (name == null) {
                continue;  // No HW support in this codec;  try the next one.
            }
            Log.d(TAG, "Found candidate decoder " + name);
            for (String codecPrefix : supportedCodecPrefixes) {
                if (name.startsWith(codecPrefix)) {
                    MediaCodecInfo.AudioCapabilities audio = info.getCapabilitiesForType(mime).getAudioCapabilities();
                    return new DecoderProperties(audio.getSupportedSampleRateRanges()[0].getUpper(),
                            audio.getBitrateRange().getUpper(), audio.getMaxInputChannelCount());
                }
            }
        }
        Log.d(TAG, "No HW decoder found for mime ");
        return null;  // No HW decoder.
    }

    public static boolean isAACHwDecoderSupported() {
        return findDecoder(AAC_MIME_TYPE, supportedAACHwCodecPrefixes) != null;
    }

    /**
     * index must be handed back to releaseOutputBuffer; buffer is a view into the codec's memory,
     * so it should be read before that release.
     */
    public static class DecodedOutputBuffer {
        public final int index;
        public final ByteBuffer buffer;
        public final int offset;
        public final int size;
        public final long presentationTimestampUs;
        /**
         * Milliseconds from queueing the oldest pending input until this output was dequeued.
         */
        public final long decodeTimeMs;
        public final long endDecodeTimeMs;

        public DecodedOutputBuffer(int index, ByteBuffer buffer, int offset, int size,
                                   long presentationTimestampUs, long decodeTimeMs, long endDecodeTimeMs) {
            this.index = index;
            this.buffer = buffer;
            this.offset = offset;
            this.size = size;
            this.presentationTimestampUs = presentationTimestampUs;
            this.decodeTimeMs = decodeTimeMs;
            this.endDecodeTimeMs = endDecodeTimeMs;
        }
    }

    private void checkOnMediaCodecThread() {
    }

    /**
     * Frees the codec, waiting at most MEDIA_CODEC_RELEASE_TIMEOUT_MS for the worker
     * thread. A timeout counts as an error but does not block the fields from being cleared.
     */
    public void release() {
        checkOnMediaCodecThread();
        // The latch is counted down whether or not release() succeeds, since any exception,
        // including one from a null codec after a failed setup, is swallowed.
        final CountDownLatch releaseDone = new CountDownLatch(1);

        Runnable runMediaCodecRelease = new Runnable() {
            @Override
            public void run() {
                try {
                    mediaCodec.release();
                } catch (Exception e) {
                }
                releaseDone.countDown();
            }
        };

        // Release runs on its own thread so a hanging codec blocks the caller only up to the 5000
        // ms timeout.
        new Thread(runMediaCodecRelease).start();

        if (!ThreadUtils.awaitUninterruptibly(releaseDone, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
            // The error count is static, so it accumulates across all instances and is passed to
            // the shared callback.
            ++codecErrors;
            if (errorCallback != null) {
                errorCallback.onMediaCodecAudioDecoderCriticalError(codecErrors);
            }

        }

        // Fields are cleared even after a timeout.
        mediaCodec = null;
        mediaCodecThread = null;
        runningInstance = null;
    }

    /**
     * Once set by ClearAllData it is never reset, so dequeueOutputBuffer returns null from then
     * on.
     */
    private boolean cleared = false;

    public int dequeueInputBuffer() {
        checkOnMediaCodecThread();
        try {
            // The timeout is in microseconds (5000 = 5 ms); MediaCodec returns -1 when no buffer
            // is free in time, and -2 here marks a codec in the wrong state.
            return mediaCodec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT);
        } catch (IllegalStateException e) {
            Log.e(TAG, "dequeueIntputBuffer failed", e);
            return -2;
        }
    }

    public MediaCodecAudioDecoderNavaTV(int sampleRate, int bit_rate, int channels) {
        // The boolean result is dropped; success shows only as inputBuffers being set.
        initDecode(AudioCodecType.AUDIO_CODEC_AAC, sampleRate, bit_rate, channels);
    }

    public void ClearAllData()
    {
        cleared = true;
    }


    private static int codecErrors = 0;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

    /**
     * One callback serves every instance, set through setErrorCallback.
     */
    private static MediaCodecAudioDecoderErrorCallback errorCallback;


    private MediaCodec createAudioDecoder(MediaFormat aacMediaFormat) {
        MediaCodec aacDecoder = null;
        try {
            String type = getMimeTypeFor(aacMediaFormat);
            aacDecoder = MediaCodec.createDecoderByType(type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        aacDecoder.configure(aacMediaFormat, null, null, 0);
        aacDecoder.start();

        return aacDecoder;
    }

    private static String getMimeTypeFor(MediaFormat aacFormat) {
        return aacFormat.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Null when the codec could not be set up, for example for a sample rate not in the table.
     */
    public static MediaCodecAudioDecoderNavaTV createMediaCodecAudioDecoder(
            int sampleRate, int bit_rate, int channels) {
        MediaCodecAudioDecoderNavaTV decoder = new MediaCodecAudioDecoderNavaTV(sampleRate, bit_rate, channels);
        // Only a successful setup reaches the input buffers.
        if (decoder.inputBuffers == null) {
            decoder.release();
            return null;
        }
        return decoder;
    }

    public static void setErrorCallback(MediaCodecAudioDecoderErrorCallback callback) {
        Log.d(TAG, "Set error callback");
        errorCallback = callback;
    }

    /**
     * Points at the last instance whose initDecode ran, and release() clears it.
     */
    private static MediaCodecAudioDecoderNavaTV runningInstance = null;

    public static void printStackTrace() {
        if (runningInstance != null && runningInstance.mediaCodecThread != null) {
            StackTraceElement[] mediaCodecStackTraces =
                    runningInstance.mediaCodecThread.getStackTrace();
        }
    }

    private boolean initDecode(MediaCodecAudioDecoderNavaTV.AudioCodecType codecType, int sampleRate, int bit_rate, int channels){
        if (mediaCodecThread != null) {
            throw new RuntimeException("Forgot to release()?");
        }

        MediaCodecAudioDecoderNavaTV.AudioCodecType type = codecType;
        if (codecType != AudioCodecType.AUDIO_CODEC_AAC) {
            throw new RuntimeException("Non supported codec " + type);
        }
        Log.d(TAG, "Java initDecode: " + type + " : " + sampleRate + " x " + bit_rate + channels);

        runningInstance = this; // Decoder is now running and can be queried for stack traces.
        // Records the thread that set up the codec; a non-null value here also makes a repeated
        // initDecode throw.
        mediaCodecThread = Thread.currentThread();
        try {
            // Profile 2 is AAC LC
            MediaFormat format = makeAACCodecSpecificDataAudio(2, sampleRate, channels, bit_rate);
            // Null means the sample rate is not in the frequency table, for example 7350 Hz.
            if (format == null) {
                return false;
            }
            try {
                Log.e("TAG","1");
                // Picks any AAC decoder the platform offers, independent of the prefix list used
                // by findDecoder.
                mediaCodec = MediaCodec.createDecoderByType(AAC_MIME_TYPE);
                Log.e("TAG","2");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mediaCodec == null) {
                Log.d(TAG, "Can not create media decoder");
                return false;
            }

            mediaCodec.configure(format, null, null, 0);

            if (mediaCodec == null) {
                Log.e("DecodeActivity", "Can't find Audio info!");
                return false;
            }
            mediaCodec.start();

            // Both buffer arrays are fetched only after start(), as MediaCodec requires.
            outputBuffers = mediaCodec.getOutputBuffers();
            inputBuffers = mediaCodec.getInputBuffers();

            hasDecodedFirstFrame = false;

            return true;

        } catch (IllegalStateException e) {
            Log.d(TAG, "initDecode failed", e);
            return false;
        }

    }

    private MediaFormat makeAACCodecSpecificDataAudio(int profile, int sampleRate, int channels, int bit_rate){
        // Index order is the AAC sampling-frequency index: 96000 is 0, 44100 is 4, 8000 is 11.
        final int kSamplingFreq[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,16000, 12000, 11025, 8000 };
        MediaFormat mMediaFormat = new MediaFormat();
        mMediaFormat.setString(MediaFormat.KEY_MIME, AAC_MIME_TYPE);
        mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
        mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);

        int samplingFreqIndex = -1;
        // No break is needed since the table has no repeated rates, so at most one index matches.
        for (int i = 0; i < 12; i++) {
            if (kSamplingFreq[i] == sampleRate) {
                Log.d("TAG", "kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
                samplingFreqIndex = i;
            }
        }

        if (samplingFreqIndex == -1) {
            return null;
        }
        ByteBuffer csd_0;
        csd_0 = ByteBuffer.allocate(2);
        // AudioSpecificConfig packs 5 bits object type, 4 bits frequency index and 4 bits channel
        // configuration; for profile 2, 44100 Hz (index 4) and 2 channels the first byte is
        // (2<<3)|(4>>1) = 18 (0x12).
        csd_0.put((byte) ((profile << 3) | (samplingFreqIndex >> 1)));
        csd_0.position(1);
        // The second byte takes the low bit of the index as its top bit plus channels shifted by
        // 3: for 44100 Hz stereo (4<<7)&0x80 = 0 and 2<<3 = 16, giving 0x10; for 48000 Hz (index
        // 3) it is 0x80|16 = 0x90.
        csd_0.put((byte) ((byte) ((samplingFreqIndex << 7) & 0x80) | (channels << 3)));
        // flip() sets the limit to 2 and the position to 0, so the codec reads both bytes.
        csd_0.flip();
        mMediaFormat.setByteBuffer("csd-0", csd_0); // add csd-0
        for (int i = 0; i < csd_0.capacity(); ++i) {
            Log.e("TAG", "csd : " + csd_0.array()[i]);
        }
        return mMediaFormat;
    }

    public boolean queueInputBuffer(int inputBufferIndex, int size, long presentationTimeStampUs) {
        checkOnMediaCodecThread();
        try {
            // The caller must have written the data from the start of the buffer; the limit marks
            // how much is valid.
            inputBuffers[inputBufferIndex].position(0);
            inputBuffers[inputBufferIndex].limit(size);
            // The time is taken before queueing so decodeTimeMs covers the whole trip through the
            // codec.
            decodeStartTimeMs.add(SystemClock.elapsedRealtime());
            mediaCodec.queueInputBuffer(inputBufferIndex, 0/*offset*/, size, presentationTimeStampUs, 0);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "decode failed", e);
            return false;
        }
    }

    public DecodedOutputBuffer dequeueOutputBuffer() {
        checkOnMediaCodecThread();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int result = MediaCodec.INFO_TRY_AGAIN_LATER;
        while (true) {
            // Once the decoder has been cleared, it hands out no more output
            if (cleared) {
                return null;
            }
            // Waits at most 1 ms; a null return on INFO_TRY_AGAIN_LATER means the caller should
            // poll again.
            result = mediaCodec.dequeueOutputBuffer(info, 1000 /* timeoutUs */);
            switch (result) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    return null;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    // Before the first frame, a format change is consumed and the loop tries
                    // again; after it, the change is treated as fatal.
                    mediaCodec.getOutputFormat();
                    if (hasDecodedFirstFrame) {
                        throw new RuntimeException("Unexpected size change. Configured ");
                    }
                    continue;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = mediaCodec.getOutputBuffers();
                    if (hasDecodedFirstFrame) {
                        throw new RuntimeException("Unexpected output buffer change event.");
                    }
                    continue;
                default:

                    // duplicate() keeps the position and limit changes below off the codec's own
                    // buffer, and slice() then starts the view at info.offset.
                    ByteBuffer outputBuffer = outputBuffers[result].duplicate();


                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    hasDecodedFirstFrame = true;
                    // Taking the oldest start time matches outputs to inputs in queue order; for
                    // an input queued at 1000 ms and dequeued at 1012 ms, decodeTimeMs is 12.
                    return new DecodedOutputBuffer(result, outputBuffer.slice(), info.offset, info.size, info.presentationTimeUs, SystemClock.elapsedRealtime() - decodeStartTimeMs.remove(), SystemClock.elapsedRealtime());

            }
        }
    }

    public boolean releaseOutputBuffer(int outputBufferIndex) {
        checkOnMediaCodecThread();
        try {
            // false means nothing is rendered, since the codec was configured without a surface.
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            return true;
        } catch (IllegalStateException e) {
            Log.d(TAG, "releaseOutputBuffer failed", e);
            return false;
        }
    }

    /**
     * Callback for decoder errors
     */
    public interface MediaCodecAudioDecoderErrorCallback {

        public void onMediaCodecAudioDecoderCriticalError(int errorCode);
    }

    public ByteBuffer[] getInputBuffers(){
        // Asks the codec each time rather than returning the array cached in initDecode.
        return mediaCodec.getInputBuffers();
    }
}
