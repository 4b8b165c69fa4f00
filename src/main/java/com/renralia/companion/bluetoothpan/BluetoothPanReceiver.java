/*
 * Starts BluetoothPanService to turn Bluetooth tethering back on while WatchMessenger reports a
 * connected watch. For PAN connection-state changes it forwards only disconnections and passes the
 * remote device address along. Any other action starts the service without an address.
 */
package com.renralia.companion.bluetoothpan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothPan;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renralia.watch.WatchMessenger;

public class BluetoothPanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("BluetoothPanReceiver", "onReceive action = " + action);

        // With no connected watch there is nothing to tether for, so every action is ignored.
        if (!WatchMessenger.getInstance().isConnected()) {
            return;
        }

        // Stays null for actions other than PAN state changes, and then the service connects the
        // PAN proxy without checking the address.
        String remoteDeviceAddress = null;
        if (BluetoothPan.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothPan.EXTRA_STATE, -1);
            Log.d("BluetoothPanReceiver", "onReceive state = " + state);
            // only a disconnected PAN link triggers re-enabling tethering
            if (state != BluetoothPan.STATE_DISCONNECTED) {
                return;
            }
            BluetoothDevice remoteDevice = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
            remoteDeviceAddress = remoteDevice.getAddress();
        }
        Log.d("BluetoothPanReceiver", "onReceive deviceAddress = " + remoteDeviceAddress);
        Intent service = new Intent(context, BluetoothPanService.class);
        if (remoteDeviceAddress != null) {
            service.putExtra("remote_address_extra", remoteDeviceAddress);
        }
        context.startService(service);
    }
}
