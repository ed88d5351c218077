/*
 * Serves as the Android host activity of a Qt application. The native side calls its public
 * methods to reach platform services: permissions, contacts, the media store, audio routing,
 * ringtones, hardware video and audio codecs, call foreground services and window flags. Results
 * go back through the static native methods declared here. Most state is static, and mInstance
 * points at the live activity from onCreate or onStart until onStop, so helpers act on whichever
 * instance is current. onCreate runs the signature, emulator and root checks and registers
 * receivers, sensors and observers, which onDestroy unregisters.
 */
package org.qtproject.example.takmessenger;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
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
import com.scottyab.rootbeer.RootBeer;
import com.scottyab.rootbeer.RootBeerNative;
import com.scottyab.rootbeer.util.QLog;
import com.framgia.android.emulator.EmulatorDetector;
import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.Android720pFormatStrategy;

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
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executor;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.call.CallNotification;
import org.elletor.live.AudioPlayPCMFrame;
import org.elletor.live.MediaCodecAudioDecoderNavaTV;
import org.elletor.live.MediaCodecVideoDecoderNavaTV;
import org.elletor.voip.AudioInputOutput;
import org.elletor.voip.MediaCodecAudioEncoder;
import org.elletor.voip.MediaCodecVideoDecoder;
import org.elletor.voip.MediaCodecVideoEncoder;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import org.elletor.utils.ExceptionHandler;
import org.elletor.voip.BluetoothManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewTreeObserver;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import org.elletor.call.CallAlarmReceiver;
import org.elletor.service.BatteryOptimizationHelper;
import org.elletor.service.CallService;
import org.elletor.service.IncomingCallService;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.BaseColumns;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.gsm.GsmCellLocation;
import android.util.Size;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import android.content.res.Configuration;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import java.nio.file.Path;
import android.app.KeyguardManager;
import android.hardware.SensorEvent;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaScannerConnection;
import android.os.ParcelFileDescriptor;
import android.telecom.TelecomManager;
import java.io.FileInputStream;
import androidx.core.app.ActivityCompat;
import org.elletor.service.OngoingCallService;

/**
 * Implements SensorEventListener so that the proximity sensor registered by enableSensor delivers
 * its readings to onSensorChanged on this activity.
 */
public class CustomMainActivity extends QtActivity implements SensorEventListener
{
    // Constants
    private static final int REQ_USER_CONSENT = 5421;
    /**
     * Action string for the screen-off broadcast. onCreate registers mScreenOffReceiver with
     * Intent.ACTION_SCREEN_OFF directly, not with this constant.
     */
    private static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    /**
     * Base64 of a SHA-256 certificate digest. checkSignatures compares against its own copy of the
     * same literal, not this field, so the two must be changed together.
     */
    private static final String SIGNATURE = "P/Ip63UMcuoaEHa30r8k2bxjez9cHi9fGNAwOZxm7AY=";
    /**
     * Log tag used by the emulator, root and doze messages; most other log lines pass the same
     * text as a literal.
     */
    public static final String TAG = "takmessenger";

    /**
     * Set through setDownloader; installNewUpdate dereferences it, so setDownloader must be called
     * first.
     */
    public GooglePlayStoreUpdateDownloader googlePlayStoreUpdateDownloader;
    /**
     * Single-bit permission codes. Each code is the request code of a one-permission request and a
     * bit of mPermissionsGranted, and bulk masks OR them together, so CAMERA|MICROPHONE is 1+2 =
     * 3. Bit 7 has no code.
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
    /**
     * Loop bound for permissionRequestBulk: bit starts at 1 and doubles while below 65537, so it
     * visits 1, 2, 4 … 65536 and stops once it reaches 131072.
     */
    private static final int PERMISSION_MAX_VAL = (1<<16) + 1;
    /**
     * Maps each bit code to its manifest permission name. It is rebuilt in every onCreate and read
     * by getPermissionCode, permissionRequestBulk and the bulk branch of
     * onRequestPermissionsResult.
     */
    private static SparseArray<String> mPermissions;
    /**
     * The code last passed to permissionRequest; when that permission is already held it is copied
     * to mPermissionsGranted.
     */
    public static int mPermissionsRequested = 0;
    /**
     * The window of the activity that ran onCreate last. The flag helpers change it only inside
     * runnables posted to the UI thread.
     */
    public static Window mWindow = null;

    /**
     * Manifest name of the permission most recently looked up. getPermissionState,
     * permissionRequest, shouldShowRequestPermissionRationale and singlePermissionRequest all
     * overwrite it.
     */
    public static String mPermissionsRequestedString;
    /**
     * Sum of the granted bit codes, reported to native through permissionGrantState. The request
     * methods reset it to 0 before they start counting.
     */
    public static int mPermissionsGranted = 0;

    /**
     * Answer of the rationale dialog: true only when the positive button, which opens the settings
     * screen, was pressed.
     */
    public static boolean mNeedPermissionIntent = false;

    /**
     * Two-party barrier. The thread inside showPermissionSettingsRequest and the dialog's button
     * handler both await it, and whichever arrives second releases both.
     */
    public static CyclicBarrier mPermissionRationaleBarrier = new CyclicBarrier(2);

    public static boolean mNewUpdateAvailable = false;

    /**
     * Sensor service, proximity sensor and both wake locks are created in onCreate and shared
     * statically with enableSensor, disableSensor, onSensorChanged and the turnOn/turnOff flag
     * helpers.
     */
    private static SensorManager mSensorManager = null;
    private static Sensor mProximitySensor = null;
    private static PowerManager.WakeLock mProximityWakeLock = null;
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Turns true on every onResume and false on a back press from the main window. Until it is
     * true, phone-state changes are not forwarded as callHold.
     */
    public static boolean mLoadFinished = false;
    /**
     * One-shot latch: the first onBackPressedFromMainWindow sets it and clears the load and
     * native-active flags; later calls do nothing.
     */
    public static boolean mOnBackPressed = false;

    /**
     * When set before onCreate, the window is shown over the lock screen. onNewIntent only handles
     * call pushes while it is set, and onDestroy clears it.
     */
    public static boolean mStartedFromFireBase = false;

    public static CustomMainActivity mInstance = null;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Guard so that observeGlobalLayoutChange adds its layout listener only once per process, even
     * across activity recreation.
     */
    private static boolean mObserveGlobalLayoutChange = false;
    /**
     * Set by setMusicMode. While true, proximity and headset changes update the speakerphone
     * route, and covering the sensor blanks the screen even with no call.
     */
    private static boolean mMusicMode = false;
    /**
     * Orientation saved by lockOrientation and unlockOrientation and restored by
     * backToLastOrientation; the initial value lets the sensor decide.
     */
    private static int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    /**
     * True from start-up and after each onPause, false after onResume. A call answered from a
     * notification or push while it is true sets callInvite.
     */
    public static boolean mAppIsRunningInBackGround=true;

    /**
     * Headset-plug receiver, created in onCreate, registered in each onResume and unregistered in
     * each onPause.
     */
    private MusicIntentReceiver mMusicIntentReceiver;
    public SmsBroadcastReceiver mSmsBroadcastReceiver;

    /**
     * Raised while a permission request method or the result callback is running, and lowered when
     * it finishes.
     */
    public static boolean mPermissionRequested = false;

    /**
     * Created once by createAudioInputOutput and cleared only by stopAudioRecording, so create
     * calls with other parameters have no effect until recording is stopped.
     */
    private static AudioInputOutput mAudioInputOutput = null;

    /**
     * Created lazily by playTone with the volume of that first call, then reused until stopTone
     * releases it.
     */
    private static ToneGenerator mToneGenerator = null;
    // Ringtone variables
    private static MediaPlayer m_ringtonePlayer;
    // Hold music variables
    private static MediaPlayer m_holdMusicPlayer;
    /**
     * The vibrator obtained by the last vibratePhone call; stopRingtone cancels its repeating
     * pattern.
     */
    private static Vibrator m_vibrator;
    /**
     * Ringtone attributes used only by playRingtone(String); the no-argument playRingtone uses the
     * attributes held by m_callFocus instead.
     */
    private AudioAttributes m_audioAttributes;

    /**
     * Fetched on the first isNetworkConnected call and kept for later calls.
     */
    private static ConnectivityManager mConnectivityManager = null;

    /**
     * Registered in onCreate for connectivity-change broadcasts. Both receivers are static, so
     * onDestroy nulls them after unregistering.
     */
    private static AlarmReceiver mAlarmReceiver = null;
    private static BroadcastReceiver mIdleReceiver = null;

    /**
     * Visible window frame measured on the last layout pass; its height is the basis of the
     * keyboard height calculation.
     */
    private static Rect mKeyboardRectangle;
    /**
     * One-shot flag read after compressVideo has started a transcode; it is cleared once the input
     * file has been deleted.
     */
    public static boolean mDeleteAfterCompress = false;
    /**
     * Set when startNativeActivity opens a native screen or when the proximity sensor is covered
     * during a call. A back press, doze entry or uncovering the sensor clears it.
     */
    public static boolean mNativeActive = false;
    public static TimerTask mTimerTask = null;
    public static Timer mTimer = null;
    /**
     * Application context set in onCreate; static helpers and callbacks use it so they do not keep
     * a reference to an activity.
     */
    public static Context context = null;

    /**
     * Last keyboard height and visibility measured by the global layout listener in
     * observeGlobalLayoutChange.
     */
    public static int mKeyboardHeight = 0;
    public static boolean mKeyboardIsActive = false;
    /**
     * Last proximity reading. It starts at -1, which no real reading equals, so the first sensor
     * event is always handled.
     */
    private static float mObjectDistance = -1f;

    /**
     * Single-stream video codecs replaced by createVideoMediaEncoder and createVideoMediaDecoder;
     * mIsKeyFrame records whether the last encoded output was a key frame.
     */
    private static MediaCodecVideoEncoder mVideoMediaCodecEncoder = null ;
    private static MediaCodecVideoDecoder mVideoMediaCodecDecoder = null;
    private static boolean mIsKeyFrame = false;

    /**
     * Per-id video encoders, key-frame flags and decoders, used by the overloads that take an int
     * id.
     */
    public static HashMap<Integer,MediaCodecVideoEncoder> mVideoMediaCodecEncoderMap = new HashMap<>();
    public static HashMap<Integer,Boolean> mIsKeyFrameMap = new HashMap<>();
    public static HashMap<Integer, MediaCodecVideoDecoder> mVideoMediaCodecDecoderMap = new HashMap<>();
    /**
     * Live-stream decoders and PCM players, keyed by the String built from the byte[] key passed
     * to createVideoMediaDecoder.
     */
    public static Map<String, MediaCodecAudioDecoderNavaTV> mapAudioObjectDecode = new HashMap<>();
    public static Map<String, MediaCodecVideoDecoderNavaTV> mapVideoObjectDecode = new HashMap<>();
    public static Map<String, AudioPlayPCMFrame> mapAudioTrackObject = new HashMap<>();

    /**
     * Id of the PCM track currently fed by playAudioFrame; empty until the first frame arrives.
     */
    public static String m_OldAudio="";

    /**
     * Audio encoder replaced by createAudioMediaEncoder and used by encodeBufferAudio.
     */
    private static MediaCodecAudioEncoder mAudioMediaCodecEncoder = null;

    public enum HeadsetState {
        UNPLUGGED,
        PLUGGED,
        UNKNOWNSTATE
    }

    /**
     * Starts UNPLUGGED and is updated by MusicIntentReceiver; updateSpeakerphoneState reads it to
     * choose the audio route.
     */
    private static HeadsetState headsetState = HeadsetState.UNPLUGGED;

    private CallNotification mCallNotification;
    /**
     * Holds the audio manager, focus requests and ringtone attributes used by the call and
     * ringtone mode switches. The phone-state watcher exists only on Android 12 and later.
     */
    private CallAudioFocus m_callFocus;
    private CallStateWatcher m_callWatcher;
    /**
     * Set when a call is answered while the app is in the background; isCallInvite reads it and
     * clears it on request.
     */
    private boolean callInvite = false;
    /**
     * Makes the first onResume after onCreate replay the launch intent through onNewIntent.
     */
    private boolean isJustCreated = false;
    private boolean mSkipNext = false;

    /**
     * Marks a request made by singlePermissionRequest, so its result is also reported through
     * permissionGrantStateChanged.
     */
    private boolean mSinglePermissionRequsted = false;

    /**
     * Set by onStop and consumed by the next onResume, which moves VoIP registration from the
     * service back to the client.
     */
    private boolean mIsResumeAfterStop = false;

    /**
     * Set by setIncomingCallIsInProgress and setOnlyDrawerClosed; while either is true, onStop
     * keeps the VoIP client registered.
     */
    private boolean mIsIncomingCallInProgressAtClient = false;
    private boolean mOnlyDrawerClosedAtClient = false;
    private boolean mIsIncomingCallAnsweredFromService = false;

    public String mInputText = "";
    /**
     * Mode value 0 or 1. The "mode" and "TYPE_MODE" extras set it in onNewIntent, and restart
     * flips it.
     */
    public int m_mode = 0;

    /**
     * True while the proximity sensor is covered during a call or in music mode;
     * updateSpeakerphoneState then keeps audio off the loudspeaker.
     */
    private static boolean mIsScreenOff = false;
	
	/**
	 * Set by setRestart and cleared when an intent carrying TYPE_MODE arrives.
	 */
	private boolean mAllowRestart = false;

    /**
     * Starts Play services SMS user consent with a null sender, so a message from any sender can
     * trigger the consent prompt. Both listeners are empty; the message itself arrives through
     * SmsBroadcastReceiver and onActivityResult.
     */
    private void startSmsUserConsent() {
        if (isGooglePlayServicesAvailable()) {
            SmsRetrieverClient client = SmsRetriever.getClient(this);

            Task<Void> task = client.startSmsUserConsent(null);

            OnSuccessListener<Void> successListener = new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                }
            };
            Executor executor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(executor, successListener);
            task.addOnFailureListener(executor, new OnFailureListener() {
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
            // Needs an actionName extra. Names are matched with contains, and previous is tested
            // before play and next.
            String actionName = intent.getExtras().getString("actionName");
            // The native side hears the action too, numbered in this order: previous, play, next.
            if (actionName.contains("actionPrevious")) {
                onSetPlayerPrevious();
                musicNotifyActionSignal(0);
            } else if (actionName.contains("actionPlay")) {
                onSetPlayerPlayPause();
                musicNotifyActionSignal(1);
            } else if (actionName.contains("actionNext")) {
                onSetPlayerNext();
                musicNotifyActionSignal(2);
            }
        }
    };

    /**
     * Any screen-off silences a ringing call; stopRingtone blocks this thread for 500 ms when a
     * player exists.
     */
    private BroadcastReceiver mScreenOffReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopRingtone();
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Logs connection changes only; the binder is not kept.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.i("APP", "Service connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i("APP", "Service disconnected");
        }
    };

    /**
     * Any change under the contacts URI makes native resynchronise its roster. The one-argument
     * onChange forwards to the two-argument one, so the resync runs once per change.
     */
    public class ContactContentObserver extends ContentObserver {
        public ContactContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            synchronizeRoster();
        }
    }
    /**
     * Observers registered in onCreate and unregistered in onDestroy; a field stays null when its
     * registration threw.
     */
    private ContactContentObserver mObserver = null;
    private GalleryObserverExternal mGalleryObserverExternal = null;
    private GalleryObserverInternal mGalleryObserverInternal = null;

    public void checkEmulator(){

        // The GL vendor and renderer are only logged; the emulator decision comes from the
        // detector callback.
        String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
        Log.d("EmulatorCheck", "OpenGL VENDOR: " + vendor);
        Log.d("EmulatorCheck", "OpenGL RENDERER: " + renderer);

        // The detector also treats one extra package name as an emulator sign and includes
        // telephony checks.
        EmulatorDetector detector = EmulatorDetector.with(this);
        detector.setDebug(false);
        detector.addPackageName("com.bluestacks");
        detector.setCheckTelephony(true);

        EmulatorDetector.OnEmulatorDetectorListener callback = new EmulatorDetector.OnEmulatorDetectorListener() {
            @Override
            public void onResult(boolean isEmulator) {
                if (isEmulator) {
                    Log.w(TAG, "Emulator detected based on OpenGL renderer.");
                    // The exit is posted to the main looper 500 ms later, so the toast is created
                    // on the UI thread and has time to show.
                    final Handler handler = new Handler(Looper.getMainLooper());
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
        detector.detect(callback);
    }

    /**
     * Runs every check synchronously on the calling thread, onCreate's in this class, and starts
     * child processes for getprop and which. The first check that flags the device skips the rest,
     * and a flagged device exits after the same delayed toast as checkEmulator.
     */
    public void checkRootDetection(Context context){
        RootBeer rootBeer = new RootBeer(context);
        boolean rooted = false;
        // Each check runs only while no earlier check has flagged the device

        // Root management apps
        if (rootBeer.detectRootManagementApps()) {
            rooted = true;
        }

        // Potentially dangerous apps
        if (!rooted) {
            if (rootBeer.detectPotentiallyDangerousApps()) {
                rooted = true;
            }
        }

        // su binary
        if (!rooted && rootBeer.checkForBinary("su")) {
            rooted = true;
        }

        // busybox binary
        if (!rooted && rootBeer.checkForBinary("busybox")) {
            rooted = true;
        }

        // Dangerous system properties
        if (!rooted) {
            // getprop prints lines such as "[ro.secure]: [0]", so a line containing both a key and
            // its bracketed bad value, for example "[0]" for ro.secure, flags the device.
            HashMap<String, String> propValuesToCheck = new HashMap<>();
            propValuesToCheck.put("ro.debuggable", "1");
            propValuesToCheck.put("ro.secure", "0");
            String[] props;
            try {
                InputStream inputStream = Runtime.getRuntime().exec("getprop").getInputStream();
                if (inputStream != null) {
                    // The \A delimiter makes Scanner return the whole output as one token; empty
                    // output throws NoSuchElementException, and the caught exception leaves props
                    // null.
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
                            String badValue = "[" + propValuesToCheck.get(key) + "]";
                            if (line.contains(badValue)) {
                                QLog.v(key + " = " + badValue + " detected!");
                                rooted = true;
                            }
                        }
                    }
                }
            }
        }

        // System paths mounted read-write: RootBeer reads "mount" and checks its own list of
        // system paths for the rw option
        if (!rooted && rootBeer.checkForRWPaths()) {
            rooted = true;
        }

        // test-keys build tag
        if (!rooted) {
            // Build.TAGS contains test-keys on builds signed with test keys instead of release
            // keys.
            String buildTags = Build.TAGS;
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
                // which prints a path only when su is on PATH, so any output line counts as
                // rooted; any failure counts as not rooted.
                rooted = in.readLine() != null;
            } catch (Throwable t) {
                rooted = false;
            } finally {
                if (process != null) {
                    process.destroy();
                }
            }
        }

        // Native su check, then magisk binary
        if (!rooted) {
            boolean nativeRooted;
            // When RootBeer's native library did not load, the native check is skipped and counts
            // as not rooted; the magisk check below still runs.
            if (!new RootBeerNative().wasNativeLibraryLoaded()) {
                QLog.e("We could not load the native library to test for root");
                nativeRooted = false;
            } else {
                // RootBeer appends "su" to each of its own paths and asks the native check; a
                // result above zero flags the device.
                nativeRooted = rootBeer.checkForRootNative();
            }
            if (nativeRooted || rootBeer.checkForBinary("magisk")) {
                rooted = true;
            }
        }

        if(rooted) {
            Log.w(TAG, "Rooted device detected.");
            final Handler handler = new Handler(Looper.getMainLooper());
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

    /**
     * Starts an asynchronous 720p transcode from inputFile to rootPath and reports progress,
     * completion and failure to native under actionId. Only even percentages are sent, so progress
     * 0.37 gives 37 and is dropped while 0.38 gives 38 and is sent; cancellation is not reported.
     */
    public void compressVideo(int actionId, String inputFile, String rootPath){
        MediaTranscoder.Listener listener = new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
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
            // transcodeVideo returns at once; the listener's callbacks arrive later on the
            // library's threads.
            MediaTranscoder.getInstance().transcodeVideo(sourceMediaFile.getAbsolutePath(), destFile.getAbsolutePath(),
                    new Android720pFormatStrategy(), listener);
        } catch (IOException e) {
            // A transcode that cannot start is reported as failed, and the input is kept.
            listener.onTranscodeFailed(e);
            return;
        }

        // Deleting the input does not wait for the completion or failure callbacks, only for this
        // fixed half-second pause.
        try {
            // Blocks the calling thread for the half second.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        // Delete input file
        if(mDeleteAfterCompress) {
            File fin = new File(inputFile);
            fin.delete();
            mDeleteAfterCompress = false;
        }
    }

    // Check if Google Play Services are available
    public boolean isGooglePlayServicesAvailable(){
        // Checks the installed Play services against the client library's minimum version.
        int playServicesAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Only SUCCESS counts as available; every other status is treated as unavailable.
        return playServicesAvailability == ConnectionResult.SUCCESS;
    }
    /**
     * Only logs the three values.
     */
    public static void call_select_content_event(String name, String content_type, String id)
    {
        Log.d("takmessenger", "_____DEBUG_____ (call_select_content_event) name: " + name + " type: " + content_type + " id: " + id);
    }
    /**
     * 全局Window
     * */
    public static native void answerCallByPush(String photoHash);
    /**
     * JNI native 方法
     * */
    public static native void backKeyPressed();
    public static native void addContactResult(String vid);
    /**
     * The movieHandle passed to these three callbacks is the actionId given to compressVideo.
     */
    public static native void compressVideoCompleted(int movieHandle);
    public static native void compressVideoProgress(int movieHandle, int progress);
    public static native void compressVideoFailed(int movieHandle);
    public static native void disableCallForegroundService();
    public static native void disableTouch();
    public static native void enableTouch();
    /**
     * onKeyDown queries these four native states on every key press to choose the volume stream.
     */
    public static native int getCallState();
    public static native int getGroupVideoCallState();
    public static native void filePicked(String path);
    public static native void audioPicked(String path);
    /**
     * 获取当前实例的句柄来调用当前类的非static方法
     * */
    public static CustomMainActivity getInstance()
    {
        // Null between onStop and the next onStart or onCreate.
        return mInstance;
    }
    /**
     * 外部存储相册变化监听
     * */
    public class GalleryObserverExternal extends ContentObserver {
        /**
         * A null handler makes onChange run on a binder thread, so the native gallery signal is
         * sent from that thread.
         */
        public GalleryObserverExternal()
        {
            super(null);
        }
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Log.d("takmessenger", "onGalleryObserverExternalChange");
            CustomMainActivity.onGalleryObserverChangeSignal();
        }
    }
    /**
     * 内部存储相册变化监听
     * */
    public class GalleryObserverInternal extends ContentObserver {
        public GalleryObserverInternal()
        {
            super(null);
        }
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Log.d("takmessenger", "onGalleryObserverInternalChange");
            CustomMainActivity.onGalleryObserverChangeSignal();
        }
    }
    /**
     * 通过反射获取当前用户的序列号
     * */
    private String getUserSerial()
    {
        // Uses reflection to call the static Process.myUserHandle and then getSerialNumberForUser
        // on the user service, and returns the serial as decimal text. A missing service, missing
        // method, failed invocation or null result gives "". The serial fills the --user argument
        // in huaweiProtectedApps.
        Object userManager = getSystemService(Context.USER_SERVICE);
        if (null == userManager)
            return "";
        try
        {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle");
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null)
            {
                return String.valueOf(userSerial);
            }
        }
        catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {}
        return "";
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("takmessenger", "onCreate");
        // Stored statically before anything else, because the checks that follow and many static
        // helpers use it.
        context = getApplicationContext();
        if (!isAppSignedWithReleaseKey(context))
        {
            Toast.makeText(context, "Binary files changed! App will exit.", Toast.LENGTH_LONG).show();
            forceToFinish();
        }
        // Each check posts its own delayed exit when it finds a problem.
        checkEmulator();
        checkRootDetection(context);
        // 初始化各种服务
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The proximity lock blanks the screen while held and the sensor is covered. The full
        // lock, taken by turnOnFlags, wakes the screen and keeps it on.
        mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "INFO2");
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "INFO");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        m_callFocus = new CallAudioFocus(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // Each ringing or off-hook state of the phone puts the app's call on hold and idle
            // resumes it, once mLoadFinished is true.
            m_callWatcher = new CallStateWatcher(context, new CallStateListener() {
                @Override
                public void onCallStateChanged(int state) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                        {
                            Log.d("takmessenger", "CALL_STATE_IDLE");
                            if (mLoadFinished)
                                CustomMainActivity.callHold(false);
                            break;
                        }
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        {
                            Log.d("takmessenger", "CALL_STATE_OFFHOOK");
                            if (mLoadFinished)
                                CustomMainActivity.callHold(true);
                            break;
                        }
                        case TelephonyManager.CALL_STATE_RINGING:
                        {
                            Log.d("takmessenger", "CALL_STATE_RINGING");
                            if (mLoadFinished)
                                CustomMainActivity.callHold(true);
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
        }
        // Set here, before onStart, so that onCreate's own helpers such as
        // observeGlobalLayoutChange can reach the instance.
        mInstance = this;
        mWindow = getWindow();
        m_audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        /**
         * 推送启动app，添加锁屏Flag
         * */
        if (mStartedFromFireBase)
        {
            // Launched from a push: the window shows over the lock screen and keeps the screen on;
            // Android 8.1 and later also get the activity-level setters.
            mWindow.addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            {
                mInstance.setShowWhenLocked(true);
                mInstance.setTurnScreenOn(true);
            }
        }
        /**
         * 初始化异常捕获
         * */
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        // Keys must be the same bit codes that getPermissionString and permissionRequest switch
        // on, because the bulk loop looks permissions up by bit.
        mPermissions = new SparseArray<>();
        mPermissions.put(PERMISSION_GRANTED_CAMERA, Manifest.permission.CAMERA);
        // Android 12 Bluetooth
        mPermissions.put(PERMISSION_GRANTED_BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        mPermissions.put(PERMISSION_GRANTED_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        mPermissions.put(PERMISSION_GRANTED_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        mPermissions.put(PERMISSION_GRANTED_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        mPermissions.put(PERMISSION_GRANTED_MICROPHONE, Manifest.permission.RECORD_AUDIO);
        mPermissions.put(PERMISSION_GRANTED_PHONE, Manifest.permission.READ_PHONE_STATE);
        mPermissions.put(PERMISSION_GRANTED_SMS, Manifest.permission.RECEIVE_SMS);
        mPermissions.put(PERMISSION_GRANTED_STORAGE_READ, Manifest.permission.READ_EXTERNAL_STORAGE);
        mPermissions.put(PERMISSION_GRANTED_STORAGE_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mPermissions.put(PERMISSION_GRANTED_CONTACTS_READ, Manifest.permission.READ_CONTACTS);
        // Android 13 Media
        mPermissions.put(PERMISSION_GRANTED_AUDIO, Manifest.permission.READ_MEDIA_AUDIO);
        mPermissions.put(PERMISSION_GRANTED_VIDEO, Manifest.permission.READ_MEDIA_VIDEO);
        mPermissions.put(PERMISSION_GRANTED_IMAGE, Manifest.permission.READ_MEDIA_IMAGES);
        // Android 13 POST Notifications
        mPermissions.put(PERMISSION_GRANTED_POST_NOTIFICATIONS, Manifest.permission.POST_NOTIFICATIONS);

        // On devices matched by isSamsungDevice with Android 10 or later, content extends under
        // the system bars and RootViewDefCallback handles insets. The later not-branch installs
        // the layout listener on every other device, so exactly one of the two paths runs.
        if(isSamsungDevice() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Log.d("takmessenger", "phone is samsung!");
            // 内容延伸到系统栏下方，由回调处理insets
            WindowCompat.setDecorFitsSystemWindows(mWindow, false);
            // The same callback object serves as both the insets animation callback and the insets
            // listener of the content view.
            RootViewDefCallback defCallback = new RootViewDefCallback(7, 8);
            ViewCompat.setWindowInsetsAnimationCallback(getWindow().getDecorView().findViewById(android.R.id.content), defCallback);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), defCallback);
        }
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        isJustCreated = true;
        // Bluetooth is initialised only when no headset is already available.
        if(!BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
            BluetoothManager.getInstance().initBluetooth(context);
        if(!(isSamsungDevice() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q))
        {
            Log.d("takmessenger", "phone is not samsung!");
            CustomMainActivity.observeGlobalLayoutChange();
        }
        // Created here and registered in onResume, so it is active only while the activity is
        // resumed.
        mMusicIntentReceiver = new MusicIntentReceiver();
        // 监听相册变化
        try
        {
            mGalleryObserverExternal = new GalleryObserverExternal();
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mGalleryObserverExternal);
        }
        catch (Exception e)
        {
            Log.d("takmessenger", "GalleryObserverExternal exception");
        }
        try
        {
            mGalleryObserverInternal = new GalleryObserverInternal();
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, mGalleryObserverInternal);
        }
        catch (Exception e)
        {
            Log.d("takmessenger", "GalleryObserverInternal exception");
        }
        // On Android 13 and later the export flag is passed explicitly when registering each
        // receiver.
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mAlarmReceiver = new AlarmReceiver();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mAlarmReceiver, connectivityFilter, RECEIVER_EXPORTED);
        else
            registerReceiver(mAlarmReceiver, connectivityFilter);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mMusicActionReceiver, new IntentFilter("TRACKS_TRACKS"), RECEIVER_EXPORTED);
        else
            registerReceiver(mMusicActionReceiver, new IntentFilter("TRACKS_TRACKS"));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_EXPORTED);
        else
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mIdleReceiver = new BroadcastReceiver()
        {
	    	@Override
	    	public void onReceive(Context context, Intent intent)
	    	{
		    	// Entering doze clears mNativeActive; leaving doze only logs.
		    	if (((PowerManager)(context.getSystemService(Context.POWER_SERVICE))).isDeviceIdleMode())
		    	{
				    Log.d(TAG, "###############Enter Doze Mode 0");
				    CustomMainActivity.mNativeActive = false;
				    Log.d(TAG, "###############Enter Doze Mode 1");
		    	}
		    	else
		    	{
				    Log.d(TAG, "###############Exit Doze Mode");
		    	}
	    	}
        };
        IntentFilter idleFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mIdleReceiver, idleFilter, RECEIVER_EXPORTED);
        else
            registerReceiver(mIdleReceiver, idleFilter);
        try
        {
            // A null handler makes contact changes arrive on a binder thread.
            mObserver = new ContactContentObserver(null);
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserver);
        }
        catch(Exception e)
        {
            Log.d("takmessenger", "ContactContentObserver exception");
        }
        // Creates the music player singleton with this activity; the onSetPlayer methods reach the
        // same instance.
        MusicPlayer.getInstance(this);
        // Hands this activity to the update downloader.
        GooglePlayStoreUpdateDownloader.updateCustomActivity(this);
        // Xiaomi stops background services unless the user allows them in its own settings.
        if (isXiaomiDevice())
            showXiaomiDialog();
    }

    private static boolean containsSamsung(String value)
    {
        // Locale.US keeps lowercasing independent of the user's locale; in Turkish, for example,
        // "I" lowercases to a dotless i.
        if(value == null)
            return false;
        else
            return value.toLowerCase(Locale.US).contains("samsung");
    }

    /**
     * 校验签名的SHA-256摘要是否与发布签名一致
     * */
    private static boolean checkSignatures(Signature[] signatures) throws NoSuchAlgorithmException
    {
        // Hashes each certificate with SHA-256 and Base64-encodes it without line breaks; the
        // first match returns true. digest() resets the MessageDigest, so one instance serves
        // every signature. An empty array returns false; a null array throws, and
        // isAppSignedWithReleaseKey turns that into false.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures)
        {
            String currentSignature = Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP);
            Log.d("takmessenger", "currentSignature: " + currentSignature);
            if ("P/Ip63UMcuoaEHa30r8k2bxjez9cHi9fGNAwOZxm7AY=".equals(currentSignature))
                return true;
        }
        return false;
    }

    /**
     * The first child of the content frame, which holds the Qt view; null when the frame has no
     * children.
     */
    public static View getRootView(Activity activity)
    {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Resolves an avatar id to a bitmap, falling back to the smallnotify drawable.
     */
    private Bitmap getAvatar(String id)
    {
        // An empty id, "0" or the default person image goes straight to the fallback icon.
        if(id.length() != 0 && !id.equals("0") && !id.equals(":/platform/images/person.png"))
        {
            //try to search in the cache directory for a self store photo of given  vid
            int sid = id.indexOf("hash:");
            // Ids containing "hash:" name a cached profile photo. The text after the first five
            // characters is cut to 40 characters plus ".jpg", so "hash:" followed by 64 hex digits
            // becomes the first 40 digits with ".jpg"; a shorter hash is used unchanged. A missing
            // file falls back to the icon.
            if(sid != -1)
            {
                String profileHash = id.substring(5);
                if (profileHash.length() >= 40)
                    profileHash = profileHash.substring(0, 40) + ".jpg";
                String path = getOutputMediaDir() + "user_profiles/" + profileHash;
                File imgFile = new File(path);
                if (imgFile.exists())
                    return BitmapFactory.decodeFile(path);
            }
            else
            {
                try
                {
                    // Other ids are treated as contact photo URIs. Without contact permission
                    // getContactPhoto returns null, the length access throws, and the catch falls
                    // through to the icon.
                    byte[] photoData = getContactPhoto(id);

                    return BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                }
                catch(Exception e)
                {
                }
            }
        }
        //use default self icon
        return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.smallnotify);
    }

    /**
     * 读取输入流的全部字节
     * */
    private byte[] getBytes(InputStream inputStream) throws IOException
    {
        // Copies the stream in 1 KB chunks until read returns -1; an empty stream gives an empty
        // array.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1)
        {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * 读取联系人头像，无通讯录权限时返回null
     * */
    private byte[] getContactPhoto(String uri)
    {
        // Returns null without READ_CONTACTS permission or when the URI cannot be read;
        // try-with-resources closes the stream.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                try (InputStream photo = getContentResolver().openInputStream(Uri.parse(uri)))
                {
                    return getBytes(photo);
                }
            }
            catch (IOException e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * 分享文件
     * */
    public void shareOut(int type, String name, String extension)
    {
        String path = "";
        // Types 1 to 4 select the image, video, audio or file subfolder of the files directory;
        // any other type leaves path empty, so the file is looked up in the files directory
        // itself.
        if(type == 1)
        {
            path = "image";
        }
        else if(type == 2)
        {
            path = "video";
        }
        else if(type == 3)
        {
            path = "audio";
        }
        else if(type == 4)
        {
            path = "file";
        }
        Context context = getApplicationContext();
        // Share Intent
        File fileShare = new File(context.getFilesDir(), path);
        File toShareFile = new File(fileShare, name);
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under a path that provider exposes, otherwise getUriForFile throws
        // IllegalArgumentException. The extension argument is used as the MIME type of the share.
        Uri contentUri = FileProvider.getUriForFile(context, "org.qtproject.example.takmessenger.fileprovider", toShareFile); // 获取文件的Uri
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(extension);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(shareIntent, "Share from Nava"));
    }

    /**
     * 通话模式开关
     * */
    public void turnOnCallMode(boolean on)
    {
        // get audio manager
        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Switching on sets communication mode, takes exclusive transient focus and routes audio
        // to a Bluetooth headset when one is available; switching off undoes each step.
        if(on)
        {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_callFocus.audioManager.requestAudioFocus(m_callFocus.callFocusRequest);
            else
                m_callFocus.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            if(BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
                BluetoothManager.getInstance().routeAudioToBluetooth();
        }
        else
        {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // The legacy abandon call covers older releases and the case where no focus request
            // was built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_callFocus.callFocusRequest != null)
                m_callFocus.audioManager.abandonAudioFocusRequest(m_callFocus.callFocusRequest);
            else
                m_callFocus.audioManager.abandonAudioFocus(null);
            if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
                BluetoothManager.getInstance().disableBluetoothSCO();
        }
    }

    /**
     * 铃声模式开关
     * */
    public void turnOnRingtoneMode(boolean on)
    {
        Log.d(TAG, "turnOnRingtoneMode: " + String.valueOf(on));
        // Changes only audio focus, not the audio mode; the ringtone player itself is started by
        // playRingtone.
        if(on)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_callFocus.audioManager.requestAudioFocus(m_callFocus.ringtoneFocusRequest);
            else
                m_callFocus.audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else
        {
            // The ringtone focus is given up whatever the audio mode; the app never sets
            // MODE_RINGTONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_callFocus.ringtoneFocusRequest != null)
                m_callFocus.audioManager.abandonAudioFocusRequest(m_callFocus.ringtoneFocusRequest);
            else
                m_callFocus.audioManager.abandonAudioFocus(null);
        }
    }
    public void playRingtone()
    {
        try
        {
            // Any failure, including in vibratePhone, is logged and no ringtone plays.
            vibratePhone();
            // Plays the system default ringtone through the ringtone attributes held by
            // m_callFocus; prepare runs synchronously on the calling thread.
            Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
            // The static field always refers to the most recently created player; it loops until
            // stopped, so a player still ringing is released before it is replaced.
            if (m_ringtonePlayer != null)
                m_ringtonePlayer.release();
            m_ringtonePlayer = new MediaPlayer();
            m_ringtonePlayer.setLooping(true);
            m_ringtonePlayer.setAudioAttributes(m_callFocus.ringtoneAttributes);
            m_ringtonePlayer.setDataSource(context, uri);
            m_ringtonePlayer.prepare();
            m_ringtonePlayer.start();
        }
        catch(Exception e){
            logException(e);
        }
    }

    /**
     * 通过基站信息请求坐标
     * */
    private boolean RqsLocation(int latitude, int longitude, int[] coordinate)
    {
        Boolean ret = false;
        try
        {
            URL url = new URL("http://www.google.com/glm/mmap");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.connect();

            OutputStream outputStream = connection.getOutputStream();
            WriteData(outputStream, latitude, longitude);

            InputStream inputStream = connection.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            dataInputStream.readShort();
            dataInputStream.readByte();

            int errorCode;
            errorCode = dataInputStream.readInt();
            if (errorCode == 0)
            {
                coordinate[0] = dataInputStream.readInt();
                coordinate[1] = dataInputStream.readInt();

                ret = true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * 写入请求坐标的数据
     * */
    private void WriteData(OutputStream out,int latitude,int longitude) throws IOException
    {
        // Writes a fixed sequence of fields, big-endian, with each writeUTF prefixed by a two-byte
        // length. The two caller values sit after the fixed header and are followed by four zero
        // ints; flush sends the data before RqsLocation reads the reply.
        DataOutputStream dataOutputStream = new DataOutputStream(out);

        dataOutputStream.writeShort(21);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeUTF("en");
        dataOutputStream.writeUTF("Android");
        dataOutputStream.writeUTF("1.0");
        dataOutputStream.writeUTF("Web");
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeUTF("");
        dataOutputStream.writeInt(latitude);
        dataOutputStream.writeInt(longitude);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.flush();
    }

    public static native void checkLocationServiceStateSignal(String data);
    /**
     * true is passed while the phone is ringing or off-hook, or when onStart finds a call already
     * under way; false once the phone is idle again.
     */
    public static native void callHold(boolean holdState);
    public static native void callHoldStreaming(int holdState);
    public static native void closeStreaming();
    public static native void dialFromOtherApp(String calleeVid);
    /**
     * 创建.nomedia文件
     */
    private void createNoMediaFile(String path)
    {
        // Creates the .nomedia marker only when it is missing, so media scanners skip the folder;
        // a creation failure is only printed.
        final File noMediaFile = new File(path, ".nomedia");
        if (!noMediaFile.exists())
        {
            try
            {
                noMediaFile.createNewFile();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    /**
     * 递归删除目录或文件
     */
    public static boolean deleteDir(File dir)
    {
        // Deletes children before their directory. The first failure returns false at once,
        // leaving the remaining entries; a null or non-existent path also returns false.
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }

    public static native void loadMusicTag(String tag);
    public static native void ringtonePicked(String path);
    public static native void videoPicked(String path);
    public static native void imagePicked(String path);
    public static native void videoCaptured(String path);
    public static native void imageCaptured(String path);
    public static native void openCallDialog();
    /**
     * Receives mPermissionsGranted, the sum of granted bit codes, or 0 when the request was
     * refused or cancelled.
     */
    public static native void permissionGrantState(int state);
    /**
     * Sent only for requests made by singlePermissionRequest, with the permission's bit code.
     */
    public static native void permissionGrantStateChanged(boolean state, int permission);
    public static native void permissionGrantStateBulk(int size);
    public static native void msgToSendFromOtherApp(String msg);
    public static native void openChannelDialog(int sessionId);
    public static native void smsCodeReceivedSignal(String smsBody);
    public static native void openDialPad(String param);
    public static native void openChat( int channelId, boolean isRoom );
    public static native void openChatStr( String channelIdAnyType, String channelType, String isRoom );
    public static native void onGalleryObserverChangeSignal();
    public static native void onReadPushToken(String token);
    public static native void navaNewUpdateIsAvailableSignal();
    public static native void videoCallPushReceived( String title, String body);
    public static native void topup_result_web_signal( String title, String description, String status );
	public static native void playerStateSignal( int playerId, int chatId, boolean isPlay, int trackIndex, int position, int duration );
    public static native void musicNotifyActionSignal(int MusicNotificationAction);
    public static native void hangupCall(String param);
    public static native boolean isCallInProgress();
    public static native void jniHangUp();
    public static native void jniAnswerCall();
    public static native void groupVideoCallHandler(int chatId, String callStatus, String participants);
    public static native boolean isGroupVideoCallActive();
    public static native void hangupCurrentCall();
    public static native void stopUploading(int filePath);
    public static native void notifiedKeyboardRectangle(final int x, final int y, final int width, final int height, final int virtualKeyboardHeight, final boolean isActive);
    public static native void setKeyboardYTranslation(final int value);
    public static native void setKeyboardHeight(final int value);
    public static native void setKeyboardActive(boolean bool);
    public static native void synchronizeRoster();
    public static native boolean isStreamingActive();
    public static native void openStreamingDialog();
    public static native void voipClientRegister();
    public static native void voipClientUnregister();

    /**
     * This and the other capture and pick methods open NativeDialogActivity with an intent name
     * and no extra.
     */
    public void captureImage(){
        startNativeActivity("CAPTURE_IMAGE", "", "");

    }
    public void captureAudio(){}

    public void captureVideo(){
        startNativeActivity("CAPTURE_VIDEO", "", "");
    }


    public void callNumber(String number){
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so it needs
        // no CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        startActivity(intent);
    }

    public void appUpdater(String link){
        // Opens the link in whichever app handles it, in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    private boolean isCallable(Intent intent) {
        // True when at least one activity can handle the intent as a default action.
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public void backToLastOrientation() {
        mInstance.setRequestedOrientation(mLastRequestedOrientation);
    }

    public void backToLastOrientationAndUnlock() {
        // The first call is overridden by backToLastOrientation, so the final orientation is the
        // saved one.
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        backToLastOrientation();
    }

    public void addContact(String number)
    {
        // The second argument of startNativeActivity becomes the extra's key, so the number
        // travels under ADD_CONTACT_EXTRA_PHONE_NUMBER.
        startNativeActivity("ADD_CONTACT", "ADD_CONTACT_EXTRA_PHONE_NUMBER", number);
    }
    public void addContactNew(String name, String phone)
    {
        // getContactIdByPhone returns a raw contact id, or 0 when no phone row holds exactly this
        // number.
        int id = getContactIdByPhone(phone);
        Log.d("takmessenger", String.valueOf( id ));
        ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
        if ( id == 0 ) {
            // New contact: operation 0 inserts a raw contact with no account, and operations 1 and
            // 2 insert its name and phone rows. Their back reference to index 0 is replaced by the
            // id that operation 0 produced.
            int rawContactInsertIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert (RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build());

            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());

            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .build());
        } else {
            // Existing raw contact: only its structured-name row is updated. The split name parts
            // are blanked so the new display name is the only name data.
            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + "=?",
                            new String[]{
                                    String.valueOf(id), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                            })
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, "")
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, "")
                    .build());

        }

        try {
            // applyBatch applies all operations or throws; a failure is logged and mSkipNext stays
            // unchanged.
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            mSkipNext = true;
        } catch (Exception e){
            logException(e);
        }
    }

    private static void logException(Exception e) {
        // Writes the full stack trace into a single debug log entry.
        Writer w = new StringWriter();
        PrintWriter ww = new PrintWriter(w);
        e.printStackTrace(ww);
        Log.d("takmessenger", w.toString());
    }

    public static void showFlashMsg(final String message, final String from)
    {
        // Does nothing without a live instance; the dialog is built on the UI thread. The text is
        // the message, a newline, "from:" and the sender, so "hi" from "x" reads "hi\nfrom:x".
        final Activity inst = mInstance;
        if (inst != null) {
            inst.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(mInstance);
                    builder.setMessage(message.concat("\nfrom:").concat(from));
                    builder.setTitle("takmessenger");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int which) { }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                }
            });
        }
    }

    private boolean showPermissionSettingsRequest(final String title, final String rationaleMessage,
                                                  final String yesString, final String noString) {
        // Shows a blocking yes/no dialog and returns true only when the user chose to open the
        // settings screen. The caller must not be on the UI thread, because the dialog's buttons
        // also wait on the barrier from the UI thread.
        Log.d("takmessenger","PERMISSION SETTING: " + title + " ," + rationaleMessage);
        mPermissionRequested = true;
        // Reset before the dialog is posted, so a barrier left broken by an earlier round cannot
        // make this round fail at once.
        mPermissionRationaleBarrier.reset();
        final Activity inst = mInstance;
        // Cleared first, so every path except the positive button returns false, including the
        // path with no live instance, which returns without showing anything.
        mNeedPermissionIntent = false;
        if (inst != null) {
            inst.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("takmessenger","FIRST_PART");


                    AlertDialog ad = new AlertDialog.Builder(mInstance)
                            .setMessage(rationaleMessage)
                            .setTitle(title)
                            .setPositiveButton (yesString, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Written before the barrier; CyclicBarrier makes writes made
                                    // before await visible to the other party after it.
                                    mNeedPermissionIntent = true;
                                    startNativeActivity("APP_SETTINGS_OVERLAY", "", "");
                                    dialog.dismiss();
                                    awaitPermissionRationale();
                                }
                            })
                            .setNegativeButton(noString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    awaitPermissionRationale();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    Log.d("takmessenger", "TRY_TO_SHOW_ALERT_DIALOG");
                    ad.show();
                }
            });
            // Waits here, off the UI thread, until a button of the dialog has been pressed.
            awaitPermissionRationale();
        }
        Log.d("takmessenger","SECOND_PART");
        mPermissionRequested = false;

        return mNeedPermissionIntent;
    }

    /**
     * The caller of showPermissionSettingsRequest and the button of its dialog meet here, so the
     * caller returns the answer.
     */
    private static void awaitPermissionRationale() {
        try {
            // On interruption or a broken barrier the error is logged and the caller continues
            // with whatever mNeedPermissionIntent holds.
            mPermissionRationaleBarrier.await();
        } catch (InterruptedException | BrokenBarrierException e) {
            logException(e);
        }
    }

    public void adjustRingVolume() {
        // Player volume is the ring stream level divided by 5, so level 3 gives 0.6 on both
        // channels.
        float vol = getRingVolumeLevel() / 5.0f;
        if (m_ringtonePlayer != null) {
            m_ringtonePlayer.setVolume(vol, vol);
        }
    }

    public void bringToFront(){
        // Restarts this activity in a new task so that it comes to the foreground.
        Intent i = new Intent(this, CustomMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
    }

    public void callFloatingWidgetStart(String from, String number, String accountId){
        // The floating widget service receives the caller name and number only.
        FloatingWidgetService.start(this, from, number);
    }

    public void callFloatingWidgetStop(int widgetId){
        // Stops the floating widget service whatever widgetId is given.
        stopService(new Intent(this, FloatingWidgetService.class));
    }

    private void showXiaomiDialog() {
        // Positive opens the battery settings of these devices, negative opens their auto-start
        // screen, and neutral just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Enable Background Service")
                .setMessage(
                        "To keep the app running correctly on Xiaomi devices:\n\n" +
                                "1. Set Battery \u2192 No restrictions\n" +
                                "2. Enable Auto-start\n" +
                                "3. Lock app in recent apps\n\n" +
                                "Please apply these settings."
                )
                .setPositiveButton("Open Settings", (d, w) ->
                        BatteryOptimizationHelper.openXiaomiBattery(this)
                )
                .setNegativeButton("Auto Start", (d, w) ->
                        BatteryOptimizationHelper.openXiaomiAutoStart(this)
                )
                .setNeutralButton("Cancel", null)
                .show();
    }

    private void updateSpeakerphoneState() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The mode is set on every call, including the UNKNOWNSTATE case, where neither branch
        // changes the route.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Plugged, or unplugged with the screen blanked by proximity: the loudspeaker goes off and
        // a Bluetooth headset, if any, takes the audio. Unplugged with the screen on: the
        // loudspeaker goes on and Bluetooth SCO is turned off.
        if (headsetState == HeadsetState.PLUGGED || (headsetState == HeadsetState.UNPLUGGED && mIsScreenOff)) {
            if (audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(false);
            if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
                BluetoothManager.getInstance().routeAudioToBluetooth();
        } else if (headsetState == HeadsetState.UNPLUGGED && !mIsScreenOff) {
            if (!audioManager.isSpeakerphoneOn()) audioManager.setSpeakerphoneOn(true);
            if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
                BluetoothManager.getInstance().disableBluetoothSCO();
        }
    }

    public void checkBluetoothRoute()
    {
        // Routes audio to Bluetooth only when a headset is available.
        if (isBluetoothHFAvailable() ) {
            BluetoothManager.getInstance().routeAudioToBluetooth();
        }
    }

    private void startCallWorkerForeground() {

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The same receiver, request code 0 and flags always yield the same PendingIntent, so
        // cancel removes any earlier alarm and at most one stays pending.
        Intent intent = new Intent(this, CallAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pi);

        // Fires once, 5 seconds after now on the elapsed-time clock, waking the device and running
        // even in doze.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000L,
                pi
        );

    }

    private boolean isIncomingCallServiceRunning() {
        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        // On Android 8 and later getRunningServices lists only the caller's own services, which is
        // all this lookup needs.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IncomingCallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopIncomingCallService() {
        // Stops the incoming-call service only when it is running.
        if (isIncomingCallServiceRunning()) {
            Context appContext = getApplicationContext();
            Intent serviceIntent = new Intent(
                    appContext,
                    IncomingCallService.class
            );
            appContext.stopService(serviceIntent);
        }
    }

    private boolean isCallServiceRunning() {
        ActivityManager manager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void voipReset() {

        // The action is delivered with startForegroundService and only when the service already
        // runs, so these helpers never start it.
        if (isCallServiceRunning()) {
            Intent intent = new Intent(this, CallService.class);
            intent.setAction("VOIP_RESET");
            startForegroundService(intent);
        }
    }

    private void voipServiceRegister() {
        if (isCallServiceRunning()) {
            // IS_ALLOWED_TO_REGISTER tells the service whether it may register; unregister sends
            // false.
            Intent intent = new Intent(this, CallService.class);
            intent.setAction("VOIP_REGISTER");
            intent.putExtra("IS_ALLOWED_TO_REGISTER", true);
            startForegroundService(intent);
        }
    }

    private void voipServiceUnregister() {
        if (isCallServiceRunning()) {

            Intent intent = new Intent(this, CallService.class);
            intent.setAction("VOIP_UNREGISTER");
            intent.putExtra("IS_ALLOWED_TO_REGISTER", false);
            startForegroundService(intent);

        }
    }

    public static void observeGlobalLayoutChange()
    {
        // Static and run once; it needs mInstance, which onCreate sets before calling it.
        if (!mObserveGlobalLayoutChange ) {
            final View myRootView = getRootView(mInstance);
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // LAYOUT_STABLE is reapplied on every layout pass.
                    mInstance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    Rect outRect = new Rect();
                    mInstance.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                    mKeyboardRectangle = new Rect();
                    // The visible frame shrinks by the keyboard's height while the keyboard is
                    // shown.
                    myRootView.getWindowVisibleDisplayFrame(mKeyboardRectangle);

                    Point size = new Point();
                    mInstance.getWindowManager().getDefaultDisplay().getSize(size);
                    int sourceHeight = size.y;

                    int statusBarHeight = 0;
                    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if(resourceId > 0){
                        statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                    }

                    // Huawei reports the visible frame below the status bar
                    int offset = 0;
                    if (isHuaweiDevice()) {
                        // On these devices the top of the visible frame is subtracted as well.
                        offset = outRect.top;
                    }

                    int heightDifference = (mKeyboardRectangle.bottom - mKeyboardRectangle.top);
                    // Keyboard height is the display height minus the visible frame height minus
                    // the offset. With a display 2000 px tall, a visible frame 1200 px tall and no
                    // offset, it is 800.
                    int virtualKeyboardHeight = sourceHeight - heightDifference - offset;
                    Log.d("takmessenger", "SourceHeight: " + sourceHeight + ", VirtualKeyBoardHeight: " + virtualKeyboardHeight + ", bottom: " + mKeyboardRectangle.bottom+ ", top: " + mKeyboardRectangle.top+ ", screenHeight: " + sourceHeight  +", outRect.top: " + outRect.top);

                    // More than 15 % of the display counts as a shown keyboard: 800 > 300 is
                    // shown, and 40 px of navigation bar is not.
                    if (virtualKeyboardHeight > sourceHeight * 0.15) {
                        mKeyboardIsActive = true;
                        Log.d("takmessenger", "Software Keyboard was shown");
                    } else {
                        mKeyboardIsActive = false;
                        Log.d("takmessenger", "Software Keyboard was not shown");
                    }

                    mKeyboardHeight = virtualKeyboardHeight;
                    // Sent to native on every layout pass, whether or not anything changed.
                    notifiedKeyboardRectangle( mKeyboardRectangle.centerX(), mKeyboardRectangle.centerY(), mKeyboardRectangle.width(), heightDifference, virtualKeyboardHeight, mKeyboardIsActive );


                }
            };
            myRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            mObserveGlobalLayoutChange = true;
        }
    }

    public static int pxToDp(int px) {
        // Divides by the density and truncates, so 100 px at density 2.75 gives 36 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    private void locationServiceAlertDialog() {
        locationServiceAlertDialog("Location Services is disabled in your device. Would you like to enable it?");
    }

    public String checkLocationServiceState() {
        // "0&0" means neither provider is enabled, and the user is asked to open the location
        // settings.
        String state = checkLocationServiceStateForSignal();
        if (state.equals("0&0")) {
            locationServiceAlertDialog();
        }
        return state;
    }

    // Returns "<gps>&<network>", each 1 when the provider is enabled
    public String checkLocationServiceStateForSignal() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // GPS counts only when the device has the feature, so a device without GPS reports "0&"
        // followed by the network state, such as "0&1".
        boolean hasGps = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        return (hasGps && gpsEnabled ? "1&" : "0&") + (networkEnabled ? "1" : "0");
    }

    public void clearApplicationData() {
        File cacheDirectory = getApplicationContext().getCacheDir();
        // The data directory is the parent of the cache directory. Everything in it except "lib"
        // is deleted, including databases and preferences.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                }
            }
        }
        clearBadge(-1000);
    }
    public void clearCache() {
        try {
            // deleteDir reports failure by returning false, so the toast appears only when
            // something throws.
            File cacheDir = getApplicationContext().getCacheDir();
            deleteDir(cacheDir);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "No cache file.", Toast.LENGTH_SHORT).show();
        }
    }

    public void clearBadge(int incomingCallsCount) {
    }

    public void changeNotificationBarColor(final int color)
    {
        // Runs on the UI thread. The system-bar background flag must be set for setStatusBarColor
        // to take effect; color is an ARGB int.
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(color);
            }
        });
    }

    public static boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;

        // Matches when any of manufacturer, brand or device contains the word, in any case.
        return containsSamsung(manufacturer) || containsSamsung(brand) || containsSamsung(device);
    }

    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;


        // Lowercases with the default locale.
        return (manufacturer.toLowerCase().contains("huawei") || brand.toLowerCase().contains("huawei") );

    }

    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return (manufacturer.toLowerCase().contains("xiaomi") || brand.toLowerCase().contains("xiaomi"));
    }

    private void huaweiProtectedApps() {
        try {
            // Runs an am start command for the protected-apps screen of these devices; output and
            // exit status are not read.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    public static boolean isAppSignedWithReleaseKey(Context context) {

        try {
            PackageManager pm = context.getPackageManager();

            // From Android 9, getApkContentsSigners gives the current signer, taking key rotation
            // into account; older releases read the legacy signature array. Any exception counts
            // as not signed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                SigningInfo signingInfo = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo;

                return signingInfo != null &&
                        checkSignatures(signingInfo.getApkContentsSigners());

            } else {
                return checkSignatures(
                        pm.getPackageInfo(
                                context.getPackageName(),
                                PackageManager.GET_SIGNATURES
                        ).signatures
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void createAudioInputOutput(int sampleRate, int channels, int bitsPerSample, int bytesPerBuffer, boolean usePlatformAEC, boolean usePlatformNoiseSuppressor, boolean isLiveStreaming) {
        Log.d( "takmessenger", "[call_event] sampleRate: " + String.valueOf(sampleRate) + ",channels: " + String.valueOf(channels) + ",bitsPerSample: " + String.valueOf(bitsPerSample) + ",bytesPerBuffer: " + String.valueOf(bytesPerBuffer) + ",usePlatformAEC: " + String.valueOf(usePlatformAEC) + ",usePlatformNoiseSuppressor: " + String.valueOf(usePlatformNoiseSuppressor) + ",isLiveStreaming: " + String.valueOf(isLiveStreaming));
        // Does nothing when an instance already exists.
        if(mAudioInputOutput == null) {
            mAudioInputOutput = AudioInputOutput.createAudioInputOutput(sampleRate, channels, bitsPerSample, bytesPerBuffer, usePlatformAEC, usePlatformNoiseSuppressor, isLiveStreaming);
        }
    }

    /**
     * Each call replaces the single static audio encoder, releasing the one before.
     */
    public void createAudioMediaEncoder(int sampleRate, int channels, int bitsPerSample) {
        if (mAudioMediaCodecEncoder != null)
            mAudioMediaCodecEncoder.release();
        // The previous encoder is released before the new one is assigned.
        mAudioMediaCodecEncoder = org.elletor.voip.MediaCodecAudioEncoder.createMediaCodecAudioEncoder(sampleRate, channels, bitsPerSample);
    }

    public void createShortcutIcon(String notificationSender, String avatarUrl, int shortcutType, int shortcutTypeId) {
        // Asks the launcher through the legacy INSTALL_SHORTCUT broadcast to add a shortcut that
        // reopens this activity. The shortcut carries SHORTCUT-TYPE and SHORTCUT-TYPE-ID, which
        // onNewIntent turns into openChat or openChannelDialog. An empty avatarUrl uses the app
        // icon, otherwise getAvatar's bitmap. The preference is written whether or not the
        // launcher accepted the broadcast.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        Intent shortcutIntent = null;
        shortcutIntent = new Intent(getApplicationContext(), CustomMainActivity.class);

        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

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

        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("PREF_KEY_SHORTCUT_ADDED", true);
        // commit writes the preference synchronously on the calling thread.
        e.commit();
    }

    public void createVideoMediaCodec(int width, int height, int videoBitrate, int videoFps) {
        // The encoder and decoder share the frame size; only the encoder takes bitrate and fps.
        createVideoMediaEncoder(width, height, videoBitrate, videoFps);
        createVideoMediaDecoder(width, height);
    }

    public void createVideoMediaDecoder(int width, int height) {
        // The previous decoder is released before it is replaced.
        if (mVideoMediaCodecDecoder != null)
            mVideoMediaCodecDecoder.release();
        mVideoMediaCodecDecoder = org.elletor.voip.MediaCodecVideoDecoder.createMediaCodecVideoDecoder(width, height);
    }

    public void createVideoMediaDecoder(int width, int height, int id) {
        // A later call with the same id replaces the map entry.
        mVideoMediaCodecDecoderMap.put(id, MediaCodecVideoDecoder.createMediaCodecVideoDecoder(width, height));
    }

    public void createVideoMediaDecoder(int audioSampleRate,int audioChannels,int audioBitsPerSample,int videoWidth, int videoHeight, int videoBitrate, int videoFps, byte[] key) {
        // All three objects are stored under the same key string built from key; the decodeBuffer
        // overloads with a key and playAudioFrame look them up with it.
        initAudioObject(audioSampleRate,audioChannels,audioBitsPerSample,key);
        initVideoObject(videoWidth,videoHeight,key);
        initAudioTrackObject(audioSampleRate,audioChannels,key);

        Log.d( "takmessenger", "############# JAVA  "+audioSampleRate+"    "+audioChannels+"    "+audioBitsPerSample+"    "+videoWidth+"    "+videoHeight+"    "+videoBitrate+"    "+videoFps+"  -----  "+new String(key));
    }

    public void createVideoMediaEncoder(int width, int height, int videoBitrate, int videoFps) {
        releaseVideoMediaEncoder();
        // releaseVideoMediaEncoder releases the old encoder first; this line then replaces it.
        mVideoMediaCodecEncoder = org.elletor.voip.MediaCodecVideoEncoder.createMediaCodecVideoEncoder(width, height, videoBitrate, videoFps);
    }

    public void createVideoMediaEncoder(int width, int height, int videoBitrate, int videoFps, int id) {
        mVideoMediaCodecEncoderMap.put(id, MediaCodecVideoEncoder.createMediaCodecVideoEncoder(width, height, videoBitrate, videoFps));
        mIsKeyFrameMap.put(id, false);
    }

    /**
     * Queues one input frame and polls once, without waiting, for decoded output. Output can
     * belong to an earlier frame, so callers get null until the decoder has produced something.
     * The frame is dropped when no input buffer is free, and it must fit in the codec's input
     * buffer or put throws BufferOverflowException.
     */
    public byte[] decodeBuffer(byte[] buffer, int pts) {
        byte[] arrOutput = null;
        if(mVideoMediaCodecDecoder != null) {
            ByteBuffer[] inputBuffers = mVideoMediaCodecDecoder.getInputBuffers();
            int inputBufferIndex = mVideoMediaCodecDecoder.dequeueInputBuffer();
            if(inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputBuffer.put(buffer);
                mVideoMediaCodecDecoder.queueInputBuffer(inputBufferIndex, buffer.length, pts);
            }

            org.elletor.voip.MediaCodecVideoDecoder.DecodedOutputBuffer outputBuffer = mVideoMediaCodecDecoder.dequeueOutputBuffer(0);
            if(outputBuffer != null) {
                arrOutput = new byte[outputBuffer.buffer.remaining()];
                outputBuffer.buffer.get(arrOutput);
                // Mark output buffer as not in use
                mVideoMediaCodecDecoder.releaseOutputBuffer(outputBuffer.index);
            }
        }
        return arrOutput;
    }

    public byte[] decodeBuffer(byte[] buffer, int pts, int decoderObject){
        byte[] arrOutput = null;

        // Same steps as the single decoder, for the decoder stored under decoderObject; an unknown
        // id returns null.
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

    public byte[] decodeBuffer(byte[] buffer, byte[] objectKey){
        byte[] arrOutput = null;

        // The key bytes become a String with the platform charset, matching how initVideoObject
        // built the map key.
        String objectIDKey = new String(objectKey);

        if(mapVideoObjectDecode.size() > 0) {

            if( mapVideoObjectDecode.get(objectIDKey) != null ){

                MediaCodecVideoDecoderNavaTV videoDecoder = mapVideoObjectDecode.get(objectIDKey);
                if (videoDecoder != null) {
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inputBufferIndex = videoDecoder.dequeueInputBuffer();
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(buffer);
                        // Live-stream frames are queued with presentation time 0. Unlike the call
                        // decoders, output is polled only after a frame was queued.
                        videoDecoder.queueInputBuffer(inputBufferIndex, buffer.length, 0);

                        MediaCodecVideoDecoderNavaTV.DecodedOutputBuffer outputBuffer = videoDecoder.dequeueOutputBuffer(0);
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
     * Same as the overload without pts, but the caller's presentation time is passed to the
     * decoder.
     */
    public byte[] decodeBuffer(byte[] buffer, byte[] objectKey, int pts){
        byte[] arrOutput = null;

        String objectIDKey = new String(objectKey);

        if(mapVideoObjectDecode.size() > 0) {

            if( mapVideoObjectDecode.get(objectIDKey) != null ){

                MediaCodecVideoDecoderNavaTV videoDecoder = mapVideoObjectDecode.get(objectIDKey);
                if (videoDecoder != null) {
                    ByteBuffer[] inputBuffers = videoDecoder.getInputBuffers();
                    int inputBufferIndex = videoDecoder.dequeueInputBuffer();
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        ((Buffer) inputBuffer).clear();
                        inputBuffer.put(buffer);
                        videoDecoder.queueInputBuffer(inputBufferIndex, buffer.length, pts);

                        MediaCodecVideoDecoderNavaTV.DecodedOutputBuffer outputBuffer = videoDecoder.dequeueOutputBuffer(0);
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

    public byte[] decodeBufferAudio(byte[] buffer, byte[] objectKey){
        byte[] arrOutput = null;

        String objectIDKey = new String(objectKey);

        if(mapAudioObjectDecode.size() > 0) {

            if( mapAudioObjectDecode.get(objectIDKey) != null ) {

                org.elletor.live.MediaCodecAudioDecoderNavaTV audioDecoder = mapAudioObjectDecode.get(objectIDKey);
                if (audioDecoder != null) {
                    ByteBuffer[] inputBuffers = audioDecoder.getInputBuffers();
                    // The input buffer is taken before the header is stripped; a frame shorter
                    // than 7 bytes makes copyOfRange throw IllegalArgumentException.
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

    public void disableScreenShot() {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; it is set on
        // the UI thread.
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
        // Releases the screen-off lock, stops proximity events and then reapplies the audio route
        // for the current headset and screen state.
        if(mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
        mSensorManager.unregisterListener(mInstance);
        updateSpeakerphoneState();
    }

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

        // A found contact opens in the system editor, which closes after saving. The id is cast to
        // int on return.
        if (contactId != 0) {
            Intent editIntent = new Intent(Intent.ACTION_EDIT);
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            editIntent.setData(contactUri);
            editIntent.putExtra("finishActivityOnSaveCompleted", true);
            startActivity(editIntent);
        }

        // returns the contact id, or 0 if no contact was found
        return (int)contactId;
    }

    public void enableSensor() {
        // Registers this activity for proximity events. Outside music mode the route is left as it
        // is until the next sensor change.
        mSensorManager.registerListener(mInstance, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        if(mMusicMode) {
            updateSpeakerphoneState();
        }
    }

    /**
     * Same queue-then-poll steps as decodeBuffer, but requestNewKeyFrame is passed to the encoder
     * with the frame, and mIsKeyFrame is updated only when an output is returned.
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
     * Per-id encoder. The key-frame flag is stored under the same id, and an unknown id returns
     * null.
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
     * Encodes one PCM buffer with the single audio encoder and returns any ready output, or null.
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

    public void exitAppProcess() {
        // Finishes every activity of this task under the same affinity; the process itself is not
        // ended here.
        finishAffinity();
    }

    public ArrayList<Contact> fetchPhoneBook() {
        ArrayList<Contact> contacts = new ArrayList<>();

        // Returns an empty list without READ_CONTACTS. There is one entry per phone row, sorted by
        // last update with the newest first, so a contact with two numbers appears twice.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = null;
            try {
                cursor= context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP},
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1",
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " DESC");

                if ((cursor != null ? cursor.moveToNext() : false)) {
                    do {
                        // The timestamp is read only for this log line, which leaves out the
                        // contact's name and number. Contact keeps just name and number.
                        Log.d("CONTACT_INFO_ANDROID: ", "" + cursor.getLong(2));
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
        // onCreate calls this before mInstance is set, so the activity finishes itself.
        finish();
    }

    public String[] getAllStorageDirectories() {
        // Lists storage roots, with primary storage first, then the emulated path, then removable
        // volumes and two fixed card paths. Only directories that exist and contain entries are
        // kept, and the same root can appear more than once.
        ArrayList<String> list = new ArrayList<>();
        File[] arrDirs = getExternalFilesDirs(null);
        for(File f : arrDirs) {
            // A volume that is not mounted has a null entry.
            if (f == null)
                continue;
            String currPath = f.getPath();
            // The part before "/Android" is the volume root, so a files directory on a removable
            // card maps back to that card's mount point.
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

        // Inserted at index 0, ahead of the removable volumes; the primary storage directory is
        // then inserted in front of it.
        if(isValidDirectory("/storage/emulated/0")) {
            list.add(0, "/storage/emulated/0");
        }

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
        // The ANDROID_ID setting, a 64-bit value in hex text.
        return Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Name and number of one phone row, as built by fetchPhoneBook.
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

    public int getContactIdByPhone(String contactName) {
        // Exact match on the stored NUMBER column, so "+1 555 0100" and "15550100" are different.
        // Returns the RAW_CONTACT_ID of the first matching phone row, or 0.
        int id = 0;
        Cursor cursor = this.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] {
                        ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,

                },
                ContactsContract.CommonDataKinds.Phone.NUMBER + "=?  AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] { contactName, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE },
                null
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                id = Integer.parseInt(cursor.
                        getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    public int getFileDuration(String fileName) {
        // Reads the duration in milliseconds from the media metadata. A URI that cannot be opened
        // or read gives "0", which returns 0.
        Uri uri = Uri.parse( fileName );
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        String dur;
        Log.d("takmessenger", uri.toString() + ", : " + fileName );

        try {
            Log.d("takmessenger", "IS_IN_TRY" );
            mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);
            dur = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch ( IllegalArgumentException ex )
            {
                Log.e("takmessenger", "IllegalArgumentException: ", ex );
                dur = "0";
            }
        catch (SecurityException ex) {
            Log.e("takmessenger", "SecurityException: ", ex);
            dur = "0";
        }

        try {
            Log.d("takmessenger", "release" );
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            Log.e("takmessenger", "IOException: ", e );
        }
        // A file without a duration, such as an image, has none to read and counts as 0.
        return dur != null ? Integer.parseInt(dur) : 0;

    }

    /**
     * Returns the rotation metadata in degrees (0, 90, 180 or 270). A file without that tag gives
     * null, and parseInt throws NumberFormatException.
     */
    public int getFileRotation(String fileName) {
        Uri uri = Uri.parse( fileName );
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(getApplicationContext(), uri);
        String rotat = mediaMetadataRetriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Integer.parseInt(rotat);

    }

    /**
     * Looks up the serving cell and asks RqsLocation for coordinates, returned as "lat&lon". The
     * coordinates arrive as millionths of a degree, so 35689200 becomes 35.6892. A failed lookup
     * gives "0&0", and any exception, such as a non-GSM cell location failing the cast, returns
     * the exception's message.
     */
    public String getGsmLocation() {
        String currentCoord;
        try
        {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            GsmCellLocation loc = (GsmCellLocation)tm.getCellLocation();

            int cid = loc.getCid();
            int lac = loc.getLac();
            int[] cords = new int[2];
            if (RqsLocation(cid, lac, cords)) {
                currentCoord = String.valueOf(cords[0] / 1000000.0F) + "&" + String.valueOf(cords[1] / 1000000.0F);
            } else {
                currentCoord = "0&0";
            }
        }
        catch (Exception ex)
        {
            currentCoord = ex.getMessage();
        }
        return currentCoord;
    }

    public String getLiveCallerId() {
        // Values held in static fields of the messaging service.
        return MyFirebaseMessagingService.liveCallerId;
    }
    public String getLiveGroupId() {
        return MyFirebaseMessagingService.liveGroupId;
    }

    public int getGsmSignalState() {
        // Returns the 0 to 4 level of the first registered cell. A registered cell of another type
        // returns 0, and any exception returns -1.
        int signalLevel = 0;
        try {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> infos = tm.getAllCellInfo();
            if ( infos != null )
                for (int i = 0; i < infos.size(); i++) {
                    if (infos.get(i).isRegistered()) {
                        if (infos.get(i) instanceof CellInfoWcdma) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) infos.get(i);
                            return  wcdma.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) infos.get(i);
                            return gsm.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) infos.get(i);
                            return lte.getCellSignalStrength().getLevel();
                        } else if (infos.get(i) instanceof CellInfoCdma) {
                            CellInfoCdma cdma = (CellInfoCdma) infos.get(i);
                            return cdma.getCellSignalStrength().getLevel();
                        }
                        // only the first registered cell is considered
                        return signalLevel;
                    }
                }
        }
        catch(Exception ex){
            signalLevel = -1;
            logException(ex);
        }
        return signalLevel;
    }

    public String getLocale()
    {
        // May be empty when the default locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * Returns the content URI of the image with this file path. A file not yet in the media store
     * is inserted as a new row, and a missing file returns null. The cursor is closed on every
     * path.
     */
    public Uri getImageContentUri(String Path)
    {
        String filePath = (new File(Path)).getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=? ",
                new String[]{filePath}, null);
        if ((cursor != null) && (cursor.moveToFirst()))
        {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }
        if ((new File(Path)).exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            if (cursor != null) {
                cursor.close();
            }
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns "path;size;thumbnail" for one image, or ";;" when no row is found. The thumbnail is
     * tried in order: an existing non-empty system thumbnail, one the system is asked to create,
     * then a 96×96 JPEG written to the external cache as <id>.jpg, and finally the original path.
     */
    public String getMediaStoreImage(String path)
    {
        int id = 0;
        String thumbs = path;
        String orig = path;
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA};
        String thumbpaths[] = {
                MediaStore.Images.Thumbnails.DATA
        };
        Uri uri = getImageContentUri(path);
        if ( uri == null) return "";
        Cursor cursor = getContentResolver().query(
                uri,
                paths,
                null,
                null,null);
        if (cursor != null && cursor.moveToFirst())
        {
            siz = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
            orig = cursor.getString(cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));

            boolean emptyCache = true;
            Cursor thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbpaths,
                    MediaStore.Images.Thumbnails.IMAGE_ID+"="+id,null,null);
            if (thumbCursor != null && thumbCursor.moveToFirst())
            {
                thumbs = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                File file = new File(thumbs);
                if (file.exists()&&(file.length()>0)) emptyCache = false;
            }

            if (emptyCache) {
                // getThumbnail makes the system create the thumbnail; the query after it picks up
                // the new row.
                MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (thumbCursor != null) thumbCursor.close();
                thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbpaths,
                        MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
                if (thumbCursor != null && thumbCursor.moveToFirst())
                {
                    thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    emptyCache = false;
                }
                if (thumbCursor != null) thumbCursor.close();

                if (emptyCache) {
                    int dim = 96;
                    Bitmap ThumbImage = BitmapFactory.decodeFile(orig);
                    ThumbImage = ThumbnailUtils.extractThumbnail(ThumbImage, dim, dim);
                    // The app's own thumbnail is named by the media id, so later calls for the
                    // same image overwrite the same file.
                    File f = new File(getExternalCacheDir(), id + ".jpg");
                    try {
                        OutputStream fOut = new FileOutputStream(f);
                        ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                        thumbs = getExternalCacheDir().getAbsolutePath() + "/" + id + ".jpg";
                    } catch (Exception ex) {
                        thumbs = orig;
                    }
                }
            }
            if (thumbCursor != null) thumbCursor.close();

        }
        else
        {
            orig = "";
            thumbs = "";
            siz = "";
        }
        if (cursor != null) {cursor.close();}
        return orig+";"+siz+";"+thumbs;
    }

    /**
     * Returns "path;size;thumbnail" for every image, newest first, or null when there are none.
     * The whole thumbnail table is loaded into two parallel lists first. indexOf on them is a
     * linear scan per image, so the work grows with images × thumbnails.
     */
    public String[] getMediaStoreImages(){
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> thumb_image_ids = new ArrayList<Integer>();
        ArrayList<String> thumb_images = new ArrayList<String>();
        int id = 0;
        int thumb_id = 0;
        String thumbs = "";
        String orig = "";
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA};
        String thumbpaths[] = {MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        Cursor thumbCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbpaths,
                null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst())
        {
            do {
                    thumb_id = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                    thumb_image_ids.add(thumb_id);
                    thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    thumb_images.add(thumbs);
                } while(thumbCursor.moveToNext());

            }
        if (thumbCursor != null) thumbCursor.close();

        if (cursor != null && cursor.moveToFirst())
        {
           while (true )
            {
                siz = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));

                Integer pos = thumb_image_ids.indexOf(id);
                thumbs = "";
                if ( pos != -1 ){
                    thumbs = thumb_images.get(pos);
                    File file = new File(thumbs);
                    // A thumbnail file that is missing or empty counts as absent.
                    if ( !(file.exists() && (file.length() > 0 ))) thumbs = "";
                }
                if ( thumbs.equals("") || pos == -1) {

                    // Creates a system thumbnail and queries it by image id; when none appears the
                    // entry gets an empty thumbnail.
                    MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    thumbCursor = getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbpaths,
                            MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                        thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                    }
                    if (thumbCursor !=null) thumbCursor.close();

                }
                items.add(orig+";"+siz+";"+thumbs);

            if (!cursor.moveToNext()) {break;}
            }
        }
        if (cursor != null) cursor.close();

        String[] result = null;
        if ( items.size() > 0 ) {
            // The query sorts by date_added ascending; reversing puts the newest image first.
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * Paths only, newest first, with no thumbnail work; null when there are no images.
     */
    public String[] getMediaStoreImagesQuick(){
        ArrayList<String> items = new ArrayList<String>();

        String orig = "";
        String paths[] = {MediaStore.Images.Media.DATA};
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        if (cursor != null && cursor.moveToFirst())
            do {
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                items.add(orig);
            } while(cursor.moveToNext());

        if (cursor != null) {cursor.close();}

        String[] result = null;
        if ( items.size() > 0 ) {
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * Like getMediaStoreImages but never asks the system to create thumbnails. On Android 10 and
     * later a missing one is loaded through loadThumbnail at 96×96 and cached as <id>.jpg; below
     * that a missing thumbnail stays empty.
     */
    public String[] getMediaStoreImagesDefault(){
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<Integer> thumb_image_ids = new ArrayList<Integer>();
        ArrayList<String> thumb_images = new ArrayList<String>();
        int id = 0;
        int thumb_id = 0;
        String thumbs = "";
        String orig = "";
        String siz = "";
        String paths[] = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE,
                };
        String thumbpaths[] = {MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        Size thumbSize = null;
        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                paths,
                null,
                null,"date_added asc");

        Cursor thumbCursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbpaths,
                null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst())
        {
            do {
                thumb_id = thumbCursor.getInt(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
                thumb_image_ids.add(thumb_id);
                thumbs = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
                thumb_images.add(thumbs);
            } while(thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();

        if (cursor != null && cursor.moveToFirst())
        {
            int dim = 96;
            thumbSize = new Size(dim, dim);
            String cacheRoot = getExternalCacheDir().getAbsolutePath();
            while (true )
            {
                siz = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                orig = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                id = cursor.getInt(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                Integer pos = thumb_image_ids.indexOf(id);
                thumbs = "";
                if ( pos != -1 ){
                    thumbs = thumb_images.get(pos);
                    // Files.exists is used from Android 8, where java.nio.file is available; older
                    // releases fall back to File.exists.
                    boolean exists = (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)?(new File(thumbs)).exists():Files.exists(Paths.get(thumbs));
                    if ( !exists ) thumbs = "";
                }
                if ( thumbs.equals("") || pos == -1)
                {
                    String cache = cacheRoot+"/"+String.valueOf(id)+".jpg";
                    // already exists
                    boolean itsCache = (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)?(new File(cache)).exists():Files.exists(Paths.get(cache));
                    // A thumbnail cached by an earlier call is reused without decoding anything.
                    if ( itsCache )
                    {
                        thumbs = cache;
                    }
                    if ( !itsCache && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        try {
                            Uri curThumb= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                            Bitmap bitmap = context.getContentResolver().loadThumbnail(curThumb, thumbSize, null);
                            File f = new File(cache);
                            OutputStream fOut = new FileOutputStream(f);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                            fOut.flush();
                            fOut.close();
                            thumbs = cache;
                        } catch (Exception ex) {
                            thumbs = "";
                        }
                    }
                }
                items.add(orig+";"+siz+";"+thumbs);

                if (!cursor.moveToNext()) {break;}
            }
        }
        if (cursor != null) cursor.close();

        String[] result = null;
        if ( items.size() > 0 ) {
            Collections.reverse(items);
            result = items.toArray(new String[items.size()]);
        }
        return result;
    }

    /**
     * Scales an image from the image folder to 384 px wide with its aspect ratio kept and writes
     * it to the cache folder as a JPEG. A 3000×4000 image gives ratio 1.333 and a 384×512
     * thumbnail, and "photo.png" is saved as "photo.jpg". A name without a dot, or any decoding or
     * writing failure, returns "".
     */
    public String getMediaStoreImageCache(String imagePath) {
        String imgFile = "";
        String cacheDir = "";
        String scaleFile = "";

        if (imagePath.lastIndexOf(".") == -1) return "";

        scaleFile = imagePath.substring(0, imagePath.lastIndexOf(".")) + ".jpg";

        imgFile = getOutputMediaDir() + "image/" + imagePath;
        cacheDir = getOutputMediaDir() + "cache/";

        int dim = 384;

        File f;
        try
        {
            Bitmap ThumbImage = BitmapFactory.decodeFile(imgFile);
            int cur_height = ThumbImage.getHeight();
            int cur_width = ThumbImage.getWidth();
            float ratio = ((float) cur_height / cur_width);

            ThumbImage = ThumbnailUtils.extractThumbnail(ThumbImage, dim, (int) (dim * ratio));
            f = new File(cacheDir, scaleFile);
            OutputStream fOut = new FileOutputStream(f);
            ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception ex) {
            return "";
        }

        return f.getAbsolutePath();
    }

    /**
     * Returns "path;size;thumbnail;duration" for one video, or ";;;" when no row is found. The
     * parameter path is reused to hold the thumbnail path. If getVideoContentUri throws, the media
     * store is searched by file path instead.
     */
    public String getMediaStoreMovie(String path)
        {
        String orig = "";
        String siz = "";
        String durat = "";
        String paths[] = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Audio.Media.DATA
                };
        String thumbpaths[] = {MediaStore.Video.Thumbnails.DATA};
        Cursor cursor = null;
        try
        {
            Uri uri = getVideoContentUri(path);
            if ( uri == null) return "";
            cursor = getContentResolver().query(
                    uri, paths, null, null, null);
        }
        catch (Exception ex)
        {
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    paths,
                    MediaStore.Video.Media.DATA + "=?",
                    new String[] { path }, null );
        }
        if (cursor != null && cursor.moveToFirst())
        {
            orig = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            siz = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            durat = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            // A missing duration is reported as "0".
            if ( (durat == null) || (durat.equals("")) ) durat = "0";
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));

            boolean emptyCache = true;
            Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbpaths,
                    MediaStore.Video.Thumbnails.VIDEO_ID+"="+id,null,null);
            if (thumbCursor != null && thumbCursor.moveToFirst())
            {
                path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                File file = new File(path);
                if (file.exists()&&(file.length()>0))
                {
                    emptyCache = false;
                }
            }

            // create thumbnails
            if (emptyCache)
            {
                MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                if (thumbCursor != null) thumbCursor.close();
                thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        thumbpaths,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id, null, null);
                if (thumbCursor != null && thumbCursor.moveToFirst())
                {
                    path = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    emptyCache = false;
                }
                if (thumbCursor != null) thumbCursor.close();

                if ( emptyCache )
                {
                    // Last resort: a frame from the video itself, written to the external cache as
                    // <id>.jpg; a failed write leaves the thumbnail empty.
                    Bitmap ThumbImage = ThumbnailUtils.createVideoThumbnail(orig, MediaStore.Video.Thumbnails.MINI_KIND);
                    File f = new File(getExternalCacheDir(), id + ".jpg");
                    path = "";
                    try {
                        OutputStream fOut = new FileOutputStream(f);
                        ThumbImage.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        fOut.close();
                        path = getExternalCacheDir().getAbsolutePath() + "/" + id + ".jpg";
                    } catch (Exception ex) {
                    }
                }

            } // if emptyCache
            if (thumbCursor != null) thumbCursor.close();

        } // if (cursor != null)
        else
        {
            orig = "";
            path = "";
            siz = "";
            durat = "";
        }
        if (cursor != null) cursor.close();
        return orig+";"+siz+";"+path+";"+durat;
    }
    public void initAudioTrackObject(int sampleRate, int channels, byte[] id)
    {
        String key=new String(id);
        // A later call with the same key replaces the map entry.
        mapAudioTrackObject.put( key, AudioPlayPCMFrame.createAudioPlayPCMFrame(sampleRate,channels) );
    }
    public void initVideoObject(int width, int height, byte[] id)
    {
        String key=new String(id);
        // A later call with the same key replaces the map entry.
        mapVideoObjectDecode.put( key, MediaCodecVideoDecoderNavaTV.createMediaCodecVideoDecoder(width,height) );
    }

    public void initAudioObject(int sampleRate, int channels, int bitsPerSample, byte[] id)
    {
        String key=new String(id);
        MediaCodecAudioDecoderNavaTV replaced = mapAudioObjectDecode.put( key, MediaCodecAudioDecoderNavaTV.createMediaCodecAudioDecoder(sampleRate, bitsPerSample, channels) );
        // A decoder replaced under the same id is freed.
        if (replaced != null)
            replaced.release();

    }

    public int getMode()
    {
        // Returns the value last set by an intent extra or by restart.
        Log.d("takmessenger","getMode: " + String.valueOf(m_mode));
        return m_mode;
    }
    public String getMsgToSendFromOtherApp()
    {
        // Both values are held by LauncherActivity.
        return LauncherActivity.getMsgToSendFromOtherApp();
    }
    public String getNumberToDialFromOtherApp()
    {
      return LauncherActivity.getNumberToDialFromOtherApp();
    }

    public int getRingVolumeLevel()
    {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The ring stream's current volume index, from 0 to the stream's maximum.
        return  audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public boolean hasBuiltinAEC()
    {
        // Reports whether the platform offers these audio effects, for the usePlatformAEC and
        // usePlatformNoiseSuppressor arguments of createAudioInputOutput.
        return AcousticEchoCanceler.isAvailable();
    }

    public boolean hasBuiltinNoiseSuppressor()
    {
        return NoiseSuppressor.isAvailable();
    }

    public void incomingCallFinished()
    {
        mIsIncomingCallAnsweredFromService = false;
    }

    public int getOptimalOutputSampleRate()
    {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        // The property is a decimal string such as "48000"; when it is absent the result is 0.
        return sampleRateStr!=null?Integer.parseInt(sampleRateStr):0;
    }

    /**
     * Returns a lower-case two-letter country code. A CDMA phone maps its home operator's country
     * code; any other phone with a SIM uses the network country. Without either, the first locale
     * of the configuration is used, and last getLocale, whose case is not changed.
     */
    public String getNetworkCountry()
    {
        String ret = null;

        final TelephonyManager tm = (TelephonyManager)  getSystemService (Context.TELEPHONY_SERVICE);
        if(tm != null)
        {
            switch(tm.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    ret = null;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    // Map the MCC of the CDMA home operator to a country code
                    try {
                        final Class<?> c = Class.forName("android.os.SystemProperties");
                        final Method get = c.getMethod("get", String.class);
                        final String operator_cdma = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
                        // The first three digits of the numeric operator are the mobile country
                        // code; for example "310012" gives 310, which maps to "US". A null
                        // property throws NullPointerException here and an unset (empty) one
                        // StringIndexOutOfBoundsException, both caught below.
                        int mcc = Integer.parseInt(operator_cdma.substring(0, 3));

                        switch (mcc) {
                            case 310:
                            case 311:
                            case 312:
                            case 316:
                            case 330: ret ="US"; break;
                            case 283: ret ="AM"; break;
                            case 460: ret ="CN"; break;
                            case 455: ret ="MO"; break;
                            case 414: ret ="MM"; break;
                            case 619: ret ="SL"; break;
                            case 450: ret ="KR"; break;
                            case 634: ret ="SD"; break;
                            case 434: ret ="UZ"; break;
                            case 232: ret ="AT"; break;
                            case 204: ret ="NL"; break;
                            case 262: ret ="DE"; break;
                            case 247: ret ="LV"; break;
                            case 255: ret ="UA"; break;
                            default:
                                break;
                        }
                    }
                    catch (ClassNotFoundException ex) {
                        ret = null;
                    }
                    catch (NoSuchMethodException ex) {
                        ret = null;
                    }
                    catch (IllegalAccessException ex) {
                        ret = null;
                    }
                    catch (InvocationTargetException ex) {
                        ret = null;
                    }
                    catch (NullPointerException ex) {
                        ret = null;
                    }
                    catch (StringIndexOutOfBoundsException ex) {
                        ret = null;
                    }
                    break;


                default:

                    // An empty SIM operator means no SIM; ret stays null and the locale fallback
                    // decides.
                    if(!tm.getSimOperator().contentEquals("")) {
                        if(tm.isNetworkRoaming())
                            ret = tm.getNetworkCountryIso();
                        else
                            ret = tm.getNetworkCountryIso();
                    }
                    else
                        ret = null;
                    break;
            }

            if(ret != null && ret.length()==2)
                return ret.toLowerCase();
        }

        Configuration config = getResources().getConfiguration();
        Locale userLocale = config.getLocales().get(0); //locale set in OS Setting
        ret = userLocale.getCountry();

        if(ret != null && ret.length()==2)
            return ret.toLowerCase();

        return getLocale();
    }


    /**
     * Writes one frame of a video from the video folder into the cache folder as a JPEG with the
     * same base name, so "clip.mp4" gives "clip.jpg". Any failure returns "".
     */
    public String getMediaStoreVideoCache(String videoFile)
    {
        if (videoFile.lastIndexOf(".") == -1)
        {
            return "";
        }

        String imageFile = videoFile.substring(0, videoFile.lastIndexOf(".")) + ".jpg";
        String videoPath = getOutputMediaDir()+"video/"+videoFile;
        String cachePath = getOutputMediaDir()+"cache/";

        try {
            // createVideoThumbnail returns null when no frame can be extracted; then no image is
            // written.
            final Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (frame == null)
                return "";
            File image = new File(cachePath, imageFile);

            FileOutputStream outStream;
            outStream = new FileOutputStream(image);
            frame.compress(Bitmap.CompressFormat.JPEG, 85, outStream);
            outStream.flush();
            outStream.close();
            return image.getAbsolutePath();
        }
        catch (Exception ex)
        {
        }

        return "";
    }

    public String getOutputMediaDir()
    {
        // Makes sure each media subfolder exists with a .nomedia marker and returns the files
        // directory path with a trailing separator, which callers extend directly, as in
        // getOutputMediaDir() + "image/". Returns "" when the files directory is missing. The
        // "file" folder gets no marker.
        File path=this.getFilesDir();

        if(path.exists() == false){
            return "";
        }

        String strPath=path.getPath();

        File f = new File(strPath,File.separator + "image");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "thumbnail");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "video");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "audio");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "user_profiles");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "file");
        if(!f.exists()){
            f.mkdirs();
        }

        f = new File(strPath,File.separator + "temp");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "cache");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        f = new File(strPath,File.separator + "stickers");
        if(!f.exists()){
            f.mkdirs();
        }
        createNoMediaFile( f.getPath() );

        return strPath + File.separator;
    }

    public int getPermissionCode(String permission)
    {
        // Linear search over the map; a permission that is not in it returns 0.
        int code = 0;
        for (int i = 0; i < mPermissions.size(); i++)
        {
            if (mPermissions.valueAt(i).equals(permission))
            {
                code = mPermissions.keyAt(i);
                break;
            }
        }
        return code;
    }

    public boolean getPermissionState(int code)
    {
        // Overwrites the shared requested-permission string as a side effect.
        mPermissionsRequestedString = getPermissionString(code);
        return ContextCompat.checkSelfPermission(this, mPermissionsRequestedString) == PackageManager.PERMISSION_GRANTED;
    }

    public String getPermissionString(int code)
    {
        // Same mapping as the switch in permissionRequest, written as literal strings; an unknown
        // code gives "".
        String permission;
        switch (code)
        {
            case PERMISSION_GRANTED_CAMERA:
                permission = "android.permission.CAMERA";
                break;
            case PERMISSION_GRANTED_MICROPHONE:
                permission = "android.permission.RECORD_AUDIO";
                break;
            case PERMISSION_GRANTED_CONTACTS:
                permission = "android.permission.WRITE_CONTACTS";
                break;
            case PERMISSION_GRANTED_LOCATION:
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case PERMISSION_GRANTED_PHONE:
                permission = "android.permission.READ_PHONE_STATE";
                break;
            case PERMISSION_GRANTED_SMS:
                permission = "android.permission.RECEIVE_SMS";
                break;
            case PERMISSION_GRANTED_STORAGE_READ:
                permission = "android.permission.READ_EXTERNAL_STORAGE";
                break;
            case PERMISSION_GRANTED_COARSE_LOCATION:
                permission = "android.permission.ACCESS_COARSE_LOCATION";
                break;
            case PERMISSION_GRANTED_CONTACTS_READ:
                permission = "android.permission.READ_CONTACTS";
                break;
            case PERMISSION_GRANTED_CALL_PHONE:
                permission = "android.permission.CALL_PHONE";
                break;
            case PERMISSION_GRANTED_AUDIO:
                permission = "android.permission.READ_MEDIA_AUDIO";
                break;
            case PERMISSION_GRANTED_VIDEO:
                permission = "android.permission.READ_MEDIA_VIDEO";
                break;
            case PERMISSION_GRANTED_IMAGE:
                permission = "android.permission.READ_MEDIA_IMAGES";
                break;
            case PERMISSION_GRANTED_POST_NOTIFICATIONS:
                permission = "android.permission.POST_NOTIFICATIONS";
                break;
            case PERMISSION_GRANTED_STORAGE_WRITE:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            case PERMISSION_GRANTED_BLUETOOTH:
                permission = "android.permission.BLUETOOTH_CONNECT";
                break;
            default:
                permission = "";
                break;
        }
        return permission;
    }

    public String getSaveMediaDir()
    {
        // Uses the primary external storage when it is mounted, otherwise a fixed fallback path,
        // creates the app's picture folder and the Music and Download folders under it, and
        // returns the root with a trailing separator. A missing root returns "".
        File root=null;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            root = new File(Environment.getExternalStorageDirectory(), File.separator);
        }
        else
        {
            root = new File("/mnt/emmc");
        }

        if(root.exists() == false){
            return "";
        }

        File file = new File(root.getPath(),File.separator+"Pictures"+File.separator+"Nava");
        if(!file.exists()) file.mkdirs();

        file = new File(root.getPath(),File.separator+"Music");
        if(!file.exists()) file.mkdirs();

        file = new File(root.getPath(),File.separator+"Download");
        if(!file.exists()) file.mkdirs();

        return root.getPath() + File.separator ;
    }

    /**
     * Returns the content URI of the video with this file path. A file not yet indexed is inserted
     * with its duration from getFileDuration, and a missing file returns null.
     */
    public Uri getVideoContentUri(String filePath)
    {
        String absolutePath = new File(filePath).getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ",
                new String[] { absolutePath }, null);
        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            cursor.close();
            return Uri.withAppendedPath(baseUri, "" + id);
        }

        // Not yet indexed: register the file with the media store
        if (new File(filePath).exists())
        {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, absolutePath);
            values.put(MediaStore.Video.Media.DURATION, Integer.valueOf(getFileDuration(absolutePath)));
            if (cursor != null) cursor.close();
            return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (cursor != null) cursor.close();
        return null;
    }

    public void ifHuaweiAlert(final String title, final String text)
    {
        // Shows the protected-apps hint at most once. The skip flag is saved before the dialog
        // appears, or at once when the settings screen does not exist on this device.
        SharedPreferences settings = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        if (!settings.getBoolean("skipProtectedAppsMessage", false))
        {
            final SharedPreferences.Editor editor = settings.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (isCallable(intent))
            {
                Activity activity = mInstance;
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            editor.putBoolean("skipProtectedAppsMessage", true);
                            editor.apply();
                            new AlertDialog.Builder(mInstance)
                                    .setTitle(title)
                                    .setMessage(text)
                                    .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Runs the shell command that opens the protected-apps
                                            // screen for the current user.
                                            CustomMainActivity.this.huaweiProtectedApps();
                                        }
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .create()
                                    .show();
                        }
                    });
                }
            }
            else
            {
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    public void getPushToken()
    {
        // Reads the token on the main thread and passes it to native only while an instance is
        // live.
        Handler refresh = new Handler(getApplicationContext().getMainLooper());
        refresh.post(new Runnable()
        {
            public void run()
            {
                if(mInstance!=null)
                {
                    onReadPushToken(MyFirebaseMessagingService.getToken());
                }
            }
        });
    }

    /**
     * Returns "path;size;thumbnail;duration" for every video, newest first. Missing thumbnails are
     * created by the system, and an empty store gives an empty array, not null.
     */
    public String[] getMediaStoreMovies()
    {
        List<String> listFiles = new ArrayList<String>();
        List<Integer> list_thumbnail_ids=new ArrayList<Integer>();
        List<String> list_thumbnail_path=new ArrayList<String>();

        // Content Provider Projection
        String[] projection =
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                };

        // Every video stored in the external storage
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Query all videos, oldest first
         Cursor cursor = getContentResolver().query(collection, projection,null, null, MediaStore.Video.Media.DATE_ADDED + " asc");

        // Retrieve the cursor for video thumbails created by system service
        String[] thumbProjection =
                {
                        MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Images.Thumbnails.DATA
                };
        Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbProjection, null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst()) {

            do {
                list_thumbnail_ids.add(thumbCursor.getInt(thumbCursor.getColumnIndex(thumbProjection[0])));
                list_thumbnail_path.add(thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
            }
            while (thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();



        if( cursor != null  && cursor.moveToFirst() ) {

            String image_path = "";

            do {
                String file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String file_size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String file_duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                if(file_duration == null || file_duration.equals("")) file_duration = "0";

                int thumbID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                Integer indexID = list_thumbnail_ids.indexOf(thumbID);

                image_path = "";
                if(indexID!=-1)
                {
                    String thumbfil=list_thumbnail_path.get(indexID);
                    File tmp=new File(thumbfil);
                    if(tmp.exists()==true && tmp.length()!=0)
                    {
                        image_path = thumbfil;
                    }
                }

                if(image_path.equals("") || indexID == -1)
                {
                    // Let the system create the thumbnail, then look up its path
                    MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), thumbID, MediaStore.Video.Thumbnails.MINI_KIND, null);
                    Cursor newThumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + thumbID, null, null);
                    if (newThumbCursor != null && newThumbCursor.moveToFirst()) {
                        image_path = newThumbCursor.getString(newThumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA));
                    }

                    if (newThumbCursor != null) newThumbCursor.close();
                }

                String fileInfo = file_path + ";" + file_size + ";" + image_path +";" + file_duration;
                listFiles.add(fileInfo);
            }
            while ( cursor.moveToNext());


        }

        if (cursor  != null )
        {
            cursor.close();
        }

        Collections.reverse(listFiles);

        return listFiles.toArray(new String[listFiles.size()]);
    }

    /**
     * Like getMediaStoreMovies, but a missing thumbnail is taken from the app's cache or, on
     * Android 10 and later, loaded at 96×96 and cached as <id>.jpg. Returns null when there are no
     * videos.
     */
    public String[] getMediaStoreMoviesDefault()
    {
        List<String> listFiles = new ArrayList<String>();
        List<Integer> list_thumbnail_ids=new ArrayList<Integer>();
        List<String> list_thumbnail_path=new ArrayList<String>();

        // Content Provider Projection
        String[] projection =
                {
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATA,
                };

        // Every video stored in the external storage
        Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Query all videos, oldest first
        Cursor cursor = getContentResolver().query(collection, projection,null, null, MediaStore.Video.Media.DATE_ADDED + " asc");

        // Retrieve the cursor for video thumbails created by system service
        String[] thumbProjection =
                {
                        MediaStore.Video.Thumbnails.VIDEO_ID,
                        MediaStore.Images.Thumbnails.DATA
                };
        Cursor thumbCursor = getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbProjection, null,null,null);
        if (thumbCursor != null && thumbCursor.moveToFirst()) {

            do {
                list_thumbnail_ids.add(thumbCursor.getInt(thumbCursor.getColumnIndex(thumbProjection[0])));
                list_thumbnail_path.add(thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
            }
            while (thumbCursor.moveToNext());

        }
        if (thumbCursor != null) thumbCursor.close();


        Log.d("takmessenger",String.valueOf(list_thumbnail_path.size()));



        if( cursor != null  && cursor.moveToFirst() ) {

            Size size = new Size(96, 96);
            final String sThumpPath = getExternalCacheDir().getAbsolutePath();

            do {
                String file_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                String file_size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                String file_duration = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                Log.d("takmessenger","VDIEO_FILES: " + file_path+", "+file_size+", "+file_duration);

                if(file_duration == null || file_duration.equals("")) file_duration = "0";

                int thumbID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Integer indexID = list_thumbnail_ids.indexOf(thumbID);

                String image_path = "";
                if(indexID!=-1)
                {
                    String thumbfil=list_thumbnail_path.get(indexID);
                    File tmp = null;
                    boolean bExisted = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    {
                        tmp=new File(thumbfil);
                        bExisted = tmp.exists();
                    }
                    else
                    {
                        Path imgPath = Paths.get(thumbfil);
                        bExisted = Files.exists(imgPath);
                    }

                    if(bExisted==true)
                    {
                        image_path = thumbfil;
                    }
                }

                if(image_path.equals("") || indexID == -1) {
                    // Fall back to a thumbnail cached by the app itself
                    String sLargeThumb = sThumpPath+"/"+String.valueOf(thumbID)+".jpg";
                    File fpLargeThumb = null;
                    boolean bExisted = false;

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    {
                        fpLargeThumb = new File(sLargeThumb);
                        bExisted = fpLargeThumb.exists();
                    }
                    else
                    {
                        Path imgPath = Paths.get(sLargeThumb);
                        bExisted = Files.exists(imgPath);
                    }

                    if (bExisted) {
                        image_path = sLargeThumb;
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        Uri imageUri = null;
                        try {
                            imageUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, thumbID);
                            Bitmap large = context.getContentResolver().loadThumbnail(imageUri,size,null);
                            File fileLargeImg = new File(sLargeThumb);
                            OutputStream largeimg = new FileOutputStream(fileLargeImg);
                            large.compress(Bitmap.CompressFormat.JPEG, 85, largeimg);
                            largeimg.flush();
                            largeimg.close();
                            image_path = sLargeThumb;
                        }   catch (Exception e) {

                        }

                    }

                }



                String fileInfo = file_path + ";" + file_size + ";" + image_path +";" + file_duration;
                listFiles.add(fileInfo);
            }
            while ( cursor.moveToNext());


        }

        if (cursor  != null )
        {
            cursor.close();
        }



        Log.d("takmessenger","VDIEO_FILES Finished: " + String.valueOf(listFiles.size()));

        if(listFiles.size()>0) {
            Log.d("takmessenger", "VDIEO_FILES_list_size: " + String.valueOf(listFiles.size()));

            //reverse list
            Collections.reverse(listFiles);

            return listFiles.toArray(new String[listFiles.size()]);
        }
        else
            return  null;

    }
    public void installNewUpdate() {
        // Needs setDownloader to have been called, since the field starts null.
        googlePlayStoreUpdateDownloader.download();
    }

    public void onServiceStopped() {
        // Sent when a CALL intent reports that the service stopped.
        disableCallForegroundService();
    }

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

    /**
     * False when no encoder has been created.
     */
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
                // Near is acted on only during a call or in music mode: touch is disabled, the
                // lock blanks the screen, and speaker routing sees a blanked screen.
                if (isCallInProgress() || mMusicMode) {
                    disableTouch();
                    if (!mProximityWakeLock.isHeld()) {
                        mProximityWakeLock.acquire();
                    }
                    mNativeActive = true;
                    mIsScreenOff = true;
                }
            } else {
                // Far always re-enables touch and releases the lock, whatever the mode.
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
        // Returns the flag; when couldBeReset is true it is also cleared, so only the first such
        // query sees true.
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
        // A deep link may come without extras; it is still read below.
        if (extras == null)
            extras = new Bundle();

        // Every extra is logged. A "mode" extra sets m_mode only when its value is an Integer.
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
            // Only the first matching key is handled, checked in this order: service_type,
            // SERVICE, TYPE, SHORTCUT-TYPE, TYPE_MODE; an intent with none of them is read as a
            // deep link.
            if (extras.containsKey("service_type")) {
                String guid = extras.getString("guid");
                String fromUuid = extras.getString("from_uuid");
                String serviceType = extras.getString("service_type");

                // The service type, sender and guid are passed to native in that order.
                openChatStr(serviceType, fromUuid, guid);
            } else if (extras.containsKey("SERVICE")) {
                String serviceValue = extras.getString("SERVICE");
                if (serviceValue.equals("incoming_call")) {
                    String action1 = extras.getString("ACTION");
                    // Declining an incoming call unregisters the VoIP client. Answering stops the
                    // ringing service, shows the activity over the lock screen and answers with
                    // the call ID.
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
                    // CALL actions: stopped disables the foreground service, decline hangs up the
                    // given call id, and show raises the activity over the lock screen.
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

                    // Call pushes are acted on only when the app was launched from a push.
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
                // Shortcut type 0 opens a chat, 1 a room chat and 2 a channel dialog, matching the
                // values createShortcutIcon stores.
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

                // A mode switch sent by restart also withdraws any pending restart permission.
                m_mode = type_mode;
                mAllowRestart = false;
            }
            else {
                // Top-up payment result passed back through a deep link
                Uri data = intent.getData();
                if (data != null && data.isHierarchical()) {
                    // A link ending in "?action=a&paymentId=b&amount=c" sends ("a", "b", "c") to
                    // native; a missing parameter is passed as null.
                    String action1 = data.getQueryParameter("action");
                    String paymentId = data.getQueryParameter("paymentId");
                    String amount = data.getQueryParameter("amount");

                    topup_result_web_signal(action1, paymentId, amount);
                }
            }
        }
    }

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

        // The observers that onCreate registered go with this instance.
        context.getContentResolver().unregisterContentObserver(mGalleryObserverExternal);
        context.getContentResolver().unregisterContentObserver(mGalleryObserverInternal);
        getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("takmessenger", "onPause");
        // Live streaming is closed whenever the activity leaves the foreground, and the headset
        // receiver is removed until the next onResume.
        mAppIsRunningInBackGround = true;
        if(isStreamingActive()) {
            CustomMainActivity.closeStreaming();
        }

        if(mMusicIntentReceiver != null) {
            this.unregisterReceiver(mMusicIntentReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        mPermissionRequested = true;
        // 0x10001 is 65537, the code of bulk requests. Each granted permission adds its bit to
        // mPermissionsGranted, which already holds the permissions granted before the request, so
        // camera granted before and microphone granted now gives 1 + 2 = 3.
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
            // A cancelled request delivers empty results, which count as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mSinglePermissionRequsted) {
                    mSinglePermissionRequsted = false;
                    permissionGrantStateChanged(true, requestCode);
                }
                // For a single request the request code is the bit itself, so granting code 4
                // reports 4 and refusing it reports 0.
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
        // The player reports its state back to native through playerStateSignal.
        MusicPlayer.getInstance(this).playerState();
    }

    public String onGetPlayingItem() {
        return MusicPlayer.getInstance(this).currentItem();
    }

    public void onLoadMusicTag(String artist, String album, String title) {
        MusicPlayer.getInstance(this).onLoadMusicTag(artist, album, title);
    }

    public void lockOrientation() {
        // Remembers the current orientation and then ignores the sensor, keeping the screen as it
        // is.
        mLastRequestedOrientation = mInstance.getRequestedOrientation();
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("takmessenger", "onResume");
        // From here on, phone-state changes are forwarded as callHold.
        mLoadFinished = true;
        if(isJustCreated) {
            isJustCreated = false;
            onNewIntent(getIntent());
        }
        mAppIsRunningInBackGround = false;
        if (isStreamingActive()) {
            streamFloatingWidgetStop(0);
        }

        // Headset plug is a sticky broadcast, so registering delivers the current state at once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMusicIntentReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mMusicIntentReceiver, filter);
        }

        // After an onStop the service gives up registration and the client registers again.
        if (mIsResumeAfterStop) {
            mIsResumeAfterStop = false;

            voipServiceUnregister();
            voipClientRegister();
        }

        // With the activity visible, the incoming-call service is not needed.
        stopIncomingCallService();
    }

    public boolean isForegroundActivity(){
        // True when any process of this app's uid has foreground importance.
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
        // A path counts as valid only when it exists and lists at least one entry; an empty or
        // unreadable directory does not.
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
        // Key-frame flag of the last output returned by the single encoder.
        return mIsKeyFrame;
    }

    public boolean isKeyFrame(int chat_id){
        // The id must have been registered by createVideoMediaEncoder; an unknown id returns null
        // and unboxing it throws NullPointerException.
        return mIsKeyFrameMap.get(chat_id);
    }

    /**
     * False when no encoder exists for the id.
     */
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
        // Clearing the flag first lets the onStop that follows the finish unregister the VoIP
        // client.
        setIncomingCallIsInProgress(false);
        forceToFinish();
    }

    public boolean isDeviceLock(){
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard restricts input, that is while the device is locked.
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
        // Connected only when an active network exists that is both available and connected.
        NetworkInfo net = mConnectivityManager.getActiveNetworkInfo();
        if(net != null && net.isAvailable() && net.isConnected()) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public void locationServiceAlertDialog(final String message) {
        // Shown only on devices with GPS hardware and while an instance is live; the positive
        // button opens the location settings through NativeDialogActivity.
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
            // The headset hook is consumed here and goes no further.
            case KeyEvent.KEYCODE_HEADSETHOOK: {
                return true;
            }
            case KeyEvent.KEYCODE_BACK: {
                // Native is told about the back key, and the default handling then still runs.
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

        // Chooses the stream the volume keys control. With no call in progress, volume changes
        // music when music mode is on or music is playing, otherwise the ringtone. A call with
        // native state 0 or 3, or an active group call with state 0, changes the voice-call
        // stream. In the remaining cases either volume key silences the ringtone.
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
                        // Key codes 25 and 24 are KEYCODE_VOLUME_DOWN and KEYCODE_VOLUME_UP.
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
        // Only logs the event name for codes 0 to 4; other codes log nothing.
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

    public void onSetPlayerAddToPlaylist(String path, boolean play)
    {
        // Each player command is followed by a state request, so native sees the new state; adding
        // without play does not send one.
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
        // Set here as well as in onCreate, because onStop clears it.
        mInstance = this;

        // TelecomManager.isInCall needs READ_PHONE_STATE, so without it no hold is sent.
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
        // Cleared so that helpers using mInstance do nothing while the activity is stopped.
        mInstance = null;

        // Hands VoIP registration to the service and unregisters the client, unless an incoming
        // call or an open drawer needs it.
        voipServiceRegister();
        if (!mIsIncomingCallInProgressAtClient && !mOnlyDrawerClosedAtClient)
            voipClientUnregister();
        mIsResumeAfterStop = true;
    }
    public void restart()
    {
        // Relaunches this activity with the other mode: mode 1 becomes 0 and any other value
        // becomes 1. The value is saved in the AppState preferences and sent as TYPE_MODE, which
        // onNewIntent copies into m_mode.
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
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
	}
	public void openFileDirectory(String path)
	{
		// These wrappers open NativeDialogActivity with the action name and the path under the
		// EXTRA_FILE_PATH key.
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
        // The generator is created once. The volume of that first call is the voice-call volume as
        // a percentage, so 3 of 5 gives 60, or 100 for TONE_SUP_DIAL, and later tones keep it. A
        // tone already playing is stopped before the new one starts.
        if (mToneGenerator == null)
        {
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int volume;
            if (tone != ToneGenerator.TONE_SUP_DIAL)
                volume = (currentVolume * 100) / maxVolume;
            else
                volume = 100;
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, volume);
        }
        else
            mToneGenerator.stopTone();

        if (mToneGenerator != null)
            mToneGenerator.startTone(tone, durationMS);
    }
    public void playAudioFrame(byte[] PCMFrame, int offset, int length, byte[] audioID)
    {
        // The id bytes become the map key string, as initAudioTrackObject built it.
        String sAudioID = new String(audioID);
        if (m_OldAudio == "") m_OldAudio = sAudioID;

        // On a change of ID, the old track is stopped and the new one started before this frame is
        // fed; an ID without a track has nothing to stop or start.
        if (!m_OldAudio.equals(sAudioID))
        {
            if (mapAudioTrackObject.get(m_OldAudio) != null)
                mapAudioTrackObject.get(m_OldAudio).PCMFrameStop();
            if (mapAudioTrackObject.get(sAudioID) != null)
                mapAudioTrackObject.get(sAudioID).playAT();
            m_OldAudio = sAudioID;
        }

        // A frame for an id with no track is dropped.
        if (mapAudioTrackObject.size() > 0 && mapAudioTrackObject.get(sAudioID) != null)
            mapAudioTrackObject.get(sAudioID).PCMFramePlay(PCMFrame, offset, length);
    }

    public void playAudio(byte[] filenameBA)
    {
        String filename = new String(filenameBA);
		Log.d("takmessenger", "Audio Played.");
        // The key must have a track from initAudioTrackObject; an unknown key throws
        // NullPointerException.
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
        // Plays the buffer only when the audio input/output exists.
        if (mAudioInputOutput != null)
            mAudioInputOutput.playOutputBuffer(buffer);
    }

    public void playRingtone(String path)
    {
        try
		{
			vibratePhone();
			if (m_ringtonePlayer != null)
				m_ringtonePlayer.release();
			m_ringtonePlayer = new MediaPlayer();
			// Loops until stopped elsewhere; any failure is logged and simply leaves no sound.
			m_ringtonePlayer.setLooping(true);
			m_ringtonePlayer.setAudioAttributes(m_audioAttributes);
			// The path is parsed as a URI, so both content URIs and file paths are accepted.
			m_ringtonePlayer.setDataSource(context, Uri.parse(path));
			m_ringtonePlayer.prepare();
			m_ringtonePlayer.start();
		}
        catch (Exception e)
		{
			logException(e);
		}
    }
    public void playHoldMusic()
    {
        // MediaPlayer keeps its own reference to the descriptor, so it is closed once the player
        // is set up, or failed to be.
        try (AssetFileDescriptor afd = getAssets().openFd("hold.mp3"))
		{
			if (m_holdMusicPlayer != null)
				m_holdMusicPlayer.release();
			m_holdMusicPlayer = new MediaPlayer();
			m_holdMusicPlayer.setLooping(true);
			m_holdMusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

			m_holdMusicPlayer.prepare();
			m_holdMusicPlayer.start();
		}
        catch (Exception e)
		{
			logException(e);
		}
    }
	public boolean permissionGrantedContacts()
	{
        // Checks READ_CONTACTS only; WRITE_CONTACTS is not checked.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
        	== PackageManager.PERMISSION_GRANTED;
	}

    public void permissionRequest(int permission, String title, String rationaleMessage, String yesString, String noString)
    {
        // Asks for the single permission with bit code permission, which is also the request code.
        // Code 0 reports 0 at once, an already granted permission reports its code at once, and
        // any other outcome arrives in onRequestPermissionsResult. The title and message arguments
        // are not shown here.
        mPermissionRequested = true;
        mPermissionsRequestedString = "";
        mPermissionsRequested = permission;
        mPermissionsGranted = 0;
        if (permission == 0)
        {
            permissionGrantState(0);
            mPermissionRequested = false;
            return;
        }

        switch (permission)
        {
            case PERMISSION_GRANTED_CAMERA:
                mPermissionsRequestedString = Manifest.permission.CAMERA;
                break;
            case PERMISSION_GRANTED_MICROPHONE:
                mPermissionsRequestedString = Manifest.permission.RECORD_AUDIO;
                break;
            case PERMISSION_GRANTED_CONTACTS:
                mPermissionsRequestedString = Manifest.permission.WRITE_CONTACTS;
                break;
            case PERMISSION_GRANTED_LOCATION:
                mPermissionsRequestedString = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case PERMISSION_GRANTED_PHONE:
                mPermissionsRequestedString = Manifest.permission.READ_PHONE_STATE;
                break;
            case PERMISSION_GRANTED_SMS:
                mPermissionsRequestedString = Manifest.permission.RECEIVE_SMS;
                break;
            case PERMISSION_GRANTED_STORAGE_READ:
                mPermissionsRequestedString = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case PERMISSION_GRANTED_COARSE_LOCATION:
                mPermissionsRequestedString = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            case PERMISSION_GRANTED_CONTACTS_READ:
                mPermissionsRequestedString = Manifest.permission.READ_CONTACTS;
                break;
            case PERMISSION_GRANTED_CALL_PHONE:
                mPermissionsRequestedString = Manifest.permission.CALL_PHONE;
                break;
            case PERMISSION_GRANTED_AUDIO:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_AUDIO;
                break;
            case PERMISSION_GRANTED_VIDEO:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_VIDEO;
                break;
            case PERMISSION_GRANTED_IMAGE:
                mPermissionsRequestedString = Manifest.permission.READ_MEDIA_IMAGES;
                break;
            case PERMISSION_GRANTED_POST_NOTIFICATIONS:
                mPermissionsRequestedString = Manifest.permission.POST_NOTIFICATIONS;
                break;
            case PERMISSION_GRANTED_STORAGE_WRITE:
                mPermissionsRequestedString = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PERMISSION_GRANTED_BLUETOOTH:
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
        for (int bit = 1; bit < PERMISSION_MAX_VAL; bit *= 2)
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
                ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 65537);
                mPermissionRequested = false;
                return;
            }
            if (showPermissionSettingsRequest(title, rationaleMessage, yesString, noString))
            {
                ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 65537);
                mPermissionRequested = false;
                return;
            }
            mPermissionsGranted = 0;
            permissionGrantState(0);
        }
        else
        {
            permissionGrantState(mPermissionsGranted);
        }
        mPermissionRequested = false;
    }

    public void refreshAndroidGallery(String selectedFilePath, String filename, int mediaType, boolean downloaded)
    {
        // On Android 10 and later a file that was not downloaded is copied into the shared media
        // store, as a video for type 6, audio for 7 and an image otherwise. The source path is
        // then scanned in every case.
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
                // IS_PENDING = 1 hides the new item from other apps until the update after the
                // copy clears it.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);

                Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                     FileInputStream fileInputStream = new FileInputStream(selectedFilePath))
                {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0)
                    {
                        fileOutputStream.write(buffer, 0, len);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // A failed copy removes its entry, so no partial file is published.
                    context.getContentResolver().delete(uri, null, null);
                }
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
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                     FileInputStream fileInputStream = new FileInputStream(selectedFilePath))
                {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0)
                    {
                        fileOutputStream.write(buffer, 0, len);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    context.getContentResolver().delete(uri, null, null);
                }
                values.clear();
                values.put(MediaStore.Audio.Media.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            }
            else
            {
                // Save the image
                Bitmap bitmap;
                // Images are decoded and saved again as JPEG at quality 95, not copied byte for
                // byte.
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

                        if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos))
                            throw new IOException("Failed to save bitmap.");
                    }
                }
                catch (IOException e)
                {
                    // A failed image save removes its media store row.
                    if (imageUri != null)
                        resolver.delete(imageUri, null, null);
                }
            }
        }

        // Asks the media scanner to index the source file; the completion callback does nothing.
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
        // Without Play services nothing is registered. unRegisterSmsBroadcastReceiver checks the
        // same condition.
        if (!isGooglePlayServicesAvailable())
            return;

        startSmsUserConsent();
        // When a consent intent arrives it is launched for result under code 5421, and
        // onActivityResult forwards the message text.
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
        // Only senders holding the Play services SEND permission can deliver the retrieved-SMS
        // broadcast to this receiver.
        String senderPermission = "com.google.android.gms.auth.api.phone.permission.SEND";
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
        // Releases and removes the encoder for the id; an unknown id does nothing.
        MediaCodecVideoEncoder encoder = mVideoMediaCodecEncoderMap.get(index);
        if (encoder != null)
        {
            encoder.release();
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

    public void sendInvite(String phoneno, String sms) {
        Context context = getApplicationContext();
        try {
            // SENDTO with the smsto URI opens a messaging app on that number with sms_body as the
            // text.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            // Uri.encode escapes the number, so "+15550100" becomes "smsto:%2B15550100". The
            // activity starts only when some app can handle the intent, and any exception is
            // ignored.
            smsIntent.setData(Uri.parse("smsto:" + Uri.encode(phoneno)));
            smsIntent.putExtra("address", phoneno);
            smsIntent.putExtra("sms_body", sms);
            if (smsIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(smsIntent);
            }
        }
        catch (Exception e) {

        }
    }

    public void unlockOrientation() {
        // Saves the current orientation and returns control to the sensor.
        mLastRequestedOrientation = mInstance.getRequestedOrientation();
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * v from 0 to 1 overrides the brightness of this window only, and a negative value returns to
     * the system setting. Reading the mode setting throws when it does not exist, and that leaves
     * the brightness unchanged.
     */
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

    public class MusicIntentReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // The state extra is 0 for unplugged and 1 for plugged; a missing extra reads as -1
            // and gives UNKNOWNSTATE. Outside music mode only the state is recorded.
            if(intent.getAction().equals(android.content.Intent.ACTION_HEADSET_PLUG)){
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("takmessenger","Headset is unplugged");
                        headsetState = HeadsetState.UNPLUGGED;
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
        // Returns false when no single encoder exists.
        if(mVideoMediaCodecEncoder!=null) {
            return mVideoMediaCodecEncoder.setEncodeRates(kbps, fps);
        }
        return false;
    }
    public void setIncomingCallIsInProgress(boolean set){
        // Read by onStop: while true, the VoIP client stays registered.
        mIsIncomingCallInProgressAtClient = set;
    }
    public void setOnlyDrawerClosed(boolean set){
        mOnlyDrawerClosedAtClient = set;
    }
    public void setRestart(){
        // Only set here; it is cleared when an intent with TYPE_MODE arrives.
        mAllowRestart = true;
    }

    public void streamFloatingWidgetStop(int widgetId){
        // Stops the floating widget service; the same service serves calls and streams.
        stopService(new Intent(this, FloatingWidgetService.class));
    }
    public void streamFloatingWidgetStart(String streamUUID){
        // The widget shows the app name with the stream UUID in the number slot.
        FloatingWidgetService.start(this, getString(R.string.app_name), streamUUID);
    }

    public void setMusicMode(boolean mode){
        // Affects proximity handling and headset routing from the next event on.
        mMusicMode = mode;
    }

    public void stopHoldMusic(){
        // The calling thread sleeps half a second after the player is released.
        if(m_holdMusicPlayer!=null){
            m_holdMusicPlayer.stop();
            m_holdMusicPlayer.release();
            m_holdMusicPlayer = null;
            SystemClock.sleep(500);
        }
    }

    public void stopRingtone(){
        // Cancels the repeating vibration, then stops and releases the player and sleeps 500 ms on
        // the calling thread.
        if(m_vibrator!=null){
            m_vibrator.cancel();
        }
        if(m_ringtonePlayer!=null){
            m_ringtonePlayer.stop();
            m_ringtonePlayer.release();
            m_ringtonePlayer = null;
            SystemClock.sleep(500);
        }
    }

    public boolean shouldShowRequestPermissionRationale(int code){
        // Side effect: mPermissionsRequestedString is overwritten with the string for code on every
        // call.
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,mPermissionsRequestedString = getPermissionString(code));
        Log.d("takmessenger", "shouldShowRequestPermissionRationale: "+String.valueOf(shouldShow));
        return shouldShow;
    }

    public void singlePermissionRequest(int code){
        Log.d("takmessenger", "singlePermissionRequest" + String.valueOf(code));
        mSinglePermissionRequsted = true;
        // code is passed as both the permission selector and the request code.
        ActivityCompat.requestPermissions(this, new String[]{mPermissionsRequestedString = getPermissionString(code)}, code);
    }

    public boolean startAudioRecording (){
        // Needs createAudioInputOutput to have run; returns false otherwise.
        if(mAudioInputOutput!=null) {
            mAudioInputOutput.open();
            mAudioInputOutput.start();
            return true;
        }
        return false;
    }

    public boolean stopAudioRecording(){
        // The object is dropped after closing, so the next recording needs a new
        // createAudioInputOutput.
        if(mAudioInputOutput!=null) {
            mAudioInputOutput.stop();
            mAudioInputOutput.close();
            mAudioInputOutput = null;
            return true;
        }
        return false;
    }

    public void showInCallNotification(String userNAme, String userNumber, String userImage, String shortNotifMsg, String title, String action, int activeCount){

    }

    public void showMusicNotification(String title, String body, String channelId, boolean isKillAble, boolean isOnGoing, boolean isChannel){
    }

    public void startNativeActivity(String intentName, String recipientNumber, String recipientMessage){
        // Marks native activity before the launch. The second argument is the extra's key and the
        // third its value; an empty key adds no extra.
        mNativeActive = true;

        Context context = getApplicationContext();
        Intent intent = new Intent(context, NativeDialogActivity.class);

        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("INTENT_NAME", intentName);
        if(!recipientNumber.equals("")) {
            intent.putExtra(recipientNumber, recipientMessage);
        }
        context.startActivity(intent);
    }

    public void showDoc(String path){
        // Like the other wrappers, passes the path under EXTRA_FILE_PATH.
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
        // SCO is turned off before the speaker changes. Turning the speaker off then routes audio
        // back to a Bluetooth headset when one is available.
        BluetoothManager.getInstance().disableBluetoothSCO();
        AudioManager audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(on);
        if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
            if(on) {
                BluetoothManager.getInstance().disableBluetoothSCO();
            } else {
                BluetoothManager.getInstance().routeAudioToBluetooth();
            }
        }
    }

    public void vibratePhone(){
        // Vibrates only in normal or vibrate ringer mode, not in silent. The pattern {0, 1000,
        // 1000} with repeat index 1 vibrates one second on and one second off until stopRingtone
        // cancels it.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
            if (m_vibrator != null) {
                long[] pattern = {0, 1000, 1000};
                m_vibrator.vibrate(pattern, 1);
            }
        }
    }

    public void startOngoingCallService(String callerObjectID, String callerName, String callerAvatar, String contentText){
        Context applicationContext = getApplicationContext();
        // The call details travel as extras of the START_SERVICE action.
        Intent intent =  new Intent(applicationContext, OngoingCallService.class);
        intent.setAction("START_SERVICE");
        intent.putExtra("call_id", callerObjectID);
        intent.putExtra("caller_name", callerName);
        intent.putExtra("caller_avatar", callerAvatar);
        intent.putExtra("content_text", contentText);
        applicationContext.startForegroundService(intent);
    }

    public void stopOngoingCallService(){
        Context applicationContext = getApplicationContext();
        // Stopping a service that is not running does nothing.
        applicationContext.stopService(new Intent(applicationContext, OngoingCallService.class));
    }

    public void startCallForegroundService(String acc){
        Context context = getApplicationContext();
        Intent intent;
        intent =  new Intent(context, CallService.class);
        // A running service receives VOIP_UNREGISTER and the new config is not sent; otherwise the
        // service starts with acc as its config.
        if(isCallServiceRunning()){
            intent.setAction("VOIP_UNREGISTER");
        }
        else{
            intent.setAction("VOIP_CONFIG_UPDATE");
            intent.putExtra("config", acc);
        }
        context.startForegroundService(intent);
        // The alarm's receiver brings the service up to register a few seconds later.
        startCallWorkerForeground();
    }

    public void stopCallForegroundService(){
        Context applicationContext = getApplicationContext();
        // Stops the call service only when it is running.
        if(isCallServiceRunning()){
            applicationContext.stopService(new Intent(applicationContext, CallService.class));
        }
    }

    public void stopTone() {
        // Stops and releases the generator, so the next playTone creates one with the current
        // volume.
        Log.d("takmessenger", "stopTone");
        if(mToneGenerator!=null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    public void vibrate(int milesecond){
        // Vibrates once for the given number of milliseconds.
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milesecond);
    }

    public void turnOnFlags (){
        // Does nothing without a live instance. On the UI thread the window is shown over the lock
        // screen and turns the screen on, and the full wake lock is taken with no timeout until
        // turnOffFlags releases it.
        if (mInstance == null)
            return;
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    mInstance.setShowWhenLocked(true);
                    mInstance.setTurnScreenOn(true);
                }
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                if (mWakeLock != null && !mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            }
        });
    }

    public void turnOffFlags (){
        Log.d("takmessenger", "turnOffFlags");
        // Undoes turnOnFlags on the UI thread: releases the wake lock, clears the window flags
        // and, on Android 8.1 and later, the activity-level setters.
        if (mInstance == null)
            return;
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                    Log.d("takmessenger", "turnOffFlags WakeLock Released");
                }
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                Log.d("takmessenger", "turnOffFlags window flags cleared");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    mInstance.setShowWhenLocked(false);
                    mInstance.setTurnScreenOn(false);
                    Log.d("takmessenger", "turnOffFlags allwork Done");
                }
            }
        });
    }

    public void unRegisterSmsBroadcastReceiver(){
        // Without Play services nothing was registered, so there is nothing to remove.
        if(isGooglePlayServicesAvailable() == false)
            return;

        if (mSmsBroadcastReceiver != null) {
            this.unregisterReceiver(mSmsBroadcastReceiver);
            mSmsBroadcastReceiver = null;
        }
    }

    public void wakeUpAlarm(){
        Context applicationContext = getApplicationContext();
    }

    public void setDownloader(GooglePlayStoreUpdateDownloader gpsud){
        // Must run before installNewUpdate.
        googlePlayStoreUpdateDownloader = gpsud;
    }

    public void showFlashMsg(String msg) {
        // Posts to the main looper of the application context, so it works without a live
        // activity.
        final Context context = getApplicationContext();
        final String message = msg;
        Handler handler = new Handler(context.getMainLooper());

        handler.post( new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastMessage(String msg) {

        final String message = msg;

        // Needs a live instance, unlike showFlashMsg(String).
        mInstance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mInstance.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

}
