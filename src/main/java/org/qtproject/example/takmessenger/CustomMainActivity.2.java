package org.qtproject.example.takmessenger;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.utils.ExceptionHandler;
import org.elletor.voip.BluetoothManager;

/**
 * 自定义Activity
 * */
public class CustomMainActivity extends QtActivity implements SensorEventListener
{

    /**
     * 刚创建标志
     * */
    private boolean isJustCreated = false;
    /**
     * Firebase统计相关
     * */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * 权限标志位与权限名称的对应表
     * */
    private static SparseArray<String> mPermissions;
    /**
     * Only writes a debug log line; no analytics event is sent from here.
     */
    public static void call_select_content_event(String name, String content_type, String id)
    {
        Log.d("takmessenger", "_____DEBUG_____ (call_select_content_event) name: " + name + " type: " + content_type + " id: " + id);
    }
    /**
     * 全局Window
     * */
    public static native void answerCallByPush(String photoHash);
    public static Window mWindow;
    /**
     * 接近传感器相关
     * */
    private static SensorManager mSensorManager = null;
    /**
     * Stays null on devices without a proximity sensor, because getDefaultSensor returns null
     * then.
     */
    private static Sensor mProximitySensor = null;
    private static PowerManager.WakeLock mProximityWakeLock = null;
    /**
     * 全局WakeLock
     * */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * 判断主界面是否加载完成
     * */
    public static boolean mLoadFinished = false;
    /**
     * App是否由推送点开的，是则使用setTurnScreenOn唤醒屏幕
     * */
    public static boolean mStartedFromFireBase = false;
    /**
     * 获取当前实例的句柄来调用当前类的非static方法
     * */
    public static CustomMainActivity mInstance = null;
    /**
     * 网络变化的广播接收器
     * */
    private static AlarmReceiver mAlarmReceiver = null;
    /**
     * 全局idle广播
     * */
    private static BroadcastReceiver mIdleReceiver = null;
    /**
     * Cleared when the device enters Doze; the idle receiver never sets it back to true.
     */
    public static boolean mNativeActive = false;
    private MusicIntentReceiver mMusicIntentReceiver;
    /**
     * 全局应用Context
     * */
    public static Context context = null;
    /**
     * JNI native 方法
     * */
    public static native void backKeyPressed();
    public static native void addContactResult(String vid);
    public static native void compressVideoCompleted(int movieHandle);
    public static native void compressVideoProgress(int movieHandle, int progress);
    public static native void compressVideoFailed(int movieHandle);
    public static native void disableCallForegroundService();
    public static native void disableTouch();
    public static native void enableTouch();
    public static native int getCallState();
    public static native int getGroupVideoCallState();
    public static native void filePicked(String path);
    public static native void audioPicked(String path);
    /**
     * 获取当前实例的句柄来调用当前类的非static方法
     * */
    public static CustomMainActivity getInstance()
    {
        // Null until the first onCreate has run; the static reference outlives the activity that
        // set it.
        return mInstance;
    }
    /**
     * 联系人变化监听
     * */
    private ContactContentObserver mObserver = null;
    /**
     * 联系人变化时同步联系人列表
     * */
    public class ContactContentObserver extends ContentObserver {
        public ContactContentObserver(Handler handler)
        {
            super(handler);
        }
        @Override
        public void onChange(boolean selfChange)
        {
            // The Uri overload below does the roster sync; this one-argument version only forwards
            // to the base class.
            super.onChange(selfChange, null);
        }
        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            super.onChange(selfChange);
            // A null Handler was passed, so this runs on a binder thread, once per contacts change
            // notification.
            CustomMainActivity.synchronizeRoster();
        }
    }
    /**
     * 外部存储相册变化监听
     * */
    public class GalleryObserverExternal extends ContentObserver {
        public GalleryObserverExternal()
        {
            super(null);
        }
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Log.d("takmessenger", "onGalleryObserverExternalChange");
            // Registered with a null Handler, so this fires on a binder thread, not the UI thread.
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
    private AudioAttributes m_audioAttributes;
    private CallAudioFocus m_callFocus;
    private CallStateWatcher m_callWatcher;
    /**
     * 屏幕关闭时停止铃声
     * */
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any screen-off event stops the ringtone, whether or not a call is ringing.
            stopRingtone();
        }
    };
    /**
     * 通过反射获取当前用户的序列号
     * */
    private String getUserSerial()
    {
        // Returns an empty string when the user service is missing, a reflected method is absent,
        // or the serial is null.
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
        context = getApplicationContext();
        // The toast uses the application context, and the checks below still run after
        // forceToFinish is called.
        if (!isAppSignedWithReleaseKey(context))
        {
            Toast.makeText(context, "Binary files changed! App will exit.", Toast.LENGTH_LONG).show();
            forceToFinish();
        }
        checkEmulator();
        checkRootDetection(context);
        // 初始化各种服务
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mProximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "INFO2");
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "INFO");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        m_callFocus = new CallAudioFocus(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // The call-state watcher is only created on API 31 and later.
            m_callWatcher = new CallStateWatcher(context, new CallStateListener() {
                @Override
                public void onCallStateChanged(int state) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                        {
                            Log.d("takmessenger", "CALL_STATE_IDLE");
                            // Native callHold is skipped until the main UI reports it has loaded,
                            // so earlier call-state changes are dropped. RINGING and OFFHOOK both
                            // put the call on hold; IDLE releases it.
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
        // Each key is a single bit: powers of two from 1 to 65536, with 128 and 1024 unused.
        // Combined flags therefore stay unambiguous, e.g. 1 | 2 = 3 means CAMERA plus
        // RECORD_AUDIO. A new entry must take an unused bit.
        mPermissions = new SparseArray<>();
        mPermissions.put(1,     Manifest.permission.CAMERA);
        // Android 12 Bluetooth
        mPermissions.put(65536, Manifest.permission.BLUETOOTH_CONNECT);
        mPermissions.put(4,     Manifest.permission.WRITE_CONTACTS);
        mPermissions.put(8,     Manifest.permission.ACCESS_FINE_LOCATION);
        mPermissions.put(256,   Manifest.permission.ACCESS_COARSE_LOCATION);
        mPermissions.put(2,     Manifest.permission.RECORD_AUDIO);
        mPermissions.put(16,    Manifest.permission.READ_PHONE_STATE);
        mPermissions.put(32,    Manifest.permission.RECEIVE_SMS);
        mPermissions.put(64,    Manifest.permission.READ_EXTERNAL_STORAGE);
        mPermissions.put(32768, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mPermissions.put(512,   Manifest.permission.READ_CONTACTS);
        // Android 13 Media
        mPermissions.put(2048,  Manifest.permission.READ_MEDIA_AUDIO);
        mPermissions.put(4096,  Manifest.permission.READ_MEDIA_VIDEO);
        mPermissions.put(8192,  Manifest.permission.READ_MEDIA_IMAGES);
        // Android 13 POST Notifications
        mPermissions.put(16384, Manifest.permission.POST_NOTIFICATIONS);

        // This condition and its negation below must stay identical. Exactly one of the insets
        // callback or observeGlobalLayoutChange is installed.
        if(isSamsungDevice() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Log.d("takmessenger", "phone is samsung!");
            // 内容延伸到系统栏下方，由回调处理insets
            WindowCompat.setDecorFitsSystemWindows(mWindow, false);
            RootViewDefCallback mDefCallback = new RootViewDefCallback(7, 8);
            ViewCompat.setWindowInsetsAnimationCallback(getWindow().getDecorView().findViewById(android.R.id.content), mDefCallback);
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().findViewById(android.R.id.content), mDefCallback);
        }
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        isJustCreated = true;
        // Bluetooth is only initialised when no headset is already available.
        if(!BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
            BluetoothManager.getInstance().initBluetooth(context);
        if(!(isSamsungDevice() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q))
        {
            Log.d("takmessenger", "phone is not samsung!");
            CustomMainActivity.observeGlobalLayoutChange();
        }
        mMusicIntentReceiver = new MusicIntentReceiver();
        // 监听相册变化
        try
        {
            // Each registration has its own try block, so a failure on one volume does not skip
            // the other.
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, new GalleryObserverExternal());
        }
        catch (Exception e)
        {
            Log.d("takmessenger", "GalleryObserverExternal exception");
        }
        try
        {
            context.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, new GalleryObserverInternal());
        }
        catch (Exception e)
        {
            Log.d("takmessenger", "GalleryObserverInternal exception");
        }
        IntentFilter mFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mAlarmReceiver = new AlarmReceiver();
        // The three-argument registerReceiver with an export flag is used from API 33; older
        // releases only take the two-argument form.
        if(Build.VERSION.SDK_INT >= 33)
            registerReceiver(mAlarmReceiver, mFilter, RECEIVER_EXPORTED);
        else
            registerReceiver(mAlarmReceiver, mFilter);
        if(Build.VERSION.SDK_INT >= 33)
            registerReceiver(mMusicActionReceiver, new IntentFilter("TRACKS_TRACKS"), RECEIVER_EXPORTED);
        else
            registerReceiver(mMusicActionReceiver, new IntentFilter("TRACKS_TRACKS"));
        if(Build.VERSION.SDK_INT >= 33)
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), RECEIVER_EXPORTED);
        else
            registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mIdleReceiver = new BroadcastReceiver()
        {
	    	@Override
	    	public void onReceive(Context context, Intent intent)
	    	{
	    		String TAG = "takmessenger";
		    	// Only entering Doze changes state; leaving Doze only logs.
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
        IntentFilter mIdleFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        if(Build.VERSION.SDK_INT >= 33)
            registerReceiver(mIdleReceiver, mIdleFilter, RECEIVER_EXPORTED);
        else
            registerReceiver(mIdleReceiver, mIdleFilter);
        try
        {
            // mObserver is assigned even if the registration below throws.
            mObserver = new ContactContentObserver(null);
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserver);
        }
        catch(Exception e)
        {
            Log.d("takmessenger", "ContactContentObserver exception");
        }
        MusicPlayer.getInstance(this);
        GooglePlayStoreUpdateDownloader.updateCustomActivity(this);
    }

    private static boolean containsSamsung(String value)
    {
        // Null never matches. Locale.US keeps lower-casing independent of the device language,
        // e.g. the Turkish dotted and dotless i.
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
        // digest() resets the MessageDigest after each call, so every signature is hashed on its
        // own. Base64 NO_WRAP leaves no trailing newline in the compared string.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature signature : signatures)
        {
            String currentSignature = Base64.encodeToString(md.digest(signature.toByteArray()), Base64.NO_WRAP);
            Log.d("takmessenger", "currentSignature: " + currentSignature);
            if ("P/Ip63UMcuoaEHa30r8k2bxjez9cHi9fGNAwOZxm7AY=".equals(currentSignature))
                return true;
        }
        // An empty signature array, or no matching signer, yields false.
        return false;
    }

    public static View getRootView(Activity activity)
    {
        // The first child of the content frame; getChildAt returns null when the frame is empty.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Bitmap getAvatar(String id)
    {
        // An empty id, "0" or the default image path fall through to the default icon.
        if(id.length() != 0 && !id.equals("0") && !id.equals(":/platform/images/person.png"))
        {
            //try to search in the cache directory for a self store photo of given  vid
            int sid = id.indexOf("hash:");
            if(sid != -1)
            {
                // Hashes longer than 40 characters are cut to 40 and given ".jpg". For example,
                // "hash:" plus 64 characters becomes the first 40 characters plus ".jpg". Shorter
                // hashes are used as they are, with no extension.
                String profileHash = id.substring(5);
                if (profileHash.length() >= 40)
                    profileHash = profileHash.substring(0, 40) + ".jpg";
                // getOutputMediaDir() must end with a separator, because "user_profiles/" is
                // appended directly.
                String path = getOutputMediaDir() + "user_profiles/" + profileHash;
                File imgFile = new File(path);
                if (imgFile.exists())
                    return BitmapFactory.decodeFile(path);
            }
            else
            {
                try
                {
                    // The id is parsed as a content Uri here. A null result makes the decode
                    // throw, and the catch then falls back to the default icon.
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
        // Reads in 1 KB chunks until end of stream; the stream is left open for the caller.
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
        // Callers get null both without READ_CONTACTS permission and on an I/O error.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            try
            {
                return getBytes(getContentResolver().openInputStream(Uri.parse(uri)));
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
        // Types outside 1 to 4 leave the path empty, so the file is looked up directly under
        // getFilesDir().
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
        // The authority must match the provider declared in the manifest, and the directory must
        // be covered by its paths. Otherwise getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(context, "org.qtproject.example.takmessenger.fileprovider", toShareFile); // 获取文件的Uri
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The extension argument is used as the MIME type.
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
        AudioManager m_audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if(on)
        {
            // Communication mode is set before requesting focus. From API 26 the prepared focus
            // request object is used; older releases request by stream type.
            m_audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_callFocus.audioManager.requestAudioFocus(m_callFocus.callFocusRequest);
            else
                m_callFocus.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
            if(BluetoothManager.getInstance().isBluetoothHeadsetAvailable())
                BluetoothManager.getInstance().routeAudioToBluetooth();
        }
        else
        {
            m_audioManager.setMode(AudioManager.MODE_NORMAL);
            // When no focus request exists, it falls back to the deprecated abandonAudioFocus even
            // on API 26 and later.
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
        String TAG = "takmessenger";
        Log.d(TAG, "turnOnRingtoneMode: " + String.valueOf(on));
        AudioManager m_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if(on)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                m_callFocus.audioManager.requestAudioFocus(m_callFocus.ringtoneFocusRequest);
            else
                m_callFocus.audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        }
        else
        {
            // Focus is only given up while the mode is MODE_RINGTONE; in any other mode a held
            // ringtone focus is kept.
            if(m_audioManager.getMode() == AudioManager.MODE_RINGTONE)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m_callFocus.ringtoneFocusRequest != null)
                    m_callFocus.audioManager.abandonAudioFocusRequest(m_callFocus.ringtoneFocusRequest);
                else
                    m_callFocus.audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * 电话进来播放
     * */
    private static MediaPlayer m_ringtonePlayer = null;
    public void playRingtone()
    {
        try
        {
            // Any failure, including in vibratePhone, is swallowed and no ringtone plays.
            vibratePhone();
            Uri uri = Settings.System.DEFAULT_RINGTONE_URI;
            // The static field always refers to the most recently created player; it loops until
            // stopped.
            m_ringtonePlayer = new MediaPlayer();
            m_ringtonePlayer.setLooping(true);
            m_ringtonePlayer.setAudioAttributes(m_callFocus.ringtoneAttributes);
            m_ringtonePlayer.setDataSource(context, uri);
            m_ringtonePlayer.prepare();
            m_ringtonePlayer.start();
        }
        catch(Exception e){}
    }

    /**
     * 通过基站信息请求坐标
     * */
    private boolean RqsLocation(int latitude, int longitude, int[] coordinate)
    {
        // Returns false on an I/O error or a non-zero error code. coordinate must have at least
        // two elements.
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

            // The short and byte read here are a response header that is skipped; they must be
            // consumed before the error code.
            dataInputStream.readShort();
            dataInputStream.readByte();

            int errorCode;
            errorCode = dataInputStream.readInt();
            if (errorCode == 0)
            {
                // The first int goes to coordinate[0] and the second to coordinate[1], in response
                // order.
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
        // DataOutputStream writes big-endian. writeUTF adds a two-byte length before each string.
        // The field order and widths form the request layout and must not be reordered.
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
    public static native void callHold(boolean holdState);
    public static native void callHoldStreaming(int holdState);
    public static native void closeStreaming();
    public static native void dialFromOtherApp(String calleeVid);
    /**
     * 创建.nomedia文件
     */
    private void createNoMediaFile(String path)
    {
        // The file is only created when absent, and a creation failure is printed and ignored. A
        // .nomedia file tells the media scanner to skip the directory.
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
        // Depth-first: the children must be removed first, because File.delete fails on a
        // non-empty directory.
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    // Stops at the first failure, so part of the tree may already be gone.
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
            // Null or a path that does not exist returns false.
            return false;
        }
    }
}
