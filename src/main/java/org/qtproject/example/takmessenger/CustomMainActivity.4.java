package org.qtproject.example.takmessenger;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import androidx.core.content.ContextCompat;

import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.MediaCodecVideoDecoder;
import org.elletor.voip.MediaCodecVideoEncoder;

/**
 * Codec, audio and sensor state lives in static fields, so every instance of this activity shares
 * it. Implementing SensorEventListener lets the activity itself be registered for proximity
 * events.
 */
public class CustomMainActivity extends org.qtproject.qt5.android.bindings.QtActivity implements SensorEventListener {
    public static Window mWindow;
    public static CustomMainActivity mInstance = null;
    public static Context context = null;

    /**
     * Video encoders keyed by caller-chosen id. Each id has a matching key-frame flag in
     * mIsKeyFrameMap.
     */
    public static HashMap<Integer, org.elletor.voip.MediaCodecVideoEncoder> mVideoMediaCodecEncoderMap = new HashMap<Integer, org.elletor.voip.MediaCodecVideoEncoder>();
    public static HashMap<Integer, Boolean> mIsKeyFrameMap = new HashMap<Integer, Boolean>();

    public static HashMap<Integer, org.elletor.voip.MediaCodecVideoDecoder> mVideoMediaCodecDecoderMap = new HashMap<Integer, org.elletor.voip.MediaCodecVideoDecoder>();

    /**
     * These maps are keyed by the String built from a byte[] key with the platform default
     * charset. Lookups must convert their keys the same way.
     */
    public static Map<String, org.elletor.live.MediaCodecAudioDecoderNavaTV> mapAudioObjectDecode = new HashMap<String, org.elletor.live.MediaCodecAudioDecoderNavaTV>();
    public static Map<String, org.elletor.live.MediaCodecVideoDecoderNavaTV> mapVideoObjectDecode = new HashMap<String, org.elletor.live.MediaCodecVideoDecoderNavaTV>();

    private static org.elletor.voip.MediaCodecVideoEncoder mVideoMediaCodecEncoder = null;
    private static org.elletor.voip.MediaCodecVideoDecoder mVideoMediaCodecDecoder = null;

    private static boolean mIsKeyFrame = false;

    private static org.elletor.voip.MediaCodecAudioEncoder mAudioMediaCodecEncoder = null;

    private static AudioInputOutput mAudioInputOutput = null;

    private static PowerManager.WakeLock mProximityWakeLock = null;
    private static SensorManager mSensorManager = null;

    private static Sensor mProximitySensor = null;

    private static boolean mMusicMode = false;

    /**
     * Only the first call creates the audio path. Later calls with other parameters are ignored
     * while the instance exists.
     */
    public void createAudioInputOutput(int sampleRate, int channels, int bitsPerSample, int bytesPerBuffer, boolean usePlatformAEC, boolean usePlatformNoiseSuppressor, boolean isLiveStreaming) {
        Log.d( "takmessenger", "[call_event] sampleRate: " + String.valueOf(sampleRate) + ",channels: " + String.valueOf(channels) + ",bitsPerSample: " + String.valueOf(bitsPerSample) + ",bytesPerBuffer: " + String.valueOf(bytesPerBuffer) + ",usePlatformAEC: " + String.valueOf(usePlatformAEC) + ",usePlatformNoiseSuppressor: " + String.valueOf(usePlatformNoiseSuppressor) + ",isLiveStreaming: " + String.valueOf(isLiveStreaming));
        if(mAudioInputOutput == null) {
            mAudioInputOutput = AudioInputOutput.createAudioInputOutput(sampleRate, channels, bitsPerSample, bytesPerBuffer, usePlatformAEC, usePlatformNoiseSuppressor, isLiveStreaming);
        }
    }

    /**
     * Each call replaces the single static audio encoder.
     */
    public void createAudioMediaEncoder(int sampleRate, int channels, int bitsPerSample) {
        mAudioMediaCodecEncoder = org.elletor.voip.MediaCodecAudioEncoder.createMediaCodecAudioEncoder(sampleRate, channels, bitsPerSample);
    }

    /**
     * A null avatarUrl throws on isEmpty(). An empty one falls back to the app icon resource.
     */
    public void createShortcutIcon(String notificationSender, String avatarUrl, int shortcutType, int shortcutTypeId) {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        Intent shortcutIntent = null;
        shortcutIntent = new Intent(getApplicationContext(), CustomMainActivity.class);

        // The shortcut is launched from outside the app, so the intent needs NEW_TASK to start a
        // task.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The shortcut's launch intent carries the type and id as extras.
        shortcutIntent.putExtra("SHORTCUT-TYPE", shortcutType);
        shortcutIntent.putExtra("SHORTCUT-TYPE-ID", shortcutTypeId);

        Intent addIntent = new Intent();
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, notificationSender);
        addIntent.putExtra("duplicate", false);  // Set to true if you want duplicate shortcuts
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        if(avatarUrl.isEmpty()) {
            Intent.ShortcutIconResource rsc = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.icon);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, rsc);
        }
        else {
            Bitmap bitmapAvatar = getAvatar(avatarUrl);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmapAvatar);
        }

        getApplicationContext().sendBroadcast(addIntent);

        // The flag is stored once the broadcast is sent, whether or not a launcher acted on it.
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("PREF_KEY_SHORTCUT_ADDED", true);
        e.commit();
    }

    /**
     * The encoder and decoder are built with the same width and height.
     */
    public void createVideoMediaCodec(int width, int height, int videoBitrate, int videoFps) {
        createVideoMediaEncoder(width, height, videoBitrate, videoFps);
        createVideoMediaDecoder(width, height);
    }

    public void createVideoMediaDecoder(int width, int height) {
        mVideoMediaCodecDecoder = org.elletor.voip.MediaCodecVideoDecoder.createMediaCodecVideoDecoder(width, height);
    }

    /**
     * An existing decoder under the same id is replaced in the map.
     */
    public void createVideoMediaDecoder(int width, int height, int id) {
        mVideoMediaCodecDecoderMap.put(id, MediaCodecVideoDecoder.createMediaCodecVideoDecoder(width, height));
    }

    /**
     * The audio decoder, video decoder and audio track are all set up under the same key, in this
     * order.
     */
    public void createVideoMediaDecoder(int audioSampleRate,int audioChannels,int audioBitsPerSample,int videoWidth, int videoHeight, int videoBitrate, int videoFps, byte[] key) {
        initAudioObject(audioSampleRate,audioChannels,audioBitsPerSample,key);
        initVideoObject(videoWidth,videoHeight,key);
        initAudioTrackObject(audioSampleRate,audioBitsPerSample,key);

        Log.d( "takmessenger", "############# JAVA  "+audioSampleRate+"    "+audioChannels+"    "+audioBitsPerSample+"    "+videoWidth+"    "+videoHeight+"    "+videoBitrate+"    "+videoFps+"  -----  "+new String(key));
    }

    public void createVideoMediaEncoder(int width, int height, int videoBitrate, int videoFps) {
        mVideoMediaCodecEncoder = org.elletor.voip.MediaCodecVideoEncoder.createMediaCodecVideoEncoder(width, height, videoBitrate, videoFps);
    }

    public void createVideoMediaEncoder(int width, int height, int videoBitrate, int videoFps, int id) {
        mVideoMediaCodecEncoderMap.put(id, MediaCodecVideoEncoder.createMediaCodecVideoEncoder(width, height, videoBitrate, videoFps));
        // A new encoder starts with its key-frame flag false until it produces output.
        mIsKeyFrameMap.put(id, false);
    }

    /**
     * If no input slot is free, this frame is dropped. The output poll uses a zero timeout, so
     * null means nothing is ready yet. A returned frame may come from an earlier input.
     */
    public byte[] decodeBuffer(byte[] buffer, int pts) {
        byte[] arrOutput = null;
        if(mVideoMediaCodecDecoder != null) {
            ByteBuffer[] inputBuffers = mVideoMediaCodecDecoder.getInputBuffers();
            int inputBufferIndex = mVideoMediaCodecDecoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                // clear() below is called through Buffer, so it binds to Buffer.clear() and not
                // the covariant ByteBuffer override that only newer Java runtimes have.
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                // Throws BufferOverflowException if the frame is larger than the codec's input
                // slot.
                inputBuffer.put(buffer);
                mVideoMediaCodecDecoder.queueInputBuffer(inputBufferIndex, buffer.length, pts);
            }

            // Unlike the keyed variants, output is drained even when no input was queued.
            org.elletor.voip.MediaCodecVideoDecoder.DecodedOutputBuffer outputBuffer = mVideoMediaCodecDecoder.dequeueOutputBuffer(0);
            if(outputBuffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                // The bytes are copied out before release, because the codec reuses the buffer
                // once it is released.
                outputBuffer.buffer.get(arrOutput);
                // Mark output buffer as not in use
                mVideoMediaCodecDecoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    /**
     * An unknown id yields null without touching any codec.
     */
    public byte[] decodeBuffer(byte[] buffer, int pts, int decoderObject){
        byte[] arrOutput = null;

        MediaCodecVideoDecoder videoDecoder = mVideoMediaCodecDecoderMap.get(decoderObject);
        if(videoDecoder != null){
            ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
            int inputBufferIndex = videoDecoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                videoDecoder.queueInputBuffer(inputBufferIndex, buffer.length, pts);
            }
            MediaCodecVideoDecoder.DecodedOutputBuffer outputBuffer = videoDecoder.dequeueOutputBuffer(0);
            if(outputBuffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                outputBuffer.buffer.get(arrOutput);

                // Mark output buffer as not in use
                videoDecoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    /**
     * The presentation time is always 0 here. Use the overload taking pts when timing matters.
     */
    public byte[] decodeBuffer(byte[] buffer, byte[] objectKey){
        byte[] arrOutput = null;

        String objectIDKey = new String(objectKey);

        if(mapVideoObjectDecode.size() > 0) {

            if( mapVideoObjectDecode.get(objectIDKey) != null ){

                org.elletor.live.MediaCodecVideoDecoderNavaTV videoDecoder = mapVideoObjectDecode.get(objectIDKey);
                if (videoDecoder != null) {
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inputBufferIndex = videoDecoder.dequeueInputBuffer();
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(buffer);
                        videoDecoder.queueInputBuffer(inputBufferIndex, buffer.length, 0);

                        // Output is polled only after input was queued. With no free input slot,
                        // pending output stays in the codec until a later call.
                        org.elletor.live.MediaCodecVideoDecoderNavaTV.DecodedOutputBuffer outputBuffer = videoDecoder.dequeueOutputBuffer(0);
                        if (outputBuffer != null) {

                            arrOutput = new byte[outputBuffer.buffer.remaining()];
                            outputBuffer.buffer.get(arrOutput);

                            videoDecoder.releaseOutputBuffer(outputBuffer.index);
                        }
                    }
                }

            }

        }

        return arrOutput;
    }

    /**
     * Same as the two-argument form, but the caller's pts is passed to the codec.
     */
    public byte[] decodeBuffer(byte[] buffer, byte[] objectKey, int pts){
        byte[] arrOutput = null;

        String objectIDKey = new String(objectKey);

        if(mapVideoObjectDecode.size() > 0) {

            if( mapVideoObjectDecode.get(objectIDKey) != null ){

                org.elletor.live.MediaCodecVideoDecoderNavaTV videoDecoder = mapVideoObjectDecode.get(objectIDKey);
                if (videoDecoder != null) {
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inputBufferIndex = videoDecoder.dequeueInputBuffer();
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(buffer);
                        videoDecoder.queueInputBuffer(inputBufferIndex, buffer.length, pts);

                        org.elletor.live.MediaCodecVideoDecoderNavaTV.DecodedOutputBuffer outputBuffer = videoDecoder.dequeueOutputBuffer(0);
                        if (outputBuffer != null) {

                            arrOutput = new byte[outputBuffer.buffer.remaining()];
                            outputBuffer.buffer.get(arrOutput);

                            videoDecoder.releaseOutputBuffer(outputBuffer.index);
                        }
                    }
                }
            }
        }

        return arrOutput;
    }

    /**
     * The first 7 bytes of every packet are dropped before decoding. For example, a 100-byte
     * packet queues 93 bytes. A 7-byte packet queues an empty buffer, and a shorter one makes
     * copyOfRange throw IllegalArgumentException.
     */
    public byte[] decodeBufferAudio(byte[] buffer, byte[] objectKey){
        byte[] arrOutput = null;

        String objectIDKey = new String(objectKey);

        if(mapAudioObjectDecode.size() > 0) {

            if( mapAudioObjectDecode.get(objectIDKey) != null ) {

                org.elletor.live.MediaCodecAudioDecoderNavaTV audioDecoder = mapAudioObjectDecode.get(objectIDKey);
                if (audioDecoder != null) {
                    ByteBuffer[] inputBuffers = audioDecoder.getInputBuffers();
                    int inputBufferIndex = audioDecoder.dequeueInputBuffer();

                    // Remove first 7 bytes for header
                    byte[] newByteArray = Arrays.copyOfRange(buffer, 7, buffer.length);

                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(newByteArray);

                        audioDecoder.queueInputBuffer(inputBufferIndex, newByteArray.length, 0);

                        org.elletor.live.MediaCodecAudioDecoderNavaTV.DecodedOutputBuffer outputBuffer = audioDecoder.dequeueOutputBuffer();
                        if (outputBuffer != null) {
                            arrOutput = new byte[outputBuffer.buffer.remaining()];
                            outputBuffer.buffer.get(arrOutput);

                            audioDecoder.releaseOutputBuffer(outputBuffer.index);
                        }
                    }
                }
            }

        }

        return arrOutput;
    }

    /**
     * Window flags must be changed on the UI thread. Passing FLAG_SECURE as both value and mask
     * changes only that bit.
     */
    public void disableScreenShot() {
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mWindow != null) {
                    mWindow.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    public void disableSensor() {
        // The wake lock is released only if held, because releasing an unheld lock throws.
        if(mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
        mSensorManager.unregisterListener((SensorEventListener)mInstance);
        updateSpeakerphoneState();
    }

    /**
     * Only the first contact matching the number is edited.
     */
    public int editContact(String number) {
        long contactId = 0;
        // look up the contact by phone number
        Uri phonesUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursorFilter = getContentResolver().query(phonesUri,
                new String[] { BaseColumns._ID }, null, null, null);

        if (cursorFilter != null) {
            try {
                if (cursorFilter.moveToFirst()) {
                    contactId = Long.valueOf(cursorFilter.getString(cursorFilter.getColumnIndex(BaseColumns._ID)));
                }
            } finally {
                cursorFilter.close();
            }
        }

        if (contactId != 0) {
            Intent mIntent = new Intent(Intent.ACTION_EDIT);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            mIntent.setData(contactUri);
            // Asks the contacts editor to close after saving, so the user comes back to this app.
            mIntent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(mIntent);
        }

        // returns the contact id, or 0 if no contact was found
        return (int)contactId;
    }

    /**
     * Outside music mode, the speakerphone state is left for sensor events to update.
     */
    public void enableSensor() {
        mSensorManager.registerListener((SensorEventListener)mInstance, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if(mMusicMode) {
            updateSpeakerphoneState();
        }
    }

    /**
     * mIsKeyFrame records whether the last returned output was a key frame. It keeps its old value
     * when no output comes back.
     */
    public byte[] encodeBuffer(boolean requestNewKeyFrame,byte[] buffer) {
        byte[] arrOutput = null;
        if(mVideoMediaCodecEncoder != null) {
            ByteBuffer[] inputBuffers = mVideoMediaCodecEncoder.getInputBuffers();
            int inputBufferIndex = mVideoMediaCodecEncoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                mVideoMediaCodecEncoder.encodeBuffer(requestNewKeyFrame, inputBufferIndex, buffer.length, 0);
            }
            org.elletor.voip.MediaCodecVideoEncoder.OutputBufferInfo outputBuffer = mVideoMediaCodecEncoder.dequeueOutputBuffer();
            // A null output buffer is skipped here. The keyed variant does not make this check.
            if(outputBuffer != null && outputBuffer.buffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                outputBuffer.buffer.get(arrOutput);
                mIsKeyFrame = outputBuffer.isKeyFrame;
                // Mark output buffer as not in use
                mVideoMediaCodecEncoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    /**
     * Unknown encoder ids return null. The key-frame flag is tracked per id.
     */
    public byte[] encodeBuffer(boolean requestNewKeyFrame, byte[] buffer, int encoderObject) {
        byte[] arrOutput = null;

        MediaCodecVideoEncoder videoEncoder = mVideoMediaCodecEncoderMap.get(encoderObject);
        if(videoEncoder != null) {
            ByteBuffer[] inputBuffers = videoEncoder.getInputBuffers();

            int inputBufferIndex = videoEncoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                videoEncoder.encodeBuffer(requestNewKeyFrame, inputBufferIndex, buffer.length, 0);
            }

            MediaCodecVideoEncoder.OutputBufferInfo outputBuffer = videoEncoder.dequeueOutputBuffer();

            if(outputBuffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                outputBuffer.buffer.get(arrOutput);

                mIsKeyFrameMap.put(encoderObject, outputBuffer.isKeyFrame);

                // Mark output buffer as not in use
                videoEncoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    /**
     * Audio PCM goes in with a presentation time of 0. Output is polled without waiting, so null
     * means nothing is ready yet.
     */
    public byte[] encodeBufferAudio(byte[] buffer) {
        byte[] arrOutput = null;
        if(mAudioMediaCodecEncoder != null) {
            ByteBuffer[] inputBuffers = mAudioMediaCodecEncoder.getInputBuffers();
            int inputBufferIndex = mAudioMediaCodecEncoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                mAudioMediaCodecEncoder.queueInputBuffer(inputBufferIndex, buffer.length, 0);
            }

            org.elletor.voip.MediaCodecAudioEncoder.OutputBufferInfo outputBuffer = mAudioMediaCodecEncoder.dequeueOutputBuffer();
            if(outputBuffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                outputBuffer.buffer.get(arrOutput);
                mAudioMediaCodecEncoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    /**
     * Closes this activity and those below it in the task that share its affinity.
     */
    public void exitAppProcess() {
        finishAffinity();
    }

    /**
     * Returns an empty list without READ_CONTACTS. Rows are phone entries, newest-updated contact
     * first, so a contact with several numbers appears once per number. On an exception, the rows
     * read so far are still returned.
     */
    public ArrayList<Contact> fetchPhoneBook() {
        ArrayList<Contact> contacts = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                cursor= context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP},
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1",
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC");

                // On a fresh cursor, moveToNext() moves to the first row. A null cursor is treated
                // as having no rows.
                if ((cursor != null ? cursor.moveToNext() : false)) {
                    do {
                        // The timestamp is read only for this log line. Contact keeps just name
                        // and number.
                        Log.d("CONTACT_INFO_ANDROID: ", ""+cursor.getString(0) + ", " + cursor.getString(1) + ", " + cursor.getLong(2));
                        contacts.add(new Contact(cursor.getString(0), cursor.getString(1)));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                logException(e);
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return contacts;
    }

    public void forceToFinish() {
        mInstance.finish();
    }

    /**
     * Resulting order is primary external storage, /storage/emulated/0, removable roots, then the
     * fixed legacy paths. The same path can appear more than once when these coincide.
     */
    public String[] getAllStorageDirectories() {
        ArrayList<String> list = new ArrayList<>();
        File[] arrDirs = getExternalFilesDirs(null);
        for(File f : arrDirs) {
            String currPath = f.getPath();
            // Cuts the app-specific suffix. For example, "/storage/sdcard2/Android/data/…/files"
            // becomes "/storage/sdcard2".
            String currRoot = currPath.split("/Android")[0];
            if(Environment.isExternalStorageRemovable(f) && isValidDirectory(currRoot)) {
                list.add(currRoot);
            }
        }

        if(isValidDirectory("/storage/extSdCard")) {
            list.add("/storage/extSdCard");
        }

        if(isValidDirectory("/storage/sdcard1")) {
            list.add("/storage/sdcard1");
        }

        // Inserted at the front, then pushed to second place by the primary storage path below.
        if(isValidDirectory("/storage/emulated/0")) {
            list.add(0, "/storage/emulated/0");
        }

        // Concatenating with "" turns the File into its path string.
        String extStorage = Environment.getExternalStorageDirectory() + "";
        if(isValidDirectory(extStorage)) {
            list.add(0, extStorage);
        }

        String[] arr = new String[list.size()];
        for(int i = 0; i < list.size(); i ++) {
            arr[i] = list.get(i);
        }

        return arr;
    }

    public String getAndroidID() {
        return Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * An inner, non-static class, so every Contact holds a reference to the activity that created
     * it.
     */
    public class Contact {
        private String name, number;

        // Constructor
        public Contact(String name,String number) {
            this.name = name;
            this.number = number;
        }

        public String getName(){return name;}

        public String getNumber() {return number;}
    }


}
