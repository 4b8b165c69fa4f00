/*
 * Handles hands-free headset connection changes and a custom connect action. On a fresh headset
 * connection it first sends the watch a four-byte headset and call state message. Then, only while
 * no call is active, it checks whether the connected device is the one in the wearable connection
 * configuration. A match starts BtService to disconnect that device's headset link. A mismatch, or
 * a configuration that can't be read, stores the device address under the hfp key of the
 * preferences file shared with the A2DP receiver. The custom action later replays the disconnect
 * for a stored address equal to the configured one.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.internal.ConfigApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothHeadsetBroadcastReceiver";
    private Handler handler = new Handler();
    @Override
    public void onReceive(final Context context, Intent intent) {
   Log.d(TAG, "intent :" + intent);
   // The action must be non-null; any other action is treated as a headset connection-state
   // broadcast.
   if(intent.getAction().equals("hll_client_is_connected")){
        handlerConnectAction(context);
   }else {
       TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
       int callState = telephonyManager.getCallState();
       Log.d(TAG, "getCallState :" + callState + " is idle ? " + (callState == TelephonyManager.CALL_STATE_IDLE));
       final int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
       int previousState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
       Log.d(TAG, "state = " + state + " previousState = " + previousState);
       // Only CONNECTING to CONNECTED passes. Other changes, or extras missing and read as -1, do
       // nothing at all, not even the watch message.
       if (BluetoothProfile.STATE_CONNECTED == state && BluetoothProfile.STATE_CONNECTING == previousState) {
           // Sent before the call check, so the watch hears of the connection even during a call.
           sendHeadsetStateCommand(context, state, callState);

           // During a ringing or active call, nothing is disconnected and no pending address is
           // stored.
           if (callState == TelephonyManager.CALL_STATE_IDLE) {
               final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
               Wearable.CONFIG_API.getConfig(WatchApiClient.getClient()).setResultCallback(new ResultCallback<ConfigApi.GetConfigResult>() {
                   @Override
                   public void onResult(ConfigApi.GetConfigResult result) {
                       if (result.getStatus().isSuccess() && result.getConnectionConfiguration() != null) {
                           String address = result.getConnectionConfiguration().getAddress();
                           Log.d(TAG, "Connect address " + address + " bt:" + device.getAddress());
                           // A match clears the pending value and passes the device to BtService;
                           // a mismatch keeps this device pending.
                           if (address.equals(device.getAddress())) {
                               commmitHfpAddressNotHandler(context, "");
                               Intent hfpIntent = new Intent(context, BtService.class);
                               hfpIntent.setAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                               hfpIntent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                               context.startService(hfpIntent);
                           } else {
                               commmitHfpAddressNotHandler(context, device.getAddress());
                           }
                       } else {
                           Log.d(TAG, "getConfig result is not ok for hfp");
                           commmitHfpAddressNotHandler(context, device.getAddress());
                       }
                   }
               });
           }
       }
  }
    }
    /**
     * Commits synchronously under the hfp key, beside the a2dp key of the A2DP receiver. A null
     * address leaves the stored value as it was.
     */
    private void commmitHfpAddressNotHandler(Context context, String address) {
       if(address != null) {
       SharedPreferences.Editor edit = context.getApplicationContext().getSharedPreferences("bluetooth_address_not_handler", Context.MODE_PRIVATE).edit();
       edit.putString("hfp", address);
       edit.commit();
       }
    }
    
    /**
     * Returns null when nothing was ever stored under the hfp key.
     */
    private String getHfpAddressNotHandler(Context context) {
       SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("bluetooth_address_not_handler", Context.MODE_PRIVATE);
       return preferences.getString("hfp", null);
    }

    
    /**
     * Does nothing while a call is ringing or active, so the disconnect waits for a later connect
     * action that arrives in an idle moment.
     */
    public void handlerConnectAction(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telephonyManager.getCallState();

        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            Wearable.CONFIG_API.getConfig(WatchApiClient.getClient()).setResultCallback(new ResultCallback<ConfigApi.GetConfigResult>() {
                @Override
                public void onResult(ConfigApi.GetConfigResult result) {
                    if (result.getStatus().isSuccess() && result.getConnectionConfiguration() != null) {
                        String address = result.getConnectionConfiguration().getAddress();
                        String last_notHandler_hfp_address = getHfpAddressNotHandler(context);
                        Log.d(TAG, "Connect address " + address + " last_notHandler_hfp_address:"+last_notHandler_hfp_address);
                        // With nothing stored, the configured address stands in, so a first run
                        // with a readable configuration starts BtService for the configured
                        // device. For example, stored null and configured X compares X with X.
                        if(last_notHandler_hfp_address == null) {
                            last_notHandler_hfp_address = address;
                        }
                        Log.d(TAG, " address equals"+ address.equals(last_notHandler_hfp_address) );

                       // A different device's address, or the value cleared after a handled match,
                       // prevents the start.
                       if(address.equals(last_notHandler_hfp_address)) {
                             final Intent i = new Intent(context,BtService.class);
                        i.setAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(last_notHandler_hfp_address);
                        i.putExtra(BluetoothDevice.EXTRA_DEVICE, bluetoothDevice);
                        context.startService(i);
                      }
                }
                }
       });
        }
    }

    /**
     * The only caller passes a CONNECTED state, so data[0] is 1 on this path; btHeadsetState only
     * feeds the log.
     */
    private void sendHeadsetStateCommand(Context context, int state, int callState) {
        int btHeadsetState = (BluetoothProfile.STATE_CONNECTED == state) ? 1 : 0;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean wiredHeadsetOn = am.isWiredHeadsetOn();
        Log.d(TAG, "sendHeadsetStateCommand : btHeadsetState:" + btHeadsetState + " callstate:" + callState);

        // [bt headset connected, wired headset on, API >= 21, call state]
        byte[] data = new byte[4];
        data[0] = data[1] = data[2] = data[3] = 0;
        if (BluetoothProfile.STATE_CONNECTED == state) {
            data[0] = 1;
        }
        if (wiredHeadsetOn) {
            data[1] = 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            data[2] = 1;
        }
        // Call states fit in a byte. For example, a connected headset, no wired headset, API 23
        // and a ringing call (state 1) give {1, 0, 1, 1}.
        data[3] = (byte) callState;
        // The message is sent without waiting for any result.
        Wearable.MESSAGE_API.sendMessage(WatchApiClient.getOrInit(context), "/incomingcall", "/incomingcall/incoming_call/headset_state", data);
    }
}
