package org.qtproject.example.takmessenger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.util.Log;
import android.util.SparseArray;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.live.AudioPlayPCMFrame;
import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.MediaCodecVideoEncoder;

/**
 * Qt host activity; the methods after the QT JNI marker are called from native code by name, so
 * their names and signatures must stay as they are.
 */
public class CustomMainActivity extends QtActivity implements SensorEventListener
{
    private boolean mIsResumeAfterStop                      = false;
    private boolean mIsIncomingCallInProgressAtClient		= false;
    private boolean mOnlyDratweClosedAtClient				= false;

    // Maps a permission bit to its Android permission name
    private static SparseArray<String> mPermissions;

    public static int mPermissionsRequested;
    public static String mPermissionsRequestedString;
    public static int mPermissionsGranted;
    public static boolean mPermissionRequested = false;

    private static MediaPlayer m_holdMusicPlayer;
    private static MediaPlayer m_ringtonePlayer;
    public static CustomMainActivity mInstance = null;
    public static Context context = null;

    private static AudioInputOutput mAudioInputOutput = null;
    private static ToneGenerator mToneGenerator = null;

    private static MediaCodecVideoEncoder mVideoMediaCodecEncoder = null;
    public static HashMap<Integer, MediaCodecVideoEncoder> mVideoMediaCodecEncoderMap = new HashMap<>();
    public static Map<String, AudioPlayPCMFrame> mapAudioTrackObject = new HashMap<>();

    public SmsBroadcastReceiver mSmsBroadcastReceiver;
    private AudioAttributes m_audioAttributes;

    /**
     * Each player command reports the new state back afterwards; adding to the playlist reports
     * only when playback starts.
     */
    public void onSetPlayerAddToPlaylist(String path, boolean play)
    {
        MusicPlayer.getInstance(this).addToPlaylist(path, play);
        if (play)
            onRequestPlayerState();
    }

    public void onSetPlayerClearPlaylist()
    {
        MusicPlayer.getInstance(this).clearPlaylist();
        onRequestPlayerState();
    }

    public void onSetPlayerLoopState(int loopState)
    {
        MusicPlayer.getInstance(this).setLoopState(loopState);
        onRequestPlayerState();
    }

    public void onSetPlayerNext()
    {
        MusicPlayer.getInstance(this).next();
        onRequestPlayerState();
    }

    public void onSetPlayerPause()
    {
        MusicPlayer.getInstance(this).pause();
        onRequestPlayerState();
    }

    public void onSetPlayerPlay()
    {
        MusicPlayer.getInstance(this).play();
        onRequestPlayerState();
    }

    public void onSetPlayerPlayPause()
    {
        MusicPlayer.getInstance(this).playPause();
        onRequestPlayerState();
    }

    public void onSetPlayerPlaybackRate(float rate)
    {
        MusicPlayer.getInstance(this).setPlaybackRate(rate);
        onRequestPlayerState();
    }

    public void onSetPlayerPosition(int position)
    {
        MusicPlayer.getInstance(this).setPosition(position);
        onRequestPlayerState();
    }

    public void onSetPlayerPrevious()
    {
        MusicPlayer.getInstance(this).previous();
        onRequestPlayerState();
    }

    public void onSetPlayerShuffleState(boolean shuffle)
    {
        MusicPlayer.getInstance(this).setShuffleState(shuffle);
        onRequestPlayerState();
    }

    public void onSetPlayerStop()
    {
        MusicPlayer.getInstance(this).stop();
        onRequestPlayerState();
    }

    @Override
    public void onStart()
	{
        super.onStart();
		Log.d("takmessenger", "onStart");
        mInstance = this;

        // TelecomManager.isInCall needs READ_PHONE_STATE; without that permission the hold check
        // is skipped.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            TelecomManager tm = (TelecomManager)getSystemService(TELECOM_SERVICE);
            if (tm.isInCall())
                CustomMainActivity.callHold(true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
		Log.d("takmessenger", "onStop");
        mInstance = null;

        voipServiceRegister();
        // Client unregistration is skipped while either client flag is set; the service is
        // registered in every case.
        if (!mIsIncomingCallInProgressAtClient && !mOnlyDratweClosedAtClient)
            voipClientUnregister();
        mIsResumeAfterStop = true;
    }

	// === QT JNI - BEGIN ===

    public int m_mode = 0;
    /**
     * Flips the mode between 0 and 1, stores it under "AppState", and passes it as TYPE_MODE. The
     * flags bring the existing instance to the front instead of stacking a new one.
     */
    public void restart()
    {
        // mInstance is set only between onStart and onStop, so this must run while the activity is
        // started.
        Intent i = new Intent(mInstance, CustomMainActivity.class);
        i.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        );

        SharedPreferences pref = getSharedPreferences("AppState", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        if (m_mode == 1)
        {
            editor.putInt("mode", 0);
            i.putExtra("TYPE_MODE", 0);
        }
        else
        {
            editor.putInt("mode", 1);
            i.putExtra("TYPE_MODE", 1);
        }
        editor.apply();

        mInstance.startActivity(i);
    }

	public void openWebBrowser(String url)
	{
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
	}
	public void openFileDirectory(String path)
	{
		startNativeActivity("SHOW_FILE", "EXTRA_FILE_PATH", path);
	}
	public void playVideo(String path)
	{
		startNativeActivity("PLAY_VIDEO", "EXTRA_FILE_PATH", path);
	}
	public void playAudio(String path)
	{
		startNativeActivity("PLAY_AUDIO", "EXTRA_FILE_PATH", path);
	}
    public void pickFile()
	{
        Log.d("takmessenger", "pickFile()");
		startNativeActivity("PICK_FILE", "", "");
	}
    public void pickAudio()
    {
        startNativeActivity("PICK_AUDIO", "", "");
    }
    public void pickImage()
	{
		startNativeActivity("PICK_IMAGE", "", "");
	}
	public void pickVideo()
	{
		startNativeActivity("PICK_VIDEO", "", "");
	}
    public void selectRingtone()
    {
        startNativeActivity("PICK_RINGTONE", "", "");
    }

    public void playTone(int tone, int durationMS)
    {
        Log.d("takmessenger", "playTone " + tone);
        if (mToneGenerator == null)
        {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int volume;
            // The dial tone always plays at full volume; other tones follow the voice-call stream,
            // scaled to 0..100 (current 3 of max 5 gives 60).
            if (tone != ToneGenerator.TONE_SUP_DIAL)
                volume = (currentVolume * 100) / maxVolume;
            else
                volume = 100;
            // The generator is created once and reused, so its volume is fixed by the first tone
            // played after creation.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        }
        else
            mToneGenerator.stopTone();

        if (mToneGenerator != null)
            mToneGenerator.startTone(tone, durationMS);
    }

    public static String m_OldAudio = "";
    /**
     * Frames arrive tagged with a stream ID; m_OldAudio holds the stream currently playing.
     */
    public void playAudioFrame(byte[] PCMFrame, int offset, int length, byte[] audioID)
    {
        // Keys are built with the default charset, so callers must encode IDs the same way as when
        // the track was added.
        String sAudioID = new String(audioID);
        if (m_OldAudio == "") m_OldAudio = sAudioID;

        // On a change of ID, the old track is stopped and the new one started before this frame is
        // fed. Both IDs are expected to be keys in mapAudioTrackObject.
        if (!m_OldAudio.equals(sAudioID))
        {
            mapAudioTrackObject.get(m_OldAudio).PCMFrameStop();
            mapAudioTrackObject.get(sAudioID).playAT();
            m_OldAudio = sAudioID;
        }

        // A frame whose ID has no track is dropped.
        if (mapAudioTrackObject.size() > 0 && mapAudioTrackObject.get(sAudioID) != null)
            mapAudioTrackObject.get(sAudioID).PCMFramePlay(PCMFrame, offset, length);
    }

    public void playAudio(byte[] filenameBA)
    {
        String filename = new String(filenameBA);
		Log.d("takmessenger", "Audio Played.");
        mapAudioTrackObject.get(filename).playAT();
    }

    public void pauseAudio(byte[] filenameBA)
    {
        String filename = new String(filenameBA);
		Log.d("takmessenger", "Audio Pause.");
        mapAudioTrackObject.get(filename).pauseAT();
    }

    public void playOutputBuffer(byte[] buffer)
    {
        if (mAudioInputOutput != null)
            mAudioInputOutput.playOutputBuffer(buffer);
    }

    public void playRingtone(String path)
    {
        try
		{
			// Vibration starts before player setup, so it still happens if playback fails.
			vibratePhone();
			m_ringtonePlayer = new MediaPlayer();
			// Loops until stopped elsewhere; any failure is swallowed and simply leaves no sound.
			m_ringtonePlayer.setLooping(true);
			m_ringtonePlayer.setAudioAttributes(m_audioAttributes);
			m_ringtonePlayer.setDataSource(context, Uri.parse(path));
			m_ringtonePlayer.prepare();
			m_ringtonePlayer.start();
		}
        catch (Exception e)
		{
		}
    }
    public void playHoldMusic()
    {
        try
		{
			AssetFileDescriptor afd = getAssets().openFd("hold.mp3");

			m_holdMusicPlayer = new MediaPlayer();
			m_holdMusicPlayer.setLooping(true);
			m_holdMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// MediaPlayer keeps its own reference to the descriptor, so it can be closed once
			// setDataSource returns.
			afd.close();

			m_holdMusicPlayer.prepare();
			m_holdMusicPlayer.start();
		}
        catch (Exception e)
		{
		}
    }
	public boolean permissionGrantedContacts()
	{
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
        	== PackageManager.PERMISSION_GRANTED;
	}

    public void permissionRequest(int permission, String title, String rationaleMessage, String yesString, String noString)
    {
        mPermissionRequested = true;
        mPermissionsRequestedString = "";
        mPermissionsRequested = permission;
        mPermissionsGranted = 0;
        // Zero means nothing is requested; 0 is reported at once and no system dialog appears.
        if (permission == 0)
        {
            permissionGrantState(0);
            mPermissionRequested = false;
            return;
        }

        // Only the listed single-bit values select a permission name; combined masks go through
        // permissionRequestBulk.
        switch (permission)
        {
            case 1:
                mPermissionsRequestedString = Manifest.permission.CAMERA;
                break;
            case 2:
                mPermissionsRequestedString = Manifest.permission.RECORD_AUDIO;
                break;
            case 4:
                mPermissionsRequestedString = Manifest.permission.WRITE_CONTACTS;
                break;
            case 8:
                mPermissionsRequestedString = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 16:
                mPermissionsRequestedString = Manifest.permission.READ_PHONE_STATE;
                break;
            case 32:
                mPermissionsRequestedString = Manifest.permission.RECEIVE_SMS;
                break;
            case 64:
                mPermissionsRequestedString = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case 256:
                mPermissionsRequestedString = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            case 512:
                mPermissionsRequestedString = Manifest.permission.READ_CONTACTS;
                break;
            case 1024:
                mPermissionsRequestedString = Manifest.permission.CALL_PHONE;
                break;
            case 2048:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_AUDIO;
                break;
            case 4096:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_VIDEO;
                break;
            case 8192:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_IMAGES;
                break;
            case 16384:
                mPermissionsRequestedString = Manifest.permission.POST_NOTIFICATIONS;
                break;
            case 32768:
                mPermissionsRequestedString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case 65536:
                mPermissionsRequestedString = Manifest.permission.BLUETOOTH_CONNECT;
                break;
            default:
                break;
        }

        if (ContextCompat.checkSelfPermission(this, mPermissionsRequestedString) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("takmessenger", "permissionRequest: GRANED " + mPermissionsRequestedString);
            mPermissionsGranted = mPermissionsRequested;
            permissionGrantState(mPermissionsGranted);
        }
        else
        {
            Log.d("takmessenger", "permissionRequest: GRANTING " + mPermissionsRequestedString);
            // The request code is the permission bit, so the result handler can tell which
            // permission was answered.
            ActivityCompat.requestPermissions(this, new String[]{mPermissionsRequestedString}, permission);
        }
        mPermissionRequested = false;
    }

    public void permissionRequestBulk(int permissions, String title, String rationaleMessage, String yesString, String noString)
    {
        mPermissionRequested = true;
        mPermissionsGranted = 0;
        if (permissions == 0)
        {
            permissionGrantState(0);
            return;
        }

        // Collect every requested permission bit that is not granted yet
        ArrayList<String> list = new ArrayList<>();
        // Visits each single bit from 1 to 65536 (17 passes); each one is visited once, so "+="
        // below works as a bitwise OR. For permissions = 18, only bits 2 and 16 are checked; if
        // only bit 2 is already held, mPermissionsGranted becomes 2 and one name is requested.
        for (int bit = 1; bit < 65537; bit *= 2)
        {
            if ((permissions & bit) > 0)
            {
                if (ContextCompat.checkSelfPermission(this, mPermissions.get(bit)) == PackageManager.PERMISSION_GRANTED)
                    mPermissionsGranted += bit;
                else
                    list.add(mPermissions.get(bit));
            }
        }

        if (list.size() != 0)
        {
            boolean showRationale = false;
            for (int j = 0; j < list.size(); j++)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, list.get(j)))
                    showRationale = true;
            }
            if (!showRationale)
            {
                // Request code 65537 is odd and above 1, so it never equals a single bit. That
                // keeps bulk results apart from permissionRequest, which uses the bit itself as
                // its request code.
                ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 65537);
                mPermissionRequested = false;
                return;
            }
            // If any missing permission needs a rationale, the dialog's answer decides whether to
            // request at all.
            if (showPermissionSettingsRequest(title, rationaleMessage, yesString, noString))
            {
                ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 65537);
                mPermissionRequested = false;
                return;
            }
            // A declined rationale reports 0, even for bits that were already held.
            mPermissionsGranted = 0;
            permissionGrantState(0);
        }
        else
        {
            // Everything requested is already held, so the result is reported at once without
            // asking.
            permissionGrantState(mPermissionsGranted);
        }
        mPermissionRequested = false;
    }

    public void refreshAndroidGallery(String selectedFilePath, String filename, int mediaType, boolean downloaded)
    {
        // From Android Q, files not marked as downloaded are copied into MediaStore. The scan
        // below runs in every case, on every version.
        if (!downloaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (mediaType == 6) // Video
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                values.put(MediaStore.Video.Media.TITLE, filename);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());
                // IS_PENDING 1 hides the new entry from other apps until it is cleared after the
                // copy.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try
                {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    FileInputStream fileInputStream = new FileInputStream(selectedFilePath);
                    byte[] buffer = new byte[8192];
                    int len;
                    // read returns -1 at end of file, which ends the loop.
                    while ((len = fileInputStream.read(buffer)) > 0)
                    {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                    fileInputStream.close();
                    pfd.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // The pending flag is cleared even if the copy failed, so a partial entry can
                // become visible.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            }
            else if (mediaType == 7) // Audio
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_MUSIC);
                values.put(MediaStore.Audio.Media.TITLE, filename);
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.Media.DATE_MODIFIED, System.currentTimeMillis());
                values.put(MediaStore.Audio.Media.IS_PENDING, 1);

                Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try
                {
                    ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                    FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                    FileInputStream fileInputStream = new FileInputStream(selectedFilePath);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0)
                    {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.close();
                    fileInputStream.close();
                    pfd.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                values.clear();
                values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            }
            else
            {
                // Save the image
                Bitmap bitmap;
                // Any mediaType other than 6 or 7 is treated as an image, decoded and re-encoded
                // as JPEG at quality 95.
                bitmap = BitmapFactory.decodeFile(selectedFilePath);

                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                Uri imageUri = null;
                ContentResolver resolver = context.getContentResolver();
                try
                {
                    imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    if (imageUri == null)
                        throw new IOException("Failed to create new MediaStore record.");

                    try (OutputStream fos = resolver.openOutputStream(imageUri))
                    {
                        if (fos == null)
                            throw new IOException("Failed to open output stream.");

                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos))
                            throw new IOException("Failed to save bitmap.");
                    }
                }
                catch (IOException e)
                {
                    // Removes the half-created MediaStore row so no empty image entry is left
                    // behind.
                    if (imageUri != null)
                        resolver.delete(imageUri, null, null);
                }
            }
        }

        MediaScannerConnection.scanFile(context, new String[]{selectedFilePath}, null,
        new MediaScannerConnection.OnScanCompletedListener()
        {
            @Override
            public void onScanCompleted(String path, Uri uri)
            {
            }
        });
    }

    public void registerSmsBroadcastReceiver()
    {
        // SMS user consent depends on Google Play services; without them nothing is registered.
        if (!isGooglePlayServicesAvailable())
            return;

        startSmsUserConsent();
        mSmsBroadcastReceiver = new SmsBroadcastReceiver();
        mSmsBroadcastReceiver.mSmsBroadcastReceiverListener = new SmsBroadcastReceiver.SmsBroadcastReceiverListener()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                // Request code 5421 identifies the SMS user consent result
                CustomMainActivity.this.startActivityForResult(intent, 5421);
            }

            @Override
            public void onFailure()
            {
            }
        };

        IntentFilter filter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // Only broadcasts from senders holding this permission reach the receiver.
        String senderPermission = "com.google.android.gms.auth.api.phone.permission.SEND";
        // The receiver-flags overload exists from TIRAMISU. The receiver is exported because Play
        // services delivers SMS_RETRIEVED from another process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mSmsBroadcastReceiver, filter, senderPermission, null, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mSmsBroadcastReceiver, filter, senderPermission, null);
    }

    public void releaseVideoMediaEncoder()
    {
        if (mVideoMediaCodecEncoder != null)
            mVideoMediaCodecEncoder.release();
    }

    public void releaseVideoMediaEncoder(int index)
    {
        MediaCodecVideoEncoder encoder = mVideoMediaCodecEncoderMap.get(index);
        if (encoder != null)
        {
            encoder.release();
            // Removing the entry after release means a second call with the same index does
            // nothing.
            mVideoMediaCodecEncoderMap.remove(index);
        }
    }

    public void removeAllNotifications()
    {
    }

    public void removeAllNotificationsId()
    {
    }

    public void removeNotification(int id)
    {
    }

    public void removeNotificationsFor(int type, int id)
    {
    }

    public void resetVoipService()
    {
        voipServiceRegister();
        voipClientUnregister();
    }
}
