/*
 * Obtains the Bluetooth PAN profile proxy, switches tethering on if it is off, then stops itself.
 * onStartCommand either connects the proxy directly or, when given a remote address, first asks
 * the Wearable node API for the connected node. It proceeds only if that node's address matches.
 * The proxy lives in the bluetoothPan field: it is set in onServiceConnected and closed in
 * onServiceDisconnected or onDestroy.
 */
package com.renralia.companion.bluetoothpan;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothPan;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.internal.NodeApiImpl;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;

public class BluetoothPanService extends Service {

    /**
     * Non-null only between onServiceConnected and the proxy being closed; connectPanProxy checks
     * it so a second start does not request another proxy.
     */
    private BluetoothPan bluetoothPan;
    private BluetoothProfile.ServiceListener mBTServiceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            Log.d("BluetoothPanService", "mBTServiceListener onServiceConnected profile = " + i);
            if (i != BluetoothProfile.PAN) {
                return;
            }
            bluetoothPan = (BluetoothPan) bluetoothProfile;

            boolean isTethering = bluetoothPan.isTetheringOn();
            Log.d("BluetoothPanService", "mBTServiceListener onServiceConnected isTetheringOn = " + isTethering);
            if (!isTethering) {
                bluetoothPan.setBluetoothTethering(true);
            }
            // stopSelf leads to onDestroy, which closes the proxy just obtained, so each start
            // performs one tethering check.
            stopSelf();
        }

        @Override
        public void onServiceDisconnected(int i) {
            Log.d("BluetoothPanService", "mBTServiceListener onServiceDisconnected profile = " + i);
            if (i != BluetoothProfile.PAN) {
                return;
            }
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.PAN, bluetoothPan);
            bluetoothPan = null;
        }
        
    };
    
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("BluetoothPanService", "onStartCommand startId = " + startId);
        // A null intent carries no request, so the service just stops.
        if (intent != null) {
            String remoteAddress = intent.getStringExtra("remote_address_extra");
            Log.d("BluetoothPanService", "onStartCommand remoteDeviceAddress = " + remoteAddress);
            if (remoteAddress == null) {
                connectPanProxy();
            } else {
                checkRemoteAddress(remoteAddress);
            }
        } else {
            stopSelf();
        }

        // START_STICKY_COMPATIBILITY asks the system to recreate the service if it is killed,
        // without guaranteeing that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    private void checkRemoteAddress(final String remoteAddress) {
        Log.d("BluetoothPanService", "checkAddress remoteAddress = " + remoteAddress);
        // The check is asynchronous: connectPanProxy runs later from the callback. Nothing happens
        // if the lookup fails, no node is connected or the addresses differ.
        Wearable.NodeApi.getConnectedNode(WatchApiClient.getClient()).setResultCallback(
                new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleResult((NodeApiImpl.GetConnectedNodeResult) result);
                    }

                    public void handleResult(NodeApiImpl.GetConnectedNodeResult result) {
                        if (result.getStatus().isSuccess() && result.getNode() != null) {
                            String address = result.getNode().getAddress();
                            Log.d("BluetoothPanService", "checkAddress address = " + address);
                            if (address != null && address.equals(remoteAddress)) {
                                // 当前手表的地址和触发连接事件的手表地址一致
                                connectPanProxy();
                            }
                        }
                    }
                }
        );
    }

    private void connectPanProxy() {
        if (bluetoothPan == null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.getProfileProxy(this, mBTServiceListener, BluetoothProfile.PAN);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard is needed because stopSelf can come before the proxy connects or after
        // onServiceDisconnected has cleared it.
        if (bluetoothPan != null) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.PAN, bluetoothPan);
            bluetoothPan = null;
        }
    }
}
