/*
 * Disconnects the hands-free headset link of a given Bluetooth device. An intent with the headset
 * connection-state action records the device and requests a headset profile proxy when none is
 * held. The proxy callback disconnects the recorded device through a reflective call, then closes
 * and drops the proxy. The device and proxy fields are shared between intent handling and the
 * callback, and because the proxy is dropped after use, each disconnect fetches a new one.
 */
package com.renralia.wear.companion.setup;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class BtService extends IntentService {
    private static final String TAG = "BtService";
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mBluetoothDevice;
    private Handler handler = new Handler();


    public BtService() {
        super("BtService");
    }
    
    /**
     * Ignores callbacks for other profiles; a proxy that connects with no recorded device is kept
     * without disconnecting anything.
     */
    private BluetoothProfile.ServiceListener mHfpProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                Log.i(TAG, "onServiceConnected:" + mBluetoothHeadset);
                if (mBluetoothDevice != null) {
                    closeHfpBluetooth(mBluetoothDevice);
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mBluetoothHeadset = null;
                Log.i(TAG, "onServiceDisconnected:" + mBluetoothHeadset);
            }
        }
    };
    
    /**
     * An exception in the lookup or the call stops the attempts, but the proxy is still closed.
     * With 100 ms after each attempt, the wait can reach about 700 ms.
     */
    private void closeHfpBluetooth(BluetoothDevice mBluetoothDevice) {
       try {
            // hidden BluetoothHeadset.disconnect, retried until it succeeds or seven attempts were made
            Method disconnect = mBluetoothHeadset.getClass().getMethod("disconnect", BluetoothDevice.class);
            boolean result;
            int retry = 0;
            do {
                result = (boolean) disconnect.invoke(mBluetoothHeadset, mBluetoothDevice);
                Thread.sleep(100);
                Log.d(TAG, "disconnect at " + retry + " times " + result);
            } while (retry++ < 6 && !result);
        } catch (Exception e) {
            Log.e(TAG, "closeHfpBluetooth disconnect fail", e);
        }

        // Closing and clearing the proxy here makes the next intent request a fresh one.
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        mBluetoothHeadset = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent :" + intent);
        if (intent.getAction() != null && intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            mBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (mBluetoothHeadset == null) {
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(getApplicationContext(), mHfpProfileListener, BluetoothProfile.HEADSET);
           }
        }
    }
}
