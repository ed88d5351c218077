package org.qtproject.example.takmessenger;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.service.IncomingCallService;
import org.elletor.voip.BluetoothManager;
import org.elletor.voip.MediaCodecAudioEncoder;
import org.elletor.voip.MediaCodecVideoDecoder;
import org.elletor.voip.MediaCodecVideoEncoder;

public class CustomMainActivity extends QtActivity implements SensorEventListener {

    private static SparseArray<String> mPermissions;
    public static int mPermissionsGranted;

    public static CustomMainActivity mInstance = null;
    public static boolean mLoadFinished = false;
    public static boolean mOnBackPressed = false;
    public static boolean mStartedFromFireBase = false;
    private static boolean mMusicMode = false;

    private MusicIntentReceiver mMusicIntentReceiver;

    private static int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static boolean mAppIsRunningInBackGround = true;
    public static boolean mPermissionRequested = false;

    private boolean callInvite = false;

    private static ConnectivityManager mConnectivityManager = null;
    private static AlarmReceiver mAlarmReceiver = null;
    private static BroadcastReceiver mIdleReceiver = null;
    public static boolean mNativeActive = false;
    public static Context context = null;
    private static PowerManager.WakeLock mProximityWakeLock = null;
    private static float mObjectDistance = -1;
    private static MediaCodecVideoEncoder mVideoMediaCodecEncoder = null;
    private static MediaCodecVideoDecoder mVideoMediaCodecDecoder = null;
    private static boolean mIsKeyFrame = false;
    public static HashMap<Integer, MediaCodecVideoEncoder> mVideoMediaCodecEncoderMap = new HashMap<>();
    public static HashMap<Integer, Boolean> mIsKeyFrameMap = new HashMap<>();
    public static HashMap<Integer, MediaCodecVideoDecoder> mVideoMediaCodecDecoderMap = new HashMap<>();

    private static boolean mIsScreenOff = false;
    private boolean isJustCreated = false;
    private boolean mSinglePermissionRequsted = false;
    private boolean mIsResumeAfterStop = false;
    private boolean mIsIncomingCallInProgressAtClient = false;
    public GooglePlayStoreUpdateDownloader googlePlayStoreUpdateDownloader;
    public void installNewUpdate() {
        googlePlayStoreUpdateDownloader.download();
    }

    public void onServiceStopped() {
        disableCallForegroundService();
    }

    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRingtone();
        }
    };

    public void onBackPressedFromMainWindow() {
        if (!mOnBackPressed) {
            mOnBackPressed = true;
            mLoadFinished = false;
            mNativeActive = false;
        }
    }

    public boolean isNativeActive() {
        return mNativeActive;
    }

    public boolean isBluetoothOn() {
        return BluetoothManager.getInstance().isBluetoothON();
    }

    public boolean isBluetoothHFAvailable() {
        return BluetoothManager.getInstance().isBluetoothHeadsetAvailable();
    }

    public boolean isAACHwEncoderSupported() {
        return MediaCodecAudioEncoder.isAACHwEncoderSupported();
    }

    public boolean isH264HwEncoderSupported() {
        return MediaCodecVideoEncoder.isH264HwEncoderSupported();
    }

    public boolean isH264HwDecoderSupported() {
        return MediaCodecVideoDecoder.isH264HwDecoderSupported();
    }

    public boolean isHWEncoderInitialized() {
        if (mVideoMediaCodecEncoder != null) {
            return mVideoMediaCodecEncoder.InitCorrect();
        }

        return false;
    }

    public boolean isHWDecoderInitialized() {
        if (mVideoMediaCodecDecoder != null) {
            return  mVideoMediaCodecDecoder.InitCorrect();
        }

        return false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_PROXIMITY && mObjectDistance != event.values[0]) {
            if (event.values[0] == 0) {
                if (isCallInProgress() || mMusicMode) {
                    disableTouch();
                    if (!mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.acquire();
                    }
                    mNativeActive = true;
                    mIsScreenOff = true;
                }
            } else {
                enableTouch();
                if (mProximityWakeLock.isHeld()) {
                    mProximityWakeLock.release();
                }
                mNativeActive = false;
                mIsScreenOff = false;
            }

            mObjectDistance = event.values[0];

            if(mMusicMode) {
                updateSpeakerphoneState();
            }
        }

    }

    public boolean isCallInvite(boolean couldBeReset) {
        boolean localCallInvite = callInvite;
        if (couldBeReset) {
            callInvite = false;
        }
        return localCallInvite;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.d("takmessenger", "onNewIntent");
        String action = intent.getAction();

        if (action != null && (action.equals("android.nfc.action.TAG_DISCOVERED")  // older devices.
                    || action.equals("android.nfc.action.NDEF_DISCOVERED")  // encoded messages.
                    || action.equals("android.nfc.action.TECH_DISCOVERED"))) {
            super.onNewIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();

        Bundle allBundleExtras = intent.getExtras();
        if (allBundleExtras != null) {
            for(String key : allBundleExtras.keySet()) {
                Log.e("takmessenger", "EXXXXXXXTRAAAAAAAAA" + key + " : " + (allBundleExtras.get(key) != null ? allBundleExtras.get(key) : "NULL"));
                if ("mode".equals(key))
                {
                    Object value = allBundleExtras.get(key); // Get the Object value.
                    if (value instanceof Integer) { // Check if the value is an instance of Integer.
                        m_mode = (int) value; // Cast and assign the Integer value.
                    } else {
                        Log.e("AppState", "The value for key \"" + key + "\" is not an Integer.");
                    }
                }
            }
        }

        if (extras != null) {
            if (extras.containsKey("service_type")) {
                String guid = extras.getString("guid");
                String fromUuid = extras.getString("from_uuid");
                String serviceType = extras.getString("service_type");

                openChatStr(serviceType, fromUuid, guid);
            } else if (extras.containsKey("SERVICE")) {
                String serviceValue = extras.getString("SERVICE");
                if (serviceValue.equals("incoming_call")) {
                    String action1 = extras.getString("ACTION");
                    if (action1.equals("decline")) {
                        mIsIncomingCallInProgressAtClient = false;
                        voipClientUnregister();
                    } else if (action1.equals("answer")) {
                        Intent i = new Intent(context, IncomingCallService.class);
                        context.stopService(i);
                        if (mAppIsRunningInBackGround) {
                            callInvite = true;
                        }

                        turnOnFlags();
                        String callId = extras.getString("ID");
                        answerCallByPush(callId);
                    }
                } else if (serviceValue.equals("call")) {
                    String action1 = extras.getString("ACTION");
                    if (action1.equals("stopped")) {
                        onServiceStopped();
                    } else  if (action1.equals("decline")) {
                        String callId = extras.getString("call_id");
                        hangupCall(callId);
                    } else if (action1.equals("show")) {
                        turnOnFlags();
                    }
                }
            } else if (extras.containsKey("TYPE")) {
                String type = extras.getString("TYPE");
                if (type.equals("open_call_dialog")) {
                    openCallDialog();
                } else if (type.equals("stop_uploading")) {
                    stopUploading(extras.getInt("NOTIFICATION_ID"));
                } else if (type.equals("push") && extras.containsKey("VALUE")) {
                    String value = extras.getString("VALUE");

                    if ((value.equals("groupcall") || value.equals("voipcall")) && mStartedFromFireBase) {
                            if (mAppIsRunningInBackGround) {
                                callInvite = true;
                            }

                            Log.d("takmessenger", "turnOnFlags");
                            turnOnFlags();

                            if (value.equals("groupcall")) {
                                String conferenceId = extras.getString("conferenceId");
                                String callerId = extras.getString("callerId");
                                videoCallPushReceived(conferenceId, callerId);
                            }
                    }
                }
            } else if (extras.containsKey("SHORTCUT-TYPE")) {
                int shortcut_type = extras.getInt("SHORTCUT-TYPE");
                int id = extras.getInt("SHORTCUT-TYPE-ID");
                if (shortcut_type == 0) {
                    openChat(id, false);
                } else if (shortcut_type == 1) {
                    openChat(id, true);
                } else if (shortcut_type == 2) {
                    openChannelDialog(id);
                }
            } else if(extras.containsKey("TYPE_MODE")) {
                int type_mode = extras.getInt("TYPE_MODE");
                Log.d("takmessenger", Integer.toString(type_mode));

                m_mode = type_mode;
                mAllowRestart = false;
            }
            else {
                // Top-up payment result passed back through a deep link
                Uri data = intent.getData();
                if (data != null && data.isHierarchical()) {
                    String action1 = data.getQueryParameter("action");
                    String paymentId = data.getQueryParameter("paymentId");
                    String amount = data.getQueryParameter("amount");

                    topup_result_web_signal(action1, paymentId, amount);
                }
            }
        }
    }

    private boolean mAllowRestart = false;
    public int m_mode = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("takmessenger", "CustomMainActivity::onDestroy");
        mStartedFromFireBase = false;

        if(mAlarmReceiver != null) {
            unregisterReceiver(mAlarmReceiver);
            mAlarmReceiver = null;
        }

        if(mIdleReceiver != null) {
            unregisterReceiver(mIdleReceiver);
            mIdleReceiver = null;
        }

        if(this.mMusicActionReceiver != null) {
            unregisterReceiver(mMusicActionReceiver);
            mMusicActionReceiver = null;
        }

        if(this.mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("takmessenger", "onPause");
        mAppIsRunningInBackGround = true;
        if(isStreamingActive()) {
            CustomMainActivity.closeStreaming();
        }

        if(mMusicIntentReceiver != null) {
            this.unregisterReceiver(mMusicIntentReceiver);
            mMusicIntentReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        mPermissionRequested = true;
        if (requestCode == 0x10001) {
            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    int index = -1;
                    for (int j = 0; j < mPermissions.size(); j++) {
                        if (mPermissions.valueAt(j).equals(permissions[i])) {
                            index = j;
                            break;
                        }
                    }

                    if (index != -1) {
                        mPermissionsGranted += mPermissions.keyAt(index);
                    }
                }
            }
        } else {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSinglePermissionRequsted) {
                    mSinglePermissionRequsted = false;
                    permissionGrantStateChanged(true, requestCode);
                }
                mPermissionsGranted = requestCode;
            } else {
                if (mSinglePermissionRequsted) {
                    mSinglePermissionRequsted = false;
                    permissionGrantStateChanged(false, requestCode);
                }
                mPermissionsGranted = 0;
            }
        }

        permissionGrantState(mPermissionsGranted);
        mPermissionRequested = false;
    }

    public void onRequestPlayerState() {
        MusicPlayer.getInstance(this).playerState();
    }

    public String onGetPlayingItem() {
        return MusicPlayer.getInstance(this).currentItem();
    }

    public void onLoadMusicTag(String artist, String album, String title) {
        MusicPlayer.getInstance(this).onLoadMusicTag(artist, album, title);
    }

    public void lockOrientation() {
        mLastRequestedOrientation = mInstance.getRequestedOrientation();
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("takmessenger", "onResume");
        mLoadFinished = true;
        if(isJustCreated) {
            isJustCreated = false;
            onNewIntent(getIntent());
        }
        mAppIsRunningInBackGround = false;
        if (isStreamingActive()) {
            streamFloatingWidgetStop(0);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mMusicIntentReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mMusicIntentReceiver, filter);
        }

        if (mIsResumeAfterStop) {
            mIsResumeAfterStop = false;

            voipServiceUnregister();
            voipClientRegister();
        }

        stopIncomingCallService();
    }

    public boolean isForegroundActivity(){
        boolean isForegroundActivity = false;
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningAppProcessInfo> taskList = manager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo: taskList) {
            if (runningAppProcessInfo.uid == getApplicationInfo().uid) {
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForegroundActivity = true;
                }
            }
        }
        return isForegroundActivity;
    }

    public boolean isValidDirectory(String path) {
        File dir = new File(path + "/");
        if(!dir.exists()) {
            return false;
        }

        File[] files = dir.listFiles();
        if(files != null) {
            if(files.length == 0) {
                return false;
            }
            return true;
        }

        return false;
    }

    public boolean isKeyFrame(){
        return mIsKeyFrame;
    }

    public boolean isKeyFrame(int chat_id){
        return mIsKeyFrameMap.get(chat_id);
    }

    public boolean isHWEncoderInitialized(int chat_id) {
        MediaCodecVideoEncoder vME = mVideoMediaCodecEncoderMap.get(chat_id);
        if (vME != null) {
            return vME.InitCorrect();
        }

        return false;
    }

    public boolean isHWDecoderInitialized(int chat_id) {
        MediaCodecVideoDecoder vMD = mVideoMediaCodecDecoderMap.get(chat_id);
        if (vMD != null) {
            return vMD.InitCorrect();
        }

        return false;
    }

    public void notifyMessage(String from, String content, String message_type, String sender_guid,
                              final int chat_type, int channel_comment_id, boolean is_channel, boolean is_custom, boolean is_edit, boolean is_silent) {
    }

    public void notifyMessageUploading(int notification_id, int percent, String file_name) {
    }

    public void moveAppToBackground() {
        setIncomingCallIsInProgress(false);
        forceToFinish();
    }

    public boolean isDeviceLock(){
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if( myKM.inKeyguardRestrictedInputMode()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isNetworkConnected() {
        boolean result = false;
        if(mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo net = mConnectivityManager.getActiveNetworkInfo();
        if(net != null && net.isAvailable() && net.isConnected()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public void locationServiceAlertDialog(final String message) {
        boolean hasGPS = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

        if(hasGPS && mInstance != null) {
            mInstance.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mInstance);
                    alertDialogBuilder.setMessage(message);
                    alertDialogBuilder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startNativeActivity("LOCATION_ENABLE", "", "");
                        }
                    });

                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.create().show();
                }
            });
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the SMS user consent prompt
        if (requestCode == 5421 && resultCode == RESULT_OK && data != null) {
            smsCodeReceivedSignal(data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"));
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK: {
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                backKeyPressed();
                break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean callInProgress = isCallInProgress();
        int callState = getCallState();
        boolean isActive = isGroupVideoCallActive();
        int groupCallState = getGroupVideoCallState();

        if (!isActive ||  groupCallState != 0) {
            if (!callInProgress || (callState != 0 && callState != 3)) {
                if (!callInProgress && (mMusicMode || am.isMusicActive())) {
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            return true;
                        default:
                            break;
                    }
                } else if ((!isActive || groupCallState != 2) && !callInProgress) {
                    setVolumeControlStream(AudioManager.STREAM_RING);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                            adjustRingVolume();
                            return true;
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                            am.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                            adjustRingVolume();
                            return true;
                        default:
                            break;
                    }
                } else {
                    setVolumeControlStream(AudioManager.STREAM_RING);
                    switch (keyCode) {
                        case 25:
                        case 24:
                            stopRingtone();
                            return true;
                        default:
                            break;
                    }
                }
            } else {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        return true;
                    default:
                        break;
                }
            }
        } else {
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    am.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;
                default:
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void metrix_call_event(int event) {
        HashMap<String, Object> eventObjectMatrix = new HashMap<>();
        HashMap<String, Object> eventObjectEscargot = new HashMap<>();
        String str = "";
        switch (event) {
            case 0: {
                str = "****************** event METRIX_REGISTER_PAGE_ENTRANCE";
                break;
            }
            case 1: {
                str = "****************** event METRIX_PUSH_REGISTER_BUTTON";
                break;
            }
            case 2: {
                str = "****************** event METRIX_LETS_START";
                break;
            }
            case 3: {
                str = "****************** event METRIX_GET_REGISTRATION_CODE_AND_PUSH_BUTTON";
                break;
            }
            case 4: {
                str = "****************** event MATRIX_NAVA_FIRST_INTRANCE";
                break;
            }
        }
        if (str != "") {
            Log.d("Metrix", str);
        }
    }
}
