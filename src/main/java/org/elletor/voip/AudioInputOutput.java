/*
 * Connects Android audio capture and playback to native code for a call. The constructor allocates
 * a direct record buffer and passes its address to the native layer, using the live or non-live
 * variant chosen by a flag. open() builds the AudioRecord, the AudioTrack and the optional echo
 * canceler and noise suppressor. start() launches AudioRecordThread, which reads microphone data
 * into that buffer and reports each byte count to onData or onDataLive, while playOutputBuffer
 * writes received bytes to the track. The expected order is open, start, stop, close: start
 * refuses before open has made a recorder, and close refuses while the thread exists.
 */
package org.elletor.voip;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioInputOutput {
  private final static String TAG = "TakMessenger";
  private final static int BUFFER_SIZE_FACTOR = 2;

  private AudioRecordThread mAudioRecordThread; // Not null while capturing audio data.
  private AudioRecord mAudioRecord;
  private AudioTrack mAudioTrack;
  private final boolean mUsePlatformAEC;
  private final boolean mUsePlatformNoiseSuppressor;

  private ByteBuffer mRecordBuffer; // Direct buffer whose address is cached by the native layer.
  private final int mSampleRate;
  private final int mChannels;
  private final int mBitsPerSample;

  private AcousticEchoCanceler mAEC;
  private NoiseSuppressor mNoiseSuppressor;
  /**
   * Set once, it selects both the buffer-caching call and the per-read callback, so the two always
   * use the same native side.
   */
  private boolean mIsLiveStreaming;

  public static AudioInputOutput createAudioInputOutput(final int sampleRate, final int channels,
                                                        final int bitsPerSample, final int bufferSize,
                                                        final boolean usePlatformAEC, final boolean usePlatformNoiseSuppressor, final boolean isLiveStreaming){
    return new AudioInputOutput(sampleRate, channels, bitsPerSample, bufferSize, usePlatformAEC, usePlatformNoiseSuppressor, isLiveStreaming);
  }

  private AudioInputOutput(final int sampleRate, final int channels, final int bitsPerSample,
                           final int bufferSize, final boolean usePlatformAEC, final boolean usePlatformNoiseSuppressor, final boolean isLiveStreaming) {
    mSampleRate = sampleRate;
    mChannels = channels;
    mBitsPerSample = bitsPerSample;
    mUsePlatformAEC = usePlatformAEC;
    mUsePlatformNoiseSuppressor = usePlatformNoiseSuppressor;
    mIsLiveStreaming = isLiveStreaming;

    // bufferSize sets the most bytes each read fills. The native layer keeps the address of this
    // buffer, so the field is never reassigned after this.
    mRecordBuffer = ByteBuffer.allocateDirect(bufferSize);
    if (mIsLiveStreaming) {
      cacheDirectBufferAddressLive(mRecordBuffer);
    } else {
      cacheDirectBufferAddress(mRecordBuffer);
    }
  }

  public native void cacheDirectBufferAddress(ByteBuffer audioSource);
  public native void cacheDirectBufferAddressLive(ByteBuffer audioSource);
  public native void onData(int bytesCount);
  public native void onDataLive(int bytesCount);

  public class AudioRecordThread extends Thread {
    /**
     * volatile makes the write in joinRecordThread visible to the loop running on this thread.
     */
    private volatile boolean mKeepAlive = true;

    private AudioRecordThread() {}

    /**
     * Signals the loop and interrupts a blocked read, then waits for run() to end, so the
     * recorder can be closed.
     */
    public void joinRecordThread() {
      mKeepAlive = false;
      interrupt();
      try {
        join();
      } catch (InterruptedException e) {
        // The caller's interrupt flag is restored; stop() then clears the field whether or not the
        // join finished.
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public void run() {
      // Urgent-audio priority lowers the chance of missed reads under CPU load.
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

      try {
        // If recording fails to start, the thread ends without reading, but mAudioRecordThread
        // stays set, so stop() is still needed before close().
        AudioInputOutput.this.mAudioRecord.startRecording();
      } catch (IllegalStateException e) {
        Log.e(TAG, "[call_event] startRecording failed", e);
        return;
      } catch (Exception e) {
        Log.e(TAG, "[call_event] startRecording failed", e);
        return;
      }

      while (mKeepAlive && !Thread.currentThread().isInterrupted()) {
        // The read blocks until data arrives. The native callbacks then read bytesRead bytes
        // through the cached address, so nothing in Java copies the data.
        final int bytesRead = AudioInputOutput.this.mAudioRecord.read(mRecordBuffer, mRecordBuffer.capacity());
        // Zero and negative codes other than ERROR_INVALID_OPERATION keep the loop going; only
        // that code ends it from inside.
        if (bytesRead > 0) {
          if (mIsLiveStreaming) {
            AudioInputOutput.this.onDataLive(bytesRead);
          } else {
            AudioInputOutput.this.onData(bytesRead);
          }
        } else if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
          mKeepAlive = false;
        }
      }

      try {
        // The recorder is stopped on this thread after the loop, so it is never stopped while a
        // read is in progress here.
        AudioInputOutput.this.mAudioRecord.stop();
      } catch (IllegalStateException e) {
        Log.e(TAG, "[call_event] stop failed", e);
      } catch (Exception e) {
        Log.e(TAG, "[call_event] stop failed", e);
      }
    }
  }

  public void playOutputBuffer(byte[] buffer) {
    if (mAudioTrack == null) {
      Log.e(TAG,"[call_event] AudioTrack is null! Cannot write buffer.");
      return;
    }

    if (buffer == null || buffer.length == 0) {
      Log.e(TAG,"Buffer is null || empty, skipping write.");
      return;
    }

    // Playback starts on the first write and again after stop() has stopped the track.
    if (AudioTrack.PLAYSTATE_PLAYING != mAudioTrack.getPlayState()) {
      Log.i(TAG,"[call_event] Starting AudioTrack playback...");
      mAudioTrack.play();
    }

    try {
      // For a byte array the return value counts bytes, which is why it is compared directly with
      // buffer.length.
      int writtenSamples = mAudioTrack.write(buffer, 0, buffer.length);

      if (writtenSamples < 0) {
        Log.e(TAG, "[call_event] AudioTrack.write() failed with error code: " + writtenSamples);
      } else if (writtenSamples != buffer.length) {
        Log.w(TAG, "[call_event] Partial write to AudioTrack, expected: " + buffer.length +
                ", actual: " + writtenSamples);
      }
    } catch (Exception e) {
      Log.e(TAG, "[call_event] Exception while writing to AudioTrack: " + e.getMessage());
    }
  }

  public void setVolume(double volume) {
    if (mAudioTrack != null) {
      // The same gain goes to both channels.
      mAudioTrack.setStereoVolume((float) volume, (float) volume);
    }
  }

  @SuppressLint("NewApi")
  public void close() {
    if (mAudioRecordThread != null) {
      Log.e(TAG, "[call_event] close() called before stop().");
      return;
    }

    if (mAudioRecord == null) {
      return;
    }

    if (mAEC != null) {
      mAEC.release();
      mAEC = null;
    }

    if (mNoiseSuppressor != null) {
      mNoiseSuppressor.release();
      mNoiseSuppressor = null;
    }

    if (mAudioTrack != null) {
      mAudioTrack.release();
      mAudioTrack = null;
    }

    mAudioRecord.release();
    mAudioRecord = null;
  }

  @SuppressLint("NewApi")
  public boolean open() {
    // Unsupported values fall back to mono and 8-bit PCM
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    if (mChannels == 1) {
      channelConfig = AudioFormat.CHANNEL_IN_MONO;
    } else if (mChannels == 2) {
      channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    } else {
      Log.e(TAG, "[call_event] Unsupported number of channels: " + mChannels);
    }
    int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
    if (mBitsPerSample == 8) {
      audioFormat = AudioFormat.ENCODING_PCM_8BIT;
    } else if (mBitsPerSample == 16) {
      audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    } else {
      Log.e(TAG, "[call_event] Unsupported bits per sample: " + mBitsPerSample);
    }
    // On error this returns a negative code, which is only logged. At the max below the buffer
    // capacity then wins: capacity 640 and min -2 give max(640, -4) = 640.
    final int minMicBufferSize = AudioRecord.getMinBufferSize(mSampleRate, channelConfig, audioFormat);
    if (minMicBufferSize == AudioRecord.ERROR || minMicBufferSize == AudioRecord.ERROR_BAD_VALUE) {
      Log.e(TAG, "[call_event] Error getting minimum buffer size: " + minMicBufferSize);
    } else {
      Log.d(TAG, "[call_event] Min buffer size: " + minMicBufferSize + " bytes");
    }
    // Example: capacity 1920 and a minimum of 3840 give max(1920, 7680) = 7680 bytes.
    final int bufferSize = Math.max(mRecordBuffer.capacity(), BUFFER_SIZE_FACTOR * minMicBufferSize);

    // A second open() keeps an existing recorder instead of building a new one.
    if (null == mAudioRecord && bufferSize > 0) {
      try {
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRate, channelConfig, audioFormat, bufferSize);
        // The voice-communication source is tried first; the DEFAULT fallback is not checked for
        // state here.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
          mAudioRecord.release();
          mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, mSampleRate, channelConfig, audioFormat, bufferSize);
        }
      }catch (IllegalArgumentException e) {
        Log.e(TAG, "[call_event] AudioRecord failed", e);
      } catch (Exception e) {
        Log.e(TAG, "[call_event] AudioRecord failed", e);
      }
    }

    if (mChannels == 1) {
      channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    } else if (mChannels == 2) {
      channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    } else {
      Log.e(TAG, "Unsupported number of channels: " + mChannels);
    }

    // Example: 2 channels give 2, 4 channels give 0, so the track size falls back to the recording
    // minimum.
    int outChannelCount = (mChannels < 3 && mChannels > 0) ? mChannels : 0;
    // Falls back to the recording minimum when the channel count is unsupported
    int minSpeakerBufferSize = minMicBufferSize;
    if (outChannelCount > 0) {
      minSpeakerBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelConfig, audioFormat);
    }

    if (minSpeakerBufferSize < 0) {
      Log.e(TAG, "AudioTrack.getMinBufferSize error: " + minSpeakerBufferSize);
    }

    // The track is built only when a positive size was found; a negative code from either size
    // query skips it.
    if(null == mAudioTrack && minSpeakerBufferSize > 0) {
      try {
        // Unlike the recorder, the track uses the minimum size, not a doubled one, and it plays on
        // the voice-call stream.
        mAudioTrack = new AudioTrack(
          AudioManager.STREAM_VOICE_CALL,
          mSampleRate,
          channelConfig,
          audioFormat,
          minSpeakerBufferSize,
          AudioTrack.MODE_STREAM);

        // An uninitialized track is released and dropped, so playOutputBuffer skips writes.
        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
          mAudioTrack.release();
          mAudioTrack = null;
        }

        mAudioTrack.setStereoVolume(AudioTrack.getMaxVolume() , AudioTrack.getMaxVolume());

      } catch (IllegalArgumentException e) {
        Log.e(TAG, "[call_event] AudioTrack failed", e);
      } catch (Exception e) {
        Log.e(TAG, "[call_event] AudioTrack failed", e);
      }
    }

    // Create AEC
    if (mAudioRecord != null && AcousticEchoCanceler.isAvailable()) {
      // The canceler attaches to the recorder's session id. If setEnabled fails, open() returns
      // false with the recorder and track already built, so close() is still needed.
      mAEC = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
      if (mAEC == null) {
        Log.e(TAG, "[call_event] AcousticEchoCanceler.create failed");
      } else {
        // With the flag false, the effect is still created but set to disabled.
        final int aecErr = mAEC.setEnabled(mUsePlatformAEC);
        if (aecErr == AudioEffect.SUCCESS) {
          AudioEffect.Descriptor aecDescriptor = mAEC.getDescriptor();
          Log.d(TAG, "[call_event] AcousticEchoCanceler name: " + aecDescriptor.name + ", implementor: " + aecDescriptor.implementor + ", uuid: " + aecDescriptor.uuid);
        } else {
          Log.e(TAG, "[call_event] AcousticEchoCanceler.setEnabled error: " + aecErr);
          return false;
        }
      }
    }

    if (mAudioRecord != null && NoiseSuppressor.isAvailable()) {
      mNoiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
      if (mNoiseSuppressor == null) {
        Log.e(TAG, "[call_event] NoiseSuppressor.create failed");
      } else {
        final int err = mNoiseSuppressor.setEnabled(mUsePlatformNoiseSuppressor);
        // A noise suppressor failure is only logged, and open() still returns true.
        if (err != AudioEffect.SUCCESS) {
          Log.e(TAG, "[call_event] NoiseSuppressor.setEnabled error: " + err);
        }
      }
    }

    return true;
  }

  public void start() {
    if (mAudioRecord == null) {
      Log.e(TAG, "[call_event] start() called before open().");
      return;
    }
    if (mAudioRecordThread != null) {
      // A repeated start() is ignored while the thread exists.
      return;
    }
    mAudioRecordThread = new AudioRecordThread();
    mAudioRecordThread.start();
  }

  public void stop() {
    if (mAudioRecordThread == null) {
      Log.d(TAG, "start() was never called, || stop() was already called.");
      return;
    }
    // Playback is flushed and stopped before capture is signalled; the field is cleared once the
    // thread has ended.
    if (mAudioTrack != null) {
      // flush discards unplayed data, so stop halts playback at once instead of draining the
      // queued bytes.
      mAudioTrack.flush();
      mAudioTrack.stop();
    }
    mAudioRecordThread.joinRecordThread();
    mAudioRecordThread = null;
  }
}
