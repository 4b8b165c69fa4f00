/*
 * Disconnects the A2DP audio link of a given Bluetooth device. An intent with the A2DP
 * connection-state action records the device and, when no profile proxy is held, requests one. The
 * proxy callback then runs the disconnect for the recorded device, closes the proxy and drops it.
 * The device and proxy fields are the state shared between intent handling and the callback, and
 * because the proxy is dropped after use, each disconnect fetches a new one.
 */
package com.renralia.wear.companion.setup;

import android.app.IntentService;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class ApService extends IntentService {
    private static final String TAG = "A2dp------";
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothDevice mBluetoothDevice;
    private Handler handler = new Handler();

    public ApService() {
        super("BtService");
    }
    
    BluetoothProfile.ServiceListener mA2dpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
                Log.i(TAG, "onServiceConnected:" + mBluetoothA2dp + " mBluetoothDevice > "+mBluetoothDevice);
                // A proxy that connects with no recorded device is kept, and nothing is
                // disconnected.
                if (mBluetoothDevice != null) {
                    closeA2dpBluetooth(mBluetoothDevice);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                mBluetoothA2dp = null;
                Log.i(TAG, "onServiceDisconnected:" + mBluetoothA2dp);
            }
        }
    };
    
    /**
     * Any exception from the reflective lookup or call ends the attempts, but the proxy is still
     * closed below. With 100 ms after each attempt, the wait can reach about 700 ms.
     */
    private void closeA2dpBluetooth(BluetoothDevice mBluetoothDevice) {
        try {
            // hidden BluetoothA2dp.disconnect, retried until it succeeds or seven attempts were made
            Method disconnect = mBluetoothA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
            boolean result;
            int retry = 0;
            do {
                result = (boolean) disconnect.invoke(mBluetoothA2dp, mBluetoothDevice);
                Thread.sleep(100);
                Log.d(TAG, "closeA2dpBluetooth disconnect at " + retry + " times " + result);
            } while (retry++ < 6 && !result);
        } catch (Exception e) {
            Log.e(TAG, "closeA2dpBluetooth disconnect fail", e);
        }

         // Closing and clearing the proxy makes the next intent request a new one instead of
         // reusing a closed proxy.
         BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
        mBluetoothA2dp = null;
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent :" + intent);
        // Intents with any other action, or none, are only logged.
        if (intent.getAction() != null && intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
         mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // While a proxy is held, the device is only recorded and no disconnect runs for it.
            if (mBluetoothA2dp == null) {
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), mA2dpProfileListener, BluetoothProfile.A2DP);
           }
        } 
        Log.i(TAG, "mBluetoothDevice :" + mBluetoothDevice);
    }
}
