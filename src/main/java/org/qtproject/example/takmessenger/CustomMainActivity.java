package org.qtproject.example.takmessenger;

import a4.b_2;
import a4.c_2;
import a4.i_2;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.Window;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.scottyab.rootbeer.RootBeerNative;

import e4.k5_2;

import f8.j0_2;

import i3.e_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;

import k3.r_2;

import k7.a_2;
import k7.d;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.call.CallNotification;
import org.elletor.live.AudioPlayPCMFrame;
import org.elletor.live.MediaCodecAudioDecoderNavaTV;
import org.elletor.live.MediaCodecVideoDecoderNavaTV;
import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.MediaCodecAudioEncoder;
import org.elletor.voip.MediaCodecVideoDecoder;
import org.elletor.voip.MediaCodecVideoEncoder;

import p4.f_2;
import p4.g_2;
import p4.j_2;
import p4.l;

public class CustomMainActivity extends QtActivity implements SensorEventListener
{
    // Constants
    private static final int REQ_USER_CONSENT = 5421;
    /**
     * This is the same string as Intent.ACTION_SCREEN_OFF.
     */
    private static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    private static final String SIGNATURE = "P/Ip63UMcuoaEHa30r8k2bxjez9cHi9fGNAwOZxm7AY=";
    public static final String TAG = "takmessenger";

    public GooglePlayStoreUpdateDownloader googlePlayStoreUpdateDownloader;
    /**
     * Each flag is a distinct single bit, so flags can be OR-ed into one int; 1<<7 is not
     * assigned.
     */
    private static final int PERMISSION_GRANTED_CAMERA = 1<<0;
    private static final int PERMISSION_GRANTED_MICROPHONE = 1<<1;
    private static final int PERMISSION_GRANTED_CONTACTS = 1<<2;
    private static final int PERMISSION_GRANTED_LOCATION = 1<<3;
    private static final int PERMISSION_GRANTED_PHONE = 1<<4;
    private static final int PERMISSION_GRANTED_SMS = 1<<5;
    private static final int PERMISSION_GRANTED_STORAGE_READ = 1<<6;
    private static final int PERMISSION_GRANTED_CONTACTS_READ = 1<<9;
    private static final int PERMISSION_GRANTED_COARSE_LOCATION = 1<<8;
    private static final int PERMISSION_GRANTED_AUDIO = 1<<11;
    private static final int PERMISSION_GRANTED_CALL_PHONE = 1<<10;
    private static final int PERMISSION_GRANTED_VIDEO = 1<<12;
    private static final int PERMISSION_GRANTED_IMAGE = 1<<13;
    private static final int PERMISSION_GRANTED_POST_NOTIFICATIONS = 1<<14;
    private static final int PERMISSION_GRANTED_STORAGE_WRITE = 1<<15;
    private static final int PERMISSION_GRANTED_BLUETOOTH = 1<<16;
    private static final int PERMISSION_MAX_VAL = (1<<16) + 1;
    private static SparseArray<String> mPermissions;
    public static int mPermissionsRequested = 0;
    public static Window mWindow = null;

    public static String mPermissionsRequestedString;
    public static int mPermissionsGranted = 0;

    public static boolean mNeedPermissionIntent = false;

    /**
     * The two parties must each call await before either continues. The barrier resets after each
     * trip, so it can be reused for the next rationale.
     */
    public static CyclicBarrier mPermissionRationaleBarrier = new CyclicBarrier(2);

    public static boolean mNewUpdateAvailable = false;

    private static SensorManager mSensorManager = null;
    private static Sensor mProximitySensor = null;
    private static PowerManager.WakeLock mProximityWakeLock = null;
    private static PowerManager.WakeLock mWakeLock = null;

    public static boolean mLoadFinished = false;
    public static boolean mOnBackPressed = false;

    public static boolean mStartedFromFireBase = false;

    public static CustomMainActivity mInstance = null;
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static boolean mObserveGlobalLayoutChange = false;
    private static boolean mMusicMode = false;
    /**
     * The activity starts out following the sensor for orientation.
     */
    private static int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    public static boolean mAppIsRunningInBackGround=true;

    private MusicIntentReceiver mMusicIntentReceiver;
    public SmsBroadcastReceiver mSmsBroadcastReceiver;

    public static boolean mPermissionRequested = false;

    private static AudioInputOutput mAudioInputOutput = null;

    private static ToneGenerator mToneGenerator = null;
    // Ringtone variables
    private static MediaPlayer m_ringtonePlayer;
    // Hold music variables
    private static MediaPlayer m_holdMusicPlayer;
    private static Vibrator m_vibrator;
    private AudioAttributes m_audioAttributes;

    private static ConnectivityManager mConnectivityManager = null;

    private static AlarmReceiver mAlarmReceiver = null;
    private static BroadcastReceiver mIdleReceiver = null;

    private static Rect mKeyboardRectangle;
    public static boolean mDeleteAfterCompress = false;
    public static boolean mNativeActive = false;
    public static TimerTask mTimerTask = null;
    public static Timer mTimer = null;
    public static Context context = null;

    public static int mKeyboardHeight = 0;
    public static boolean mKeyboardIsActive = false;
    private static float mObjectDistance = -1f;

    private static MediaCodecVideoEncoder mVideoMediaCodecEncoder = null ;
    private static MediaCodecVideoDecoder mVideoMediaCodecDecoder = null;
    private static boolean mIsKeyFrame = false;

    public static HashMap<Integer,MediaCodecVideoEncoder> mVideoMediaCodecEncoderMap = new HashMap<>();
    public static HashMap<Integer,Boolean> mIsKeyFrameMap = new HashMap<>();
    public static HashMap<Integer, MediaCodecVideoDecoder> mVideoMediaCodecDecoderMap = new HashMap<>();
    public static Map<String, MediaCodecAudioDecoderNavaTV> mapAudioObjectDecode = new HashMap<>();
    public static Map<String, MediaCodecVideoDecoderNavaTV> mapVideoObjectDecode = new HashMap<>();
    public static Map<String, AudioPlayPCMFrame> mapAudioTrackObject = new HashMap<>();

    public static String m_OldAudio="";

    private static MediaCodecAudioEncoder mAudioMediaCodecEncoder = null;

    public enum HeadsetState {
        UNPLUGGED,
        PLUGGED,
        UNKNOWNSTATE
    }

    private static HeadsetState headsetState = HeadsetState.UNPLUGGED;

    private CallNotification mCallNotification;
    private a_2 m_callFocus;
    private d m_callWatcher;
    private boolean callInvite = false;
    private boolean isJustCreated = false;
    private boolean mSkipNext = false;

    private boolean mSinglePermissionRequsted = false;

    private boolean mIsResumeAfterStop = false;

    private boolean mIsIncomingCallInProgressAtClient = false;
    private boolean mOnlyDratweClosedAtClient = false;
    private boolean mIsIncomingCallAnsweredFromService = false;

    public String mInputText = "";
    public int m_mode = 0;

    private static boolean mIsScreenOff = false;
	
	private boolean mAllowRestart = false;

    private void startSmsUserConsent() {
        // Without Play Services the consent flow is not started at all.
        if (isGooglePlayServicesAvailable()) {
            b_2 client = new b_2(this);

            r_2.a_2 builder = new r_2.a_2<>(null);
            builder.a = new i_2(client, null);
            builder.c = new i3.d[] { c_2.a };
            builder.d = 1568;
            j_2 task = client.d(1, builder.a());

            g_2 successListener = new g_2<Void>() {
                @Override
                public void onSuccess(Void bVar) {
                }
            };
            Executor executor = l.a;
            // Both listeners are empty, so success and failure of the task have no effect here.
            task.f(executor, successListener);
            task.d(executor, new f_2() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        }
    }

    // Player control actions
    private BroadcastReceiver mMusicActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry extras with a non-null "actionName", or this throws. The tests
            // use contains() and the first match wins. Names that match none are ignored.
            String actionName = intent.getExtras().getString("actionName");
            if (actionName.contains("actionPrevious")) {
                onSetPlayerPrevious();
            } else if (actionName.contains("actionPlay")) {
                onSetPlayerPlayPause();
            } else if (actionName.contains("actionNext")) {
                onSetPlayerNext();
            }
        }
    };

    private BroadcastReceiver mScreenOffReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen turning off silences any ringing tone.
            stopRingtone();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i("APP", "Service connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("APP", "Service disconnected");
        }
    };

    public class ContactContentObserver extends ContentObserver {
        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both change paths end in the two-argument overload, so each notification runs
            // synchronizeRoster once.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // This calls the one-argument super method on purpose. ContentObserver's two-argument
            // onChange calls onChange(boolean) by default, which here forwards back into this
            // method and would recurse without end.
            super.onChange(selfChange);
            synchronizeRoster();
        }
    }
    private ContactContentObserver mObserver = null;

    public void checkEmulator(){

        // glGetString needs a current GL context on the calling thread; without one both values
        // are null and are logged as "null".
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        Log.d("EmulatorCheck", "OpenGL VENDOR: " + vendor);
        Log.d("EmulatorCheck", "OpenGL RENDERER: " + renderer);

        if (l2.b_2.o == null) {
            l2.b_2.o = new l2.b_2(this);
        }
        l2.b_2 detector = l2.b_2.o;
        detector.b = false;
        detector.c.add("com.bluestacks");
        detector.a = true;

        l2.b_2.a_2 callback = new l2.b_2.a_2() {
            @Override
            public void onResult(boolean isEmulator) {
                if (isEmulator) {
                    Log.w(TAG, "Emulator detected based on OpenGL renderer.");
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The toast uses the static context field, which must be set before this
                    // callback fires.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Emulator detected. App will exit.", Toast.LENGTH_LONG).show();
                            forceToFinish();
                        }
                    }, 500);
                } else {
                    Log.i(TAG, "Real device detected.");
                }
            }
        };
        // The detection runs off the calling thread and reports through the callback
        new Thread(new l2.a_2(detector, callback)).start();
    }

    public void checkRootDetection(Context context){
        i7.a_2 rootBeer = new i7.a_2(context);
        boolean rooted = false;
        // Each check runs only while no earlier check has flagged the device

        // Root management apps
        if (rootBeer.b(new ArrayList<>(Arrays.asList(k5_2.m)))) {
            rooted = true;
        }

        // Potentially dangerous apps
        if (!rooted) {
            ArrayList<String> dangerousApps = new ArrayList<String>();
            dangerousApps.addAll(Arrays.asList(k5_2.n));
            if (rootBeer.b(dangerousApps)) {
                rooted = true;
            }
        }

        // su binary
        if (!rooted && rootBeer.a("su")) {
            rooted = true;
        }

        // busybox binary
        if (!rooted && rootBeer.a("busybox")) {
            rooted = true;
        }

        // Dangerous system properties
        if (!rooted) {
            HashMap<String, String> propValuesToCheck = new HashMap<>();
            propValuesToCheck.put("ro.debuggable", "1");
            propValuesToCheck.put("ro.secure", "0");
            String[] props;
            try {
                InputStream inputStream = Runtime.getRuntime().exec("getprop").getInputStream();
                if (inputStream != null) {
                    // The "\A" delimiter makes next() return the whole stream as one token. Empty
                    // output throws NoSuchElementException, which is caught below and treated the
                    // same as having no properties.
                    props = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
                } else {
                    props = null;
                }
            } catch (IOException | NoSuchElementException e) {
                e.printStackTrace();
                props = null;
            }
            if (props != null) {
                for (String line : props) {
                    for (String key : propValuesToCheck.keySet()) {
                        if (line.contains(key)) {
                            // getprop prints each entry as "[name]: [value]", so the bad value is
                            // wrapped in brackets before matching. For example, "ro.secure" with
                            // "0" looks for "[0]".
                            String badValue = "[" + propValuesToCheck.get(key) + "]";
                            if (line.contains(badValue)) {
                                j0_2.N(key + " = " + badValue + " detected!");
                                rooted = true;
                            }
                        }
                    }
                }
            }
        }

        // System paths mounted read-write
        if (!rooted) {
            String[] mountLines;
            try {
                InputStream inputStream = Runtime.getRuntime().exec("mount").getInputStream();
                if (inputStream != null) {
                    mountLines = new Scanner(inputStream).useDelimiter("\\A").next().split("\n");
                } else {
                    mountLines = null;
                }
            } catch (IOException | NoSuchElementException e) {
                e.printStackTrace();
                mountLines = null;
            }
            if (mountLines != null) {
                for (String line : mountLines) {
                    // Fields are split on single spaces. In "/dev/x on /system type ext4
                    // (ro,seclabel)", index 2 is "/system" and index 5 is "(ro,seclabel)". Lines
                    // with fewer than six fields are logged and skipped.
                    String[] args = line.split(" ");
                    if (args.length < 6) {
                        j0_2.p("Error formatting mount line: " + line);
                    } else {
                        String mountPoint = args[2];
                        String mountOptions = args[5];
                        for (String pathToCheck : k5_2.p) {
                            if (mountPoint.equalsIgnoreCase(pathToCheck)) {
                                // Parentheses are stripped so "(rw,seclabel)" splits into "rw" and
                                // "seclabel".
                                mountOptions = mountOptions.replace("(", "").replace(")", "");
                                for (String option : mountOptions.split(",")) {
                                    if (option.equalsIgnoreCase("rw")) {
                                        j0_2.N(pathToCheck + " path is mounted with rw permissions! " + line);
                                        rooted = true;
                                        // This only leaves the option loop; the remaining paths
                                        // and mount lines are still scanned.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // test-keys build tag
        if (!rooted) {
            String buildTags = Build.TAGS;
            // Build.TAGS may be null, so it is checked before contains().
            if (buildTags != null && buildTags.contains("test-keys")) {
                rooted = true;
            }
        }

        // su found through 'which'
        if (!rooted) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(new String[]{"which", "su"});
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Any line of output from "which su" counts as rooted. Any failure, including a
                // missing "which", counts as not rooted.
                rooted = in.readLine() != null;
            } catch (Throwable t) {
                rooted = false;
            } finally {
                if (process != null) {
                    // The child process is destroyed whether readLine succeeded or threw.
                    process.destroy();
                }
            }
        }

        // Native su check, then magisk binary
        if (!rooted) {
            new RootBeerNative();
            boolean nativeRooted;
            // When RootBeerNative.a is false, the native check is skipped and counts as not
            // rooted; the magisk check below still runs.
            if (!RootBeerNative.a) {
                j0_2.p("We could not load the native library to test for root");
                nativeRooted = false;
            } else {
                String[] suPaths = k5_2.f();
                String[] paths = new String[suPaths.length];
                for (int i = 0; i < suPaths.length; i++) {
                    // "su" is appended with no separator, so every entry from k5_2.f() must end in
                    // "/". For example, "/system/bin/" becomes "/system/bin/su".
                    paths[i] = suPaths[i] + "su";
                }
                RootBeerNative rootBeerNative = new RootBeerNative();
                try {
                    rootBeerNative.setLogDebugMessages(rootBeer.b);
                    // A result above zero flags the device. A link failure at call time is treated
                    // as not rooted instead of propagating.
                    nativeRooted = rootBeerNative.checkForRoot(paths) > 0;
                } catch (UnsatisfiedLinkError e) {
                    nativeRooted = false;
                }
            }
            if (nativeRooted || rootBeer.a("magisk")) {
                rooted = true;
            }
        }

        if(rooted) {
            Log.w(TAG, "Rooted device detected.");
            final Handler handler = new Handler(Looper.getMainLooper());
            // The exit is posted to the main looper with a 500 ms delay, so it runs on the UI
            // thread even when this method is called elsewhere. Here context is the method
            // parameter, not the static field.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Rooted device detected. App will exit.", Toast.LENGTH_LONG).show();
                    forceToFinish();
                }
            }, 500);
        }else{
            Log.i(TAG, "Device is not rooted.");
        }
    }

    public void compressVideo(int actionId, String inputFile, String rootPath){
        o8.a_2.b_2 mCallback = new o8.a_2.b_2() {
            @Override
            public void onTranscodeProgress(double progress) {
                // Progress is a fraction scaled to a whole percent. For example, 0.385 becomes 38
                // and is reported, while 0.37 becomes 37 and is skipped. A percent can be reported
                // more than once if several progress values truncate to it.
                int progressPercent = (int)(100.0 * progress);
                if(progressPercent%2 == 0) {
                    compressVideoProgress(actionId, progressPercent);
                }
            }
            @Override
            public void onTranscodeCompleted() {
                compressVideoCompleted(actionId);
            }
            @Override
            public void onTranscodeCanceled() { }

            @Override
            public void onTranscodeFailed(Exception e) {
                compressVideoFailed(actionId);
            }
        };
        try {
            File sourceMediaFile = new File(inputFile);
            File destFile = new File(rootPath);
            // Double-checked locking creates the shared o8.a_2.b only once, even when several
            // threads compress at the same time.
            if (o8.a_2.b == null) {
                synchronized (o8.a_2.class) {
                    if (o8.a_2.b == null) {
                        o8.a_2.b = new o8.a_2();
                    }
                }
            }
            o8.a_2.b.a(sourceMediaFile.getAbsolutePath(), destFile.getAbsolutePath(), new x.c_2(),
                    mCallback);
        } catch (IOException e) {
        }

        // Deleting the input does not wait for the completion or failure callbacks, only for this
        // fixed half-second pause. An IOException from the call above is swallowed, and deletion
        // still follows.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // Delete input file
        if(mDeleteAfterCompress) {
            File fin = new File(inputFile);
            fin.delete();
            // The flag is cleared, so the next compression keeps its input unless the flag is set
            // again.
            mDeleteAfterCompress = false;
        }
    }

    // Check if Google Play Services are available
    public boolean isGooglePlayServicesAvailable(){
        int playServicesAvailability = e_2.d.b(this, i3.f_2.a);
        // Only a result of 0 counts as available; every other status is treated as unavailable.
        return playServicesAvailability == 0;
    }

}
