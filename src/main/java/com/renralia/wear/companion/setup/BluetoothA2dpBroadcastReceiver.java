/*
 * Decides, on A2DP connection changes and on a custom connect action, whether the connected audio
 * device is the one named in the wearable connection configuration, and if so starts ApService to
 * disconnect its A2DP link. A device that connects without matching, or while the configuration
 * can't be read, is stored as pending under the a2dp key in shared preferences. The custom action
 * later compares that stored value with the configured address. Both paths fetch the configuration
 * asynchronously and act only inside the result callback.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.internal.ConfigApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

public class BluetoothA2dpBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "A2dp------";
    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "intent :" + intent);
        // The action must be non-null; any action other than the custom one is treated as an A2DP
        // connection-state broadcast.
        if(intent.getAction().equals("hll_client_is_connected")){
             handlerConnectAction(context);
        }else {

        final int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
        final int previousState = intent.getIntExtra(BluetoothA2dp.EXTRA_PREVIOUS_STATE, -1);

        Log.d(TAG, "state = " + state + " previousState = " + previousState);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is only logged here; unlike in the headset receiver, A2DP handling goes
        // ahead during calls.
        int callState = telephonyManager.getCallState();
        Log.d(TAG, "getCallState :" + callState + " is idle ? " + (callState == TelephonyManager.CALL_STATE_IDLE));
        // Only a fresh connection, CONNECTING to CONNECTED, is handled. For example, DISCONNECTED
        // straight to CONNECTED, or a missing extra read as -1, is ignored.
        if (BluetoothProfile.STATE_CONNECTED == state && BluetoothProfile.STATE_CONNECTING == previousState) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            
            Wearable.CONFIG_API.getConfig(WatchApiClient.getClient()).setResultCallback(new ResultCallback<ConfigApi.GetConfigResult>() {

                @Override
                public void onResult(ConfigApi.GetConfigResult result) {
                    if (result.getStatus().isSuccess() && result.getConnectionConfiguration() != null) {
                        String address = result.getConnectionConfiguration().getAddress();
             Log.d(TAG, "Connect address " + address + " bt:"+device.getAddress());
            // A match clears the pending value and hands the device to ApService; a mismatch
            // leaves this device's address pending.
            if(address.equals(device.getAddress())) {
            commmitA2dpAddressNotHandler(context, "");
            Intent avrcpIntent = new Intent(context,ApService.class);
            avrcpIntent.setAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            avrcpIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            context.startService(avrcpIntent);
            } else {
            commmitA2dpAddressNotHandler(context, device.getAddress());
            }
        } else {
                        Log.d(TAG, "getConfig result is not ok for a2dp");
                        commmitA2dpAddressNotHandler(context, device.getAddress());
                    }
                }
            });
        
       
      }
        }
    }
    
    /**
     * Writes with commit, so the value is stored before the callback returns. A null address
     * writes nothing and leaves the previous value in place. The empty string written on a match
     * no longer names any device.
     */
    private void commmitA2dpAddressNotHandler(Context context, String address) {
        if(address != null) {
        SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("bluetooth_address_not_handler", Context.MODE_PRIVATE).edit();
        edit.putString("a2dp", address);
        edit.commit();
    }
    }
    
    /**
     * Returns null when nothing has ever been stored under the a2dp key.
     */
    private String getA2dpAddressNotHandler(Context context) {
       SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("bluetooth_address_not_handler", Context.MODE_PRIVATE);
       return preferences.getString("a2dp", null);
    }
    
    /**
     * Runs for the custom connect action and disconnects A2DP for the configured device only when
     * the pending value matches that device's address.
     */
    public void handlerConnectAction(final Context context) {                
        Wearable.CONFIG_API.getConfig(WatchApiClient.getClient()).setResultCallback(new ResultCallback<ConfigApi.GetConfigResult>() {
            @Override
            public void onResult(ConfigApi.GetConfigResult result) {
                if (result.getStatus().isSuccess() && result.getConnectionConfiguration() != null) {
                    String address = result.getConnectionConfiguration().getAddress();
                    String last_notHandler_a2dp_address = getA2dpAddressNotHandler(context);
                    Log.d(TAG, "Connect address " + address +" last_notHandler_a2dp_address:"+last_notHandler_a2dp_address );

                    // With nothing stored yet, the configured address stands in, so a first run
                    // with a readable configuration starts ApService. For example, stored null and
                    // configured X compares X with X.
                    if(last_notHandler_a2dp_address == null) {
                       last_notHandler_a2dp_address = address;
                   }
                   Log.d(TAG, " address equals"+ address.equals(last_notHandler_a2dp_address) );

                  // A stored address of another device, or the value cleared after a handled
                  // match, blocks the start. A configured device left pending because its earlier
                  // configuration read failed is matched here and disconnected.
                  if(address.equals(last_notHandler_a2dp_address)) {
                          final Intent i = new Intent(context,ApService.class);
                        i.setAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The device is rebuilt from the stored address, which at this point
                        // equals the configured one.
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(last_notHandler_a2dp_address);
                    i.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                    context.startService(i);
                 }
             }

            }
        });
   }
}
