package org.qtproject.example.takmessenger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.concurrent.CyclicBarrier;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.elletor.call.CallAlarmReceiver;
import org.elletor.service.BatteryOptimizationHelper;
import org.elletor.service.CallService;
import org.elletor.service.IncomingCallService;
import org.elletor.voip.BluetoothManager;

/**
 * Qt activity that bridges the native side and Android: native methods are bound over JNI by name
 * and signature, so renaming a method or changing its parameters breaks the native binding.
 */
public class CustomMainActivity extends QtActivity  implements SensorEventListener {

    public static native void loadMusicTag(String tag);
    public static native void ringtonePicked(String path);
    public static native void videoPicked(String path);
    public static native void imagePicked(String path);
    public static native void videoCaptured(String path);
    public static native void imageCaptured(String path);
    public static native void openCallDialog();
    public static native void permissionGrantState(int state);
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

    private boolean mSkipNext = false;
    /**
     * Static so the static keyboard and dialog helpers can reach it; these helpers need context
     * set before they are used.
     */
    private static Rect mKeyboardRectangle;     public static Context context = null;
    public static CyclicBarrier mPermissionRationaleBarrier = new CyclicBarrier(2);
    /**
     * Starts null; every helper that goes through mInstance rather than this needs it to be set
     * first.
     */
    public static CustomMainActivity mInstance = null;
    public static Window mWindow;
    public static boolean mPermissionRequested = false;
    public static boolean mNeedPermissionIntent;
    private static boolean mObserveGlobalLayoutChange = false;
    public static int mKeyboardHeight = 0;
    public static boolean mKeyboardIsActive = false;
    private static MediaPlayer m_ringtonePlayer = null;
    /**
     * Starts as SCREEN_ORIENTATION_SENSOR, so backToLastOrientation() restores free rotation until
     * another value is stored.
     */
    private static int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

    public void captureImage(){
        startNativeActivity("CAPTURE_IMAGE", "", "");

    }
    public void captureAudio(){}

    public void captureVideo(){
        startNativeActivity("CAPTURE_VIDEO", "", "");
    }


    public void callNumber(String number){
        // ACTION_DIAL only pre-fills the dialer and needs no CALL_PHONE permission; fromParts
        // encodes the number, so characters such as '#' survive.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        startActivity(intent);
    }

    public void appUpdater(String link){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the link open in the handling app's own task; startActivity throws
        // ActivityNotFoundException when nothing handles the link.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * True when at least one activity resolves the intent with the default category.
     */
    private boolean isCallable(Intent intent) {
        return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    public void backToLastOrientation() {
        mInstance.setRequestedOrientation(mLastRequestedOrientation);
    }

    /**
     * Asks for sensor rotation first, then for the stored orientation, which is the request left
     * in effect.
     */
    public void backToLastOrientationAndUnlock() {
        mInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        backToLastOrientation();
    }

    public void addContact(String number)
    {
        startNativeActivity("ADD_CONTACT", "ADD_CONTACT_EXTRA_PHONE_NUMBER", number);
    }
    /**
     * Inserts a new local contact when no raw contact matches the phone (id 0); otherwise renames
     * the match.
     */
    public void addContactNew(String name, String phone)
    {
        int id = getContactIdByPhone(phone);
        Log.d("takmessenger", phone + ", " + String.valueOf( id ));
        ArrayList<ContentProviderOperation> ops = new ArrayList <ContentProviderOperation> ();
        if ( id == 0 ) {
            // Index of the raw-contact insert in the batch (0 here); the data rows below
            // back-reference its result to get the new raw contact id, so it must stay first.
            int rawContactInsertIndex = ops.size();
            // Null account type and name make this a device-local contact.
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
            // Updates only the name row of that raw contact; the phone row is left alone.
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
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // Set only when the whole batch applied; a failed batch is logged and not rethrown.
            mSkipNext = true;
        } catch (Exception e){
            logException(e);
        }
    }

    /**
     * Writes the full stack trace to the debug log under the "takmessenger" tag.
     */
    private static void logException(Exception e) {
        Writer w = new StringWriter();
        PrintWriter ww = new PrintWriter(w);
        e.printStackTrace(ww);
        Log.d("takmessenger", w.toString());
    }

    /**
     * Shows "message\nfrom:sender"; String.concat throws on null, so both arguments must be
     * non-null.
     */
    public static void showFlashMsg(final String message, final String from)
    {
        final Activity inst = mInstance;
        // Reads the instance once, so a null instance just skips the dialog.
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
        Log.d("takmessenger","PERMISSION SETTING: " + title + " ," + rationaleMessage);
        mPermissionRequested = true;
        mPermissionRationaleBarrier.reset();
        final Activity inst = mInstance;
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
                                    mNeedPermissionIntent = true;
                                    startNativeActivity("APP_SETTINGS_OVERLAY", "", "");
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(noString, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    Log.d("takmessenger", "TRY_TO_SHOW_ALERT_DIALOG");
                    ad.show();
                }
            });
        }
        Log.d("takmessenger","SECOND_PART");
        mPermissionRequested = false;

        return mNeedPermissionIntent;
    }

    /**
     * Scales the ring level by 1/5: level 3 gives 0.6 and level 5 gives full scale 1.0, applied to
     * both channels.
     */
    public void adjustRingVolume() {
        float vol = (float) (getRingVolumeLevel() / 5.0f);
        if (m_ringtonePlayer != null) {
            m_ringtonePlayer.setVolume(vol, vol);
        }
    }

    public void bringToFront(){
        // NEW_TASK allows starting from a non-activity context; BROUGHT_TO_FRONT reuses the
        // existing task.
        Intent i = new Intent(this, CustomMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(i);
    }

    public void callFloatingWidgetStart(String from, String number, String accountId){
    }

    public void callFloatingWidgetStop(int widgetId){
    }

    /**
     * The positive and negative buttons open two different system settings screens; Cancel just
     * dismisses.
     */
    private void showXiaomiDialog() {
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

    private static HeadsetState headsetState = HeadsetState.UNPLUGGED;
    private static boolean mIsScreenOff = false;

    /**
     * Always switches to communication mode first. A plugged headset or a screen turned off (the
     * phone at the ear) turns the speaker off and prefers a Bluetooth headset; unplugged with the
     * screen on uses the loudspeaker and drops Bluetooth SCO. UNKNOWNSTATE changes only the mode.
     */
    private void updateSpeakerphoneState() {
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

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
        if (isBluetoothHFAvailable() ) {
            BluetoothManager.getInstance().routeAudioToBluetooth();
        }
    }

    public enum HeadsetState {
        UNPLUGGED,
        PLUGGED,
        UNKNOWNSTATE
    }

    private void startCallWorkerForeground() {

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, CallAlarmReceiver.class);
        // Request code 0 with the same intent yields the same PendingIntent each time, so the
        // cancel below removes any alarm still pending from an earlier call. FLAG_IMMUTABLE sets
        // the mutability that recent targets require.
        PendingIntent pi = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        alarmManager.cancel(pi);

        // Time since boot, unaffected by clock changes; fires once, 5 seconds from now, even in
        // Doze and with the device asleep.
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000L,
                pi
        );

    }

    /**
     * getRunningServices reports only this app's own services on recent Android; matched by class
     * name.
     */
    private boolean isIncomingCallServiceRunning() {
        ActivityManager manager = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IncomingCallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void stopIncomingCallService() {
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

    /**
     * Sends the action only to a CallService that is already running; otherwise it does nothing
     * and starts no service.
     */
    private void voipReset() {

        if (isCallServiceRunning()) {
            Intent intent = new Intent(this, CallService.class);
            intent.setAction("VOIP_RESET");
            startForegroundService(intent);
        }
    }

    private void voipServiceRegister() {
        if (isCallServiceRunning()) {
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

    /**
     * Registers the layout listener at most once; it needs mInstance and context set before the
     * first call.
     */
    public static void observeGlobalLayoutChange()
    {
        if (!mObserveGlobalLayoutChange ) {
            final View myRootView = getRootView(mInstance);
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    mInstance.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    Rect outRect = new Rect();
                    mInstance.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
                    mKeyboardRectangle = new Rect();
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
                        offset = outRect.top;
                    }

                    // Height of the visible frame, not a difference.
                    int heightDifference = (mKeyboardRectangle.bottom - mKeyboardRectangle.top);
                    // What is left is taken as the keyboard: a 2000 px display with a 1200 px
                    // visible frame and no offset gives 800 px.
                    int virtualKeyboardHeight = sourceHeight - heightDifference - offset;
                    Log.d("takmessenger", "SourceHeight: " + sourceHeight + ", VirtualKeyBoardHeight: " + virtualKeyboardHeight + ", bottom: " + mKeyboardRectangle.bottom+ ", top: " + mKeyboardRectangle.top+ ", screenHeight: " + sourceHeight  +", outRect.top: " + outRect.top);

                    // Over 15% of the display height counts as a shown keyboard: 800 > 300 for a
                    // 2000 px display, while a bar under 300 px counts as hidden.
                    if (virtualKeyboardHeight > sourceHeight * 0.15) {
                        mKeyboardIsActive = true;
                        Log.d("takmessenger", "Software Keyboard was shown");
                    } else {
                        mKeyboardIsActive = false;
                        Log.d("takmessenger", "Software Keyboard was not shown");
                    }

                    mKeyboardHeight = virtualKeyboardHeight;
                    // Sends the frame centre, width and visible height, then the keyboard height
                    // and state.
                    notifiedKeyboardRectangle( mKeyboardRectangle.centerX(), mKeyboardRectangle.centerY(), mKeyboardRectangle.width(), heightDifference, virtualKeyboardHeight, mKeyboardIsActive );


                }
            };
            myRootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
            mObserveGlobalLayoutChange = true;
        }
    }

    /**
     * Truncates toward zero: 275 px at density 2.75 gives 100 dp, and 274 px gives 99.
     */
    public static int pxToDp(int px) {
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    private void locationServiceAlertDialog() {
        locationServiceAlertDialog("Location Services is disabled in your device. Would you like to enable it?");
    }

    public String checkLocationServiceState() {
        String state = checkLocationServiceStateForSignal();
        // "0&0" means neither GPS nor network location is usable, so the user is asked to enable
        // it.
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
        boolean hasGps = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        // GPS counts as enabled only when the device also has GPS hardware.
        return (hasGps && gpsEnabled ? "1&" : "0&") + (networkEnabled ? "1" : "0");
    }

    public void clearApplicationData() {
        File cacheDirectory = getApplicationContext().getCacheDir();
        // The cache directory's parent is the app's data directory; every entry there except "lib"
        // is deleted.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                // "lib" holds the app's native libraries, which must stay for the native side to
                // load.
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                }
            }
        }
        clearBadge(-1000);
    }
    public void clearCache() {
        try {
            File cacheDir = getApplicationContext().getCacheDir();
            deleteDir(cacheDir);
        } catch (Exception e) {
            // Any failure while deleting ends in this toast; nothing is rethrown.
            Toast.makeText(getApplicationContext(), "No cache file.", Toast.LENGTH_SHORT).show();
        }
    }

    public void clearBadge(int incomingCallsCount) {
    }

    public void changeNotificationBarColor(final int color)
    {
        // Window changes must run on the UI thread.
        mInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setStatusBarColor takes effect only while the window draws the system bar
                // backgrounds.
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                mWindow.setStatusBarColor(color);
            }
        });
    }

    /**
     * A case-insensitive match in any one of manufacturer, brand or device is enough.
     */
    public static boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;

        return containsSamsung(manufacturer) || containsSamsung(brand) || containsSamsung(device);
    }

    public static boolean isHuaweiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;


        // Case-insensitive substring match on manufacturer or brand.
        return (manufacturer.toLowerCase().contains("huawei") || brand.toLowerCase().contains("huawei") );

    }

    public static boolean isXiaomiDevice() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return (manufacturer.toLowerCase().contains("xiaomi") || brand.toLowerCase().contains("xiaomi"));
    }

    private void huaweiProtectedApps() {
        try {
            // Opens the vendor's app protection screen for the current user through the shell; an
            // IOException is ignored, so a failure is silent.
            String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    public static boolean isAppSignedWithReleaseKey(Context context) {

        try {
            PackageManager pm = context.getPackageManager();

            // API 28 and later read the current signers through SigningInfo; older releases use
            // the signatures field.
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
            // Any failure, including a missing package, counts as not release-signed.
            e.printStackTrace();
            return false;
        }
    }

}
