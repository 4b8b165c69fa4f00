/*
 * Reacts to wired-headset plug broadcasts and, during an off-hook call, moves call audio away from
 * Bluetooth SCO while the wire is in and back to SCO when it is pulled out. It then publishes two
 * values as a wearable data item: the wired state exactly as received, and 1 or 0 for whether the
 * Bluetooth headset profile is connected. Off-hook detection reads a static last-state field owned
 * by PhoneStateBroadcastReceiver, so audio routing only changes once that receiver has recorded
 * the current call state.
 */
package com.renralia.wear.companion.setup;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.watch.apps.incall.PhoneStateBroadcastReceiver;

public class WiredHeadsetPlugReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without a "state" extra are dropped entirely, so no data item is published
        // for them.
        if (intent.hasExtra("state")) {
            this.sendHeadsetStateCommand(context, intent.getIntExtra("state", 0));
        }
    }
    
    private void sendHeadsetStateCommand(Context context, int wiredHeadsetState) {
        AudioManager audioManager = (AudioManager)context.getSystemService("audio");
        // During an active call, turn Bluetooth SCO off while a wired headset is plugged in and back on when it is removed
        if(android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK.equals(PhoneStateBroadcastReceiver.lastState)){
            // Values other than 1 and 0 leave routing untouched but are still passed on unchanged
            // in the data item below.
            if(1 == wiredHeadsetState) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setBluetoothScoOn(false);
            } 
            else if(0 == wiredHeadsetState) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setBluetoothScoOn(true);
            }
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter(); 
        int btHeadSetstate = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        boolean btHeadsetState = false;
        // Example: a connected headset gives STATE_CONNECTED, so the item carries 1; connecting,
        // disconnecting and disconnected all collapse to 0.
        if (BluetoothProfile.STATE_CONNECTED == btHeadSetstate) {
            btHeadsetState = true;
        }
        PutDataBuilder putDataBuilder = PutDataBuilder.fromPath("/incomingcall/incoming_call/headset_state");
        DataMap dataMap = putDataBuilder.getDataMap();
        dataMap.putInt("btHeadsetState", btHeadsetState ? 1 : 0);
        dataMap.putInt("wiredHeadsetState", wiredHeadsetState);
        // Published whether or not a call is active, so the watch sees every plug change.
        Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataBuilder.asPutDataRequest());
    }
}
