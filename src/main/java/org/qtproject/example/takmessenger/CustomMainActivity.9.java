package org.qtproject.example.takmessenger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.service.CallService;
import org.elletor.service.OngoingCallService;
import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.BluetoothManager;
import org.elletor.voip.MediaCodecVideoEncoder;

public class CustomMainActivity extends QtActivity implements SensorEventListener{

    static public Window mWindow;
    static private PowerManager.WakeLock mWakeLock = null;
    public static CustomMainActivity mInstance = null;
    static private boolean mMusicMode = false;
    public static String mPermissionsRequestedString;
    private static int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    public static Context context = null;
    static private Vibrator m_vibrator;
    static private AudioInputOutput mAudioInputOutput = null;
    static private ToneGenerator mToneGenerator = null;
    public static boolean mNativeActive = false;
    private static MediaCodecVideoEncoder mVideoMediaCodecEncoder = null;
    private static HeadsetState headsetState = HeadsetState.UNPLUGGED;

    public SmsBroadcastReceiver mSmsBroadcastReceiver;
    public GooglePlayStoreUpdateDownloader googlePlayStoreUpdateDownloader;

    private static MediaPlayer m_holdMusicPlayer;
    private static MediaPlayer m_ringtonePlayer;

    public class GalleryObserverInternal extends ContentObserver {
        public GalleryObserverInternal() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("takmessenger", "onGalleryObserverInternalChange");
            onGalleryObserverChangeSignal();
        }
    }

    public class GalleryObserverExternal extends ContentObserver {
        public GalleryObserverExternal() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d("takmessenger", "onGalleryObserverExternalChange");
            onGalleryObserverChangeSignal();
        }
    }

    public class ContactContentObserver extends ContentObserver {
        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);

            synchronizeRoster();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange, null);
        }
    }

    public class Contact{
        private String name;
        private String number;

        public Contact(String n, String nu){
            name = n;
            number = nu;
        }
        public String getName(){
            return name;
        }
        public String getNumber(){
            return number;
        }
    }

    public void sendInvite(String phoneno, String sms) {
        Context context = getApplicationContext();
        try {
            Intent smsIntent = new Intent(Intent.ACTION_SEND);
            // Uri.encode keeps characters such as '+' or '#' in the number from breaking the smsto
            // URI.
            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneno)));
            smsIntent.putExtra("address", phoneno);
            smsIntent.putExtra("sms_body", sms);
            smsIntent.setType("text/plain");
            // Checking for a handler avoids ActivityNotFoundException when no app can take the
            // intent. Other failures are swallowed.
            if (smsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(smsIntent);
            }
        }
        catch (Exception e) {

        }
    }

    public void unlockOrientation() {
        // Keeps the previous orientation before switching to sensor mode, so it can be restored
        // later.
        mLastRequestedOrientation = mInstance.getRequestedOrientation();
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void setBrightness(float v) {
        ContentResolver cResolver;
        Window window;
        try {
            cResolver = getContentResolver();
            // The brightness mode is read but its value is not used
            Settings.System.getInt(cResolver,
                    "screen_brightness_mode");

            window = getWindow();
            WindowManager.LayoutParams layoutParams = window
                    .getAttributes();
            // screenBrightness is 0 to 1, or -1 to follow the system setting. Equal values skip
            // setAttributes and the window update it triggers.
            if(layoutParams.screenBrightness != v) {
                layoutParams.screenBrightness = v;
                window.setAttributes(layoutParams);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    public void stopCallTimer(){}

    public void startCallTimer(){}

    public enum HeadsetState{
        UNPLUGGED,
        PLUGGED,
        UNKNOWNSTATE
    }

    public class MusicIntentReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if(intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)){
                // The extra is 0 for unplugged and 1 for plugged. -1 means the extra was missing
                // and falls to UNKNOWNSTATE, which never changes the speakerphone.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("takmessenger","Headset is unplugged");
                        headsetState = HeadsetState.UNPLUGGED;
                        // The speakerphone state only follows the headset while music mode is on.
                        if(mMusicMode){
                            updateSpeakerphoneState();
                        }
                        break;
                    case 1:
                        Log.d("takmessenger","Headset is plugged");
                        headsetState = HeadsetState.PLUGGED;
                        if(mMusicMode){
                            updateSpeakerphoneState();
                        }
                        break;
                    default:
                        Log.d("takmessenger","Unknown Headset state.");
                        headsetState = HeadsetState.UNKNOWNSTATE;
                }
            }
        }
    }

    public boolean setEncodeRates(int kbps, int fps){
        if(mVideoMediaCodecEncoder!=null) {
            // Returns false when no encoder exists, so callers can tell the rates were not
            // applied.
            return mVideoMediaCodecEncoder.setEncodeRates(kbps, fps);
        }
        return false;
    }

    private boolean mIsIncomingCallInProgressAtClient = false;
    public void setIncomingCallIsInProgress(boolean set){
        mIsIncomingCallInProgressAtClient = set;
    }

    private boolean mOnlyDratweClosedAtClient = false;
    public void setOnlyDrawerClosed(boolean set){
        mOnlyDratweClosedAtClient = set;
    }

    private boolean mAllowRestart = false;
    public void setRestart(){
        mAllowRestart = true;
    }

    public void streamFloatingWidgetStop(int widgetId){
    }
    public void streamFloatingWidgetStart(String streamUUID){
    }

    public void setMusicMode(boolean mode){
        mMusicMode = mode;
    }

    public void stopHoldMusic(){
        if(m_holdMusicPlayer!=null){
            m_holdMusicPlayer.stop();
            m_holdMusicPlayer.release();
            m_holdMusicPlayer = null;
            // Blocks the calling thread for half a second, but only when a player was actually
            // released.
            SystemClock.sleep(500);
        }
    }

    public void stopRingtone(){
        if(m_vibrator!=null){
            m_vibrator.cancel();
        }
        if(m_ringtonePlayer!=null){
            m_ringtonePlayer.stop();
            m_ringtonePlayer.release();
            m_ringtonePlayer = null;
            // The vibrator is cancelled even when no ringtone player exists. The 500 ms sleep only
            // happens when a player was released.
            SystemClock.sleep(500);
        }
    }

    public boolean shouldShowRequestPermissionRationale(int q){
        // Side effect: mPermissionsRequestedString is overwritten with the string for q on every
        // call.
        boolean x = b0.PermissionCompat.g((Activity)this,mPermissionsRequestedString = getPermissionString(q));
        Log.d("takmessenger", "shouldShowRequestPermissionRationale: "+String.valueOf(x));
        return x;
    }

    private boolean mSinglePermissionRequsted = false;

    public void singlePermissionRequest(int q){
        Log.d("takmessenger", "singlePermissionRequest" + String.valueOf(q));
        mSinglePermissionRequsted = true;
        // q is passed as both the permission selector and the request code.
        b0.PermissionCompat.f((Activity)this, new String[]{mPermissionsRequestedString = getPermissionString(q)}, q);
    }

    public boolean startAudioRecording (){
        if(mAudioInputOutput!=null) {
            mAudioInputOutput.open();
            mAudioInputOutput.start();
            return true;
        }
        return false;
    }

    public boolean stopAudioRecording(){
        if(mAudioInputOutput!=null) {
            mAudioInputOutput.stop();
            mAudioInputOutput.close();
            // Clearing the field means startAudioRecording returns false after this until
            // mAudioInputOutput is set again.
            mAudioInputOutput = null;
            return true;
        }
        return false;
    }

    public void showInCallNotification(String userNAme, String userNumber, String userImage, String shortNotifMsg, String title, String action, int activeCount){

    };

    public void showMusicNotification(String title, String body, String channelId, boolean isKillAble, boolean isOnGoing, boolean isChannel){
    };

    public void startNativeActivity(String intentName, String recipientNumber, String recipientMessage){
        // Set before launching, so it is already true when NativeDialogActivity starts.
        mNativeActive = true;

        Context context = getApplicationContext();
        Intent intent = new Intent(context, NativeDialogActivity.class);

        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("INTENT_NAME", intentName);
        if(!recipientNumber.equals("")) {
            // recipientNumber is used as the extra key, not as a phone number. An empty key adds
            // no extra, which APP_SETTINGS relies on. A null key throws here.
            intent.putExtra(recipientNumber, recipientMessage);
        }
        context.startActivity(intent);
    }

    public void showDoc(String path){
        startNativeActivity("SHOW_DOC", "EXTRA_FILE_PATH", path);
    }

    public void showPdf(String path){
        startNativeActivity("SHOW_PDF", "EXTRA_FILE_PATH", path);
    }

    public void showImage(String path){
        startNativeActivity("SHOW_IMAGE", "EXTRA_FILE_PATH", path);
    }

    public void showPermissionSettingApp(){
        startNativeActivity("APP_SETTINGS", "", "");
    }

    public void turnOnSpeaker(boolean on) {
        BluetoothManager.getInstance().disableBluetoothSCO();
        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
        // SCO was already disabled above. With a Bluetooth headset present, turning the speaker
        // off routes audio back to it, so the headset stays the default when not on speaker.
        if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            if(on) {
                BluetoothManager.getInstance().disableBluetoothSCO();
            } else {
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }
    }

    public void vibratePhone(){
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
            if (m_vibrator != null) {
                long[] pattern = {0, 1000, 1000};
                // Index 1 repeats the pattern from there: no delay, then 1 s on and 1 s off in a
                // loop until stopRingtone cancels m_vibrator. Silent ringer mode gives no
                // vibration. Needs the static context to be set.
                m_vibrator.vibrate(pattern, 1);
            }
        }
    }

    public void startOngoingCallService(String callerObjectID, String callerName, String callerAvatar, String contentText){
        Context applicationContext = getApplicationContext();
        Intent intent =  new Intent(applicationContext, OngoingCallService.class);
        intent.setAction("START_SERVICE");
        intent.putExtra("call_id", callerObjectID);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("caller_avatar", callerAvatar);
        intent.putExtra("content_text", contentText);
        // startForegroundService requires the service to call startForeground soon after it
        // starts.
        applicationContext.startForegroundService(intent);
    }

    public void stopOngoingCallService(){
        Context applicationContext = getApplicationContext();
        applicationContext.stopService(new Intent(applicationContext, OngoingCallService.class));
    }

    public void startCallForegroundService(String acc){
        Context context = getApplicationContext();
        Intent intent;
        intent =  new Intent(context, CallService.class);
        // A running service gets VOIP_UNREGISTER without the config; acc is only sent when the
        // service is not running yet.
        if(isCallServiceRunning()){
            intent.setAction("VOIP_UNREGISTER");
        }
        else{
            intent.setAction("VOIP_CONFIG_UPDATE");
            intent.putExtra("config", acc);
        }
        context.startForegroundService(intent);
    }

    public void stopCallForegroundService(){
        Context applicationContext = getApplicationContext();
        if(isCallServiceRunning()){
            applicationContext.stopService(new Intent(applicationContext, CallService.class));
        }
    }

    public void stopTone() {
        Log.d("takmessenger", "stopTone");
        if(mToneGenerator!=null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            // Nulling after release makes repeated calls no-ops.
            mToneGenerator = null;
        }
    }

    public void vibrate(int milesecond){
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milesecond);
    }

    public void turnOnFlags (){
        if (mInstance == null)
            return;
        // Window flags and lock-screen settings must change on the UI thread, so this may be
        // called from any thread. mWindow must already be set.
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                // setShowWhenLocked and setTurnScreenOn exist from API 27. The window flags below
                // are still added there, and they are the only mechanism on older versions.
                if (Build.VERSION.SDK_INT >= 27) {
                    mInstance.setShowWhenLocked(true);
                    mInstance.setTurnScreenOn(true);
                }
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                // Wake locks are reference counted by default, so the isHeld check keeps a second
                // call from adding an acquire that one release in turnOffFlags would not undo. The
                // lock has no timeout and stays held until turnOffFlags.
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }
        });
    }

    public void turnOffFlags (){
        Log.d("takmessenger", "turnOffFlags");
        if (mInstance == null)
            return;
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                // Undoes turnOnFlags in reverse order. The isHeld check keeps release from
                // throwing when the lock was never acquired.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                    Log.d("takmessenger", "turnOffFlags WakeLock Released");
                }
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                Log.d("takmessenger", "turnOffFlags window flags cleared");
                if (Build.VERSION.SDK_INT >= 27) {
                    mInstance.setShowWhenLocked(false);
                    mInstance.setTurnScreenOn(false);
                    Log.d("takmessenger", "turnOffFlags allwork Done");
                }
            }
        });
    }

    public void unRegisterSmsBroadcastReceiver(){
        // Without Play Services this returns early and keeps the receiver field as is.
        if(isGooglePlayServicesAvailable() == false)
            return;

        if (mSmsBroadcastReceiver != null) {
            this.unregisterReceiver(mSmsBroadcastReceiver);
            // Nulling the field makes a second call a no-op; unregistering an unregistered
            // receiver throws IllegalArgumentException.
            mSmsBroadcastReceiver = null;
        }
    }

    public void wakeUpAlarm(){
        Context applicationContext = getApplicationContext();
    }

    public void setDownloader(GooglePlayStoreUpdateDownloader gpsud){
        googlePlayStoreUpdateDownloader = gpsud;
    }

    public void showFlashMsg(String msg) {
        final Context context = getApplicationContext();
        final String message = msg;
        // Posting to the main looper lets this run from any thread without needing mInstance.
        Handler handler = new Handler(context.getMainLooper());

        handler.post( new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastMessage(String msg) {

        final String message = msg;

        // Unlike showFlashMsg, this throws when mInstance is null.
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mInstance.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
