/*
 * Runs a foreground service that drives SIP registration through native methods and keeps one
 * ongoing notification showing its state. onStartCommand turns intent actions (register,
 * unregister, reset, network change, config update, decline, stop) into native registerSIP,
 * unregisterSIP and declineCall calls. The public on* methods are callbacks not invoked in this
 * class; they update the notification, retry registration, refresh tokens through SsoController,
 * or start and stop IncomingCallService. mVoipConfigJson is the profile passed to every
 * registerSIP, while mIsNetworkConnected and mIsAllowedToRegister decide whether registering
 * happens. onCreate must run before any command, since it builds the notification helper, SSO
 * controller and SIP handler thread those paths use.
 */
package org.elletor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.qtproject.example.takmessenger.CustomMainActivity;
import org.elletor.call.CallNotification;
import org.elletor.net.NetworkMonitor;
import org.elletor.net.RestApiManager;
import org.elletor.sso.RegisterationData;
import org.elletor.sso.SsoController;
import org.elletor.sso.SsoRefreshTokenInterface;
import org.elletor.utils.IniUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CallService extends Service {
    private final String mTag = "CallService";
    /**
     * Used both for startForeground and updateNotification, so each status update replaces the
     * running-service notification instead of adding a new one.
     */
    private final int CALL_NOTIFICATION_SERVICE_ID = 1002;
    private final int CALL_NOTIFICATION_EVENT_ID = 1003;
    private volatile boolean isServiceStarted = false;

    private boolean mSipRegistered = false;
    private boolean mSipRegistering = false;
    /**
     * Seeded in onCreate from isNetworkConnected and afterwards changed only by NETWORK_AVAILABLE
     * intents; every register, reset, retry and token-refresh path checks it first.
     */
    private boolean mIsNetworkConnected = false;
    /**
     * Set from the IS_ALLOWED_TO_REGISTER extra of VOIP_REGISTER and VOIP_UNREGISTER, cleared by
     * stopCallService; it only decides whether a NETWORK_AVAILABLE change registers or
     * unregisters.
     */
    private boolean mIsAllowedToRegister = false;
    private CallNotification mCallNotification;
    private SsoController mSsoController;
    /**
     * Null until a VOIP_CONFIG_UPDATE arrives; passed unchanged to registerSIP and rewritten in
     * place when tokens are refreshed.
     */
    private String mVoipConfigJson;

    private ScheduledExecutorService executor;
    /**
     * Background looper used only by onSipRegisterationFailed for its retry; created in onCreate
     * and quit in onDestroy.
     */
    private HandlerThread sipThread;
    private Handler sipHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RestApiManager mRestApiManager;

    public native void registerSIP(String jsonProfileConfig);

    public native void unregisterSIP();

    public native void declineCall();

    public native void listenToSIP();

    private void declineIncomingCall() {
        declineCall();
    }

    // check if network is connected or not.
    private boolean isNetworkConnected() {
        // Counts the device as online only when the active network carries Wi-Fi, cellular or
        // Ethernet transport; a missing manager, no active network, null capabilities or any other
        // transport all give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();

        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);

        return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    // Reports that SIP registration is in progress.
    private void onSipRegistering() {
        Log.i(mTag, "voip registering ...");
        updateNotification("voip registring ...");
    }

    // Stops CallService and tells the running app about it.
    private void stopCallService() {
        // Persists foreground_service=false and clears mIsAllowedToRegister before unregistering,
        // so a NETWORK_AVAILABLE arriving afterwards cannot register again.
        Context context = getApplicationContext();
        IniUtils.setValue(context, "call", "foreground_service", "false");
        mIsAllowedToRegister = false;
        unregisterSIP();
        stopSelf();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for a task whose top activity is in the main app's package and, if one is found,
        // brings up CustomMainActivity with SERVICE=call and ACTION=stopped so the app learns of
        // the stop; the break sends this at most once.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < taskList.size(); i++) {
            String packageName = "org.qtproject.example.takmessenger";

            if (taskList.get(i).topActivity.getPackageName().equals(packageName)) {
                Intent restart_intent = new Intent(context, CustomMainActivity.class);
                restart_intent.putExtra("SERVICE", "call");
                restart_intent.putExtra("ACTION", "stopped");
                restart_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(restart_intent);
                break;
            }
        }
    }

    private void updateNotification(String message) {
        // Rebuilds the watcher notification with the new text and re-posts it under the foreground
        // ID; nothing is posted if the NotificationManager is unavailable.
        Notification notification = mCallNotification.getCallWatcherNotification(message);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(CALL_NOTIFICATION_SERVICE_ID, notification);
        }
    }

    private void updateVoipConfigJson(String newConfigJson) {
        // Replaces the whole config and then lets the SSO controller read its registration data
        // from it; registration is not restarted here, so the new config takes effect on the next
        // registerSIP.
        mVoipConfigJson = newConfigJson;
        // After that we need to update inner configuration with fresh token.
        mSsoController.updateRegistrationDataFromVoipConfig(mVoipConfigJson);
    }

    private void updateVoipConfigJsonFromRegistrationData(RegisterationData registerationData) {
        String jwt = registerationData.getJwt();
        String sessionToken = registerationData.getSessionToken();

        try {
            // Writes the refreshed jwt and session_token into the stored config, keeping all other
            // fields; if parsing fails, the old config stays as it was and the failure is only
            // logged.
            JsonObject configJson = JsonParser.parseString(mVoipConfigJson).getAsJsonObject();
            configJson.addProperty("jwt", jwt);
            configJson.addProperty("session_token", sessionToken);
            mVoipConfigJson = configJson.toString();
            Log.d(mTag, "Success to update regsitration date from json config");
        } catch (Throwable t) {
            Log.e(mTag, "Could not parse malformed JSON config");
        }
    }

    private void voipReset() {
        // Unregisters and then registers again with the current config, on the calling thread.
        updateNotification("voip reseting ...");
        unregisterSIP();
        registerSIP(mVoipConfigJson);
    }

    public void onSipRegistered() {
        Log.i(mTag, "voip registered.");
        // Registration has finished, so the in-progress flag is cleared as well.
        mSipRegistered = true;
        mSipRegistering = false;
        updateNotification("voip registered.");
    }

    public void onSipUnregistered() {
        Log.i(mTag, "voip unregistered.");
        mSipRegistered = false;
        updateNotification("voip unregistered.");
    }

    public void initSipThread() {
        sipThread = new HandlerThread("SipThread");
        sipThread.start();
        sipHandler = new Handler(sipThread.getLooper());
    }

    public void onSipRegisterationFailed() {
        // Retries only while online; the unregister and register pair is posted to the SIP thread,
        // so this callback returns first, and a further reported failure brings the retry around
        // again.
        if (mIsNetworkConnected) {
            onSipRegistering();
            sipHandler.post(() -> {
                unregisterSIP();
                registerSIP(mVoipConfigJson);
            });
        }
    }

    /**
     * Hands the call to IncomingCallService marked Provider.LOCAL; that provider makes a decline
     * from the ringing screen come back here as DECLINE_CALL.
     */
    public void onIncomingCall(String caller_name, String call_id, String call_type) {
        Log.i(mTag, "incoming call received");
        Context context = getApplicationContext();
        Intent intent = new Intent(context, IncomingCallService.class);
        intent.setAction("START_SERVICE");
        intent.putExtra("provider", IncomingCallService.Provider.LOCAL);
        intent.putExtra("caller_name", caller_name);
        intent.putExtra("call_id", call_id);
        intent.putExtra("call_type", call_type);
        context.startForegroundService(intent);
    }

    /**
     * Stopping IncomingCallService makes its onDestroy stop the ringtone and vibration and finish
     * the incoming-call screen.
     */
    public void onIncomingCallCancelled() {
        Log.i(mTag, "incoming call cancelled");
        Context context = getApplicationContext();
        Intent intent = new Intent(context, IncomingCallService.class);
        context.stopService(intent);
    }

    /**
     * Only starts a refresh while online; onError waits 3 seconds and calls this method again, so
     * refreshing repeats about every 3 seconds until it succeeds or the network drops.
     */
    public void onAuthenticateExpiredToken() {
        if (mIsNetworkConnected) {
            Log.i(mTag, "trying to refresh token ...");
            updateNotification("trying to refresh token ...");

            mSsoController.startRefreshTokenFlow(new SsoRefreshTokenInterface() {
                @Override
                public void onError(Throwable throwable) {
                    Log.e(mTag, "Failed to refresh token due to:  " + throwable.toString());
                    updateNotification(throwable.getMessage());
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }

                    // repeat the refresh token process until we get new token.
                    if (mIsNetworkConnected)
                        onAuthenticateExpiredToken();
                }

                @Override
                public void onFinished(RegisterationData registerationData) {
                    // updating json config for new token.
                    updateVoipConfigJsonFromRegistrationData(registerationData);
                    // start registering with new key.
                    if (mIsNetworkConnected) {
                        unregisterSIP();
                        registerSIP(mVoipConfigJson);
                    }
                }
            });
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called each time the service is started.
        Log.i(mTag, "Received start id " + startId + ": " + intent);

        String action = intent.getAction();
        // An intent without an action is ignored, while the service still asks to have its last
        // intent redelivered.
        if (action == null) {
            return START_REDELIVER_INTENT;
        }

        switch (action) {
            // A reset is dropped while offline; registering happens when NETWORK_AVAILABLE reports
            // a connection.
            case "VOIP_RESET":
                if (mIsNetworkConnected) {
                    voipReset();
                }
                break;

            case "DECLINE_CALL":
                declineIncomingCall();
                break;

            case "VOIP_UNREGISTER":
                // The extra defaults to false; passing true unregisters now but still lets the
                // next network-up event register again.
                mIsAllowedToRegister = intent.getBooleanExtra("IS_ALLOWED_TO_REGISTER", false);
                updateNotification("call service is running.");
                unregisterSIP();
                break;

            case "NETWORK_AVAILABLE":
                boolean isNewConnected = intent.getBooleanExtra("isConnected", false);
                // Repeated reports of the same state are ignored. For example, false to true while
                // allowed registers, and true to false cancels any ringing call and unregisters;
                // the stored state changes even when registering is not allowed.
                if (mIsNetworkConnected == isNewConnected) {
                    break;
                }
                mIsNetworkConnected = isNewConnected;
                // if we are not allowed to check for register then just exit.
                if (!mIsAllowedToRegister) {
                    break;
                }
                if (mIsNetworkConnected) {
                    onSipRegistering();
                    registerSIP(mVoipConfigJson);
                } else {
                    updateNotification("service failed to register due to network lost.");
                    onIncomingCallCancelled();
                    unregisterSIP();
                }
                break;

            case "VOIP_CONFIG_UPDATE":
                updateVoipConfigJson(intent.getStringExtra("config"));
                break;

            case "VOIP_REGISTER":
                // Registers at once only when online; if offline, the flag set here lets the next
                // NETWORK_AVAILABLE with isConnected=true register.
                mIsAllowedToRegister = intent.getBooleanExtra("IS_ALLOWED_TO_REGISTER", false);

                if (mIsNetworkConnected) {
                    onSipRegistering();
                    registerSIP(mVoipConfigJson);
                }
                break;

            case "ACTION_STOP_SERVICE":
                stopCallService();
                break;

            default:
                break;
        }
        // Ask the system to restart the service with the last intent if it gets killed.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The SIP thread comes first so a failure callback can always post its retry.
        this.initSipThread();
        Context context = getApplicationContext();
        this.mRestApiManager = RestApiManager.getInstance(context, IniUtils.getValue(context, "network", "base_url", "https://messenger.example/"));
        this.mSsoController = SsoController.getInstance(context, this.mRestApiManager);
        // Registers for network change reports and then reads the current state directly, so
        // mIsNetworkConnected is correct before any change is reported.
        NetworkMonitor.register(this);
        this.mIsNetworkConnected = isNetworkConnected();
        Log.i(mTag, "onCreate call service");
        mCallNotification = new CallNotification(this);
        Notification notification = mCallNotification.getCallWatcherNotification("call service is running.");

        // From Android Q on, the service is declared with the phone-call foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(CALL_NOTIFICATION_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(CALL_NOTIFICATION_SERVICE_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(mTag, "onDestroy call service");
        NetworkMonitor.unregister(this);
        // quitSafely lets retries that are already posted run before the SIP thread ends.
        sipThread.quitSafely();
        stopForeground(true);
        isServiceStarted = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only removal of the task rooted at the main launcher activity matters; the service then
        // restarts itself with VOIP_REGISTER and IS_ALLOWED_TO_REGISTER=true so registration
        // survives the app being swiped away.
        if (rootIntent == null) {
            super.onTaskRemoved(rootIntent);
            return;
        }

        ComponentName component = rootIntent.getComponent();

        // Check if the removed task belongs to the main launcher activity
        boolean isMainLauncher = component != null
                && "org.qtproject.example.takmessenger".equals(component.getPackageName())
                && "org.qtproject.example.takmessenger.CustomMainActivity".equals(component.getClassName());

        if (isMainLauncher) {
            Log.i(mTag, "onTaskRemoved for main launcher: " + rootIntent);
            try {
                Intent restartIntent = new Intent(this, org.elletor.service.CallService.class);
                restartIntent.setAction("VOIP_REGISTER");
                restartIntent.putExtra("IS_ALLOWED_TO_REGISTER", true);
               // startForegroundService is needed from Android O on; earlier versions use
               // startService.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(restartIntent);
                } else {
                    startService(restartIntent);
                }
            } catch (Exception e) {
                Log.e(mTag, "Failed to restart CallService", e);
            }
        } else {
            Log.d(mTag, "onTaskRemoved ignored for: " + rootIntent);
        }

        super.onTaskRemoved(rootIntent);
    }

    // Loads the native library matching the device ABI.
    static {
        // Uses the first supported ABI; any ABI containing arm64, or not containing armeabi
        // (x86_64, for example), loads the arm64 library, and only a 32-bit armeabi ABI loads the
        // other one.
        final String abi = Build.SUPPORTED_ABIS[0];

        if (abi.contains("arm64") || !abi.contains("armeabi")) System.loadLibrary("Tak_arm64-v8a");
        else System.loadLibrary("Tak_armeabi-v7a");
    }
}
