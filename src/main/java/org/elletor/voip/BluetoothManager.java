/*
 * Keeps one process-wide instance holding the Bluetooth adapter, the audio manager and, once the
 * system delivers it, the headset profile proxy. initBluetooth must run first; until then the
 * routing calls do nothing and the headset check reports false. The proxy arrives later through
 * mProfileListener, so a check right after initBluetooth can still be false. Routing to Bluetooth
 * puts the audio manager in communication mode with SCO on, and disableBluetoothSCO only turns SCO
 * off again.
 */
package org.elletor.voip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Process-wide helper that watches the Bluetooth headset (hands-free) profile and moves call audio
 * to or from its SCO link.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    /**
     * Created eagerly, so getInstance never returns null and all callers share the same fields.
     */
    private static final BluetoothManager mInstance = new BluetoothManager();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private AudioManager mAudioManager;

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                // Stays null until this first callback arrives, and goes back to null when the
                // profile disconnects.
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                Log.d(TAG, "headset profile connected");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                Log.d(TAG, "headset profile disconnected");
            }
        }
    };

    public static BluetoothManager getInstance() {
        return mInstance;
    }

    public void initBluetooth(Context context) {
        // The application context keeps this long-lived singleton's service and proxy from
        // referring to a short-lived activity.
        Context appContext = context.getApplicationContext();
        mAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "device has no Bluetooth");
            return;
        }
        try {
            // Without the needed Bluetooth permission this throws SecurityException, which is
            // logged, and the headset proxy then never arrives.
            mBluetoothAdapter.getProfileProxy(appContext, mProfileListener, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            Log.e(TAG, "no permission for the headset profile", e);
        }
    }

    public boolean isBluetoothON() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * True when Bluetooth is on and a hands-free headset is connected.
     */
    public boolean isBluetoothHeadsetAvailable() {
        try {
            // getConnectedDevices also needs permission; a refusal is counted as no headset.
            return isBluetoothON() && mBluetoothHeadset != null
                    && !mBluetoothHeadset.getConnectedDevices().isEmpty();
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to list headsets", e);
            return false;
        }
    }

    public void routeAudioToBluetooth() {
        if (mAudioManager == null) {
            return;
        }
        // Communication mode is set before SCO starts, and the speakerphone is turned off so it
        // does not take the route; disableBluetoothSCO leaves the mode as it is.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
    }

    public void disableBluetoothSCO() {
        if (mAudioManager == null) {
            return;
        }
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.stopBluetoothSco();
    }
}
