/*
 * Pairs a Bluetooth device, then waits until the wearable connection to it is up. onCreate picks
 * the device, saves it, and either starts bonding or, if a bond already exists, goes straight to
 * the connection check. Bond-state broadcasts become messages on mHandler. While the fragment is
 * paused they are held back, then replayed on resume, and they end in onPair. After pairing,
 * CheckHandler polls on its own thread and keeps pushing the device as connection config until it
 * sees that device connected, then sends EVENT_CONNECT_SUCCESS; a peer-connected callback can send
 * the same event, while bonding failures send EVENT_PAIR_FAILURE.
 */
package com.renralia.wear.companion.setup;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.ConfigApi;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.log.Logger;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.notification.NotificationHelper;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.companion.fsm.StateFragment2;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Connect the watch with mobile phone.
 * Actually, pair the device first, and then connect to the device.
 */
public class ConnectDeviceFragment extends StateFragment2
        implements HllApiClient.ConnectionCallbacks, HllApiClient.OnConnectionFailedListener, NodeApi.NodeListener,
        OnPairListener {
    private static final String TAG = "ConnectDeviceFragment";

    /**
     * Message codes for mHandler; onPair maps MSG_PAIR_FAILURE to the controller's failure event
     * and MSG_PAIRED to onPaired.
     */
    private static final int MSG_PAIRED = 0;
    private static final int MSG_PAIR_FAILURE = 1;

    private BluetoothDevice mBluetoothDevice;
    private static final IntentFilter BOND_ACTION_FILTER =
            new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

    /**
     * Turns bond-state broadcasts into messages on mHandler, sent through send so they wait out a
     * pause.
     */
    private BroadcastReceiver mBondActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.debug(TAG, "Receive the state : " + state + " bondingStarted " + mBondingStarted);
                switch (state) {
                    case BluetoothDevice.BOND_BONDING:
                        mBondingStarted = true;
                        break;
                    // A BOND_NONE counts as failure only after BOND_BONDING was seen: BONDING then
                    // NONE reports failure, while a NONE with no earlier BONDING is ignored. A
                    // broadcast missing the state extra also falls into this case through the
                    // BOND_NONE default.
                    case BluetoothDevice.BOND_NONE:
                        if (mBondingStarted) {
                            Message msg = mHandler.obtainMessage(MSG_PAIR_FAILURE);
                            msg.obj = device;
                            send(msg);
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Message msg = mHandler.obtainMessage(MSG_PAIRED);
                        msg.obj = device;
                        send(msg);
                        break;
                }
            }
        }
    };
    private static final String EXTRA_BONDING_STARTED = "bonding_started";
    /**
     * Saved in onSaveInstanceState so a recreated fragment neither calls createBond again nor
     * ignores the closing BOND_NONE of a bond already under way.
     */
    private boolean mBondingStarted = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; every message it gets is
     * passed to onPair.
     */
    private Handler mHandler = new EventHandler(this);
    /**
     * Holds only the latest message that arrived while paused; a second one replaces the first.
     */
    private Message mMessageOnResume = null;
    private boolean mPaused = false;
    private HllApiClient mApiClient;
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This client is used only for the peer listener, which onConnected registers once the
        // connection is up.
        mApiClient = new HllApiClient.Builder(getActivity())
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mApiClient.connect();

        boolean isNewDevice = getArguments().getBoolean("pair_new_device", false);
        String address = getArguments().getString("pair_device_address");

        getActivity().registerReceiver(mBondActionReceiver, BOND_ACTION_FILTER);

        // Any exception here, such as a malformed address rejected by getRemoteDevice, is only
        // logged, so no pairing starts and the screen stays as it is.
        try {
            BluetoothDevice device;
            // Data handed to the fragment takes precedence over the address argument.
            if (getData() == null) {
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            } else {
                device = (BluetoothDevice) getData();
            }
            DevicePref devicePref = new DevicePref(getActivity());
            devicePref.saveDevice(device);

            // An existing bond is reused unless the caller asked to pair a new device.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED && !isNewDevice) {
                onPaired(device);
            } else {
                Logger.debug(TAG, "Pairing with " + device.getAddress());
                mBondingStarted = savedInstanceState != null
                        && savedInstanceState.getBoolean(EXTRA_BONDING_STARTED);
                // Up to three createBond attempts, sleeping 500 ms after each failed one: retry
                // goes 3, 2, 1, so a third failure still sleeps before the loop ends, at most 1.5
                // s in all.
                if (!mBondingStarted) {
                    int retry = 3;
                    boolean started = false;
                    while (retry-- > 0 && !started) {
                        started = device.createBond();
                        if (!started) {
                            Thread.sleep(500);
                        }
                    }
                    // Bonding never started, so no broadcast will follow and failure is reported
                    // directly.
                    if (!started) {
                        getController().sendEvent("EVENT_PAIR_FAILURE", device);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Recovery to connect to device fragment fails.", e);
        }
    }

    @Override
    public void onDestroy() {
        // Set first so a CheckHandler message already queued returns without touching the
        // fragment.
        mDestroyed = true;
        mApiClient.disconnect();
        // Pairs with the registerReceiver in onCreate.
        getActivity().unregisterReceiver(mBondActionReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_connecting_to_device, container, false);
    }

    @Override
    public void onPause() {
        mPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a bond result that arrived while paused; the message is posted, so onPair runs
        // after this method returns.
        if (mMessageOnResume != null) {
            mMessageOnResume.sendToTarget();
            mMessageOnResume = null;
        }
        mPaused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_BONDING_STARTED, mBondingStarted);
    }

    /**
     * Keeps the device for CheckHandler, starts its polling after one second and shows
     * notification 0 with the device name.
     */
    private void onPaired(BluetoothDevice device) {
        mBluetoothDevice = device;
        mCheckHandler.sendEmptyMessageDelayed(0, 1000);
        NotificationHelper.showConnectionNotification(0, device.getName());
    }

    /**
     * While paused, the message is parked for onResume instead of being delivered now.
     */
    private void send(Message msg) {
        if (mPaused) {
            mMessageOnResume = msg;
        } else {
            msg.sendToTarget();
        }
    }

    @Override
    public void onPair(Message msg) {
        switch (msg.what) {
            case MSG_PAIR_FAILURE:
                getController().sendEvent("EVENT_PAIR_FAILURE", (BluetoothDevice) msg.obj);
                break;
            case MSG_PAIRED:
                onPaired((BluetoothDevice) msg.obj);
                break;
        }
    }

    /**
     * Static so it holds no implicit fragment reference, though the listener it is given is held
     * strongly.
     */
    private static final class EventHandler extends Handler {
        private OnPairListener mListener = null;

        public EventHandler(OnPairListener whenPairListener) {
            mListener = whenPairListener;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mListener != null) {
                mListener.onPair(msg);
            }
        }
    }

    private CheckHandler mCheckHandler;
    private boolean mDestroyed = false;
    /**
     * Each fragment starts its own HandlerThread, so CheckHandler's blocking awaits run off the
     * thread that drives the fragment.
     */
    public ConnectDeviceFragment() {
        HandlerThread thread = new HandlerThread(CheckHandler.class.getSimpleName());
        thread.start();
        mCheckHandler = new CheckHandler(thread.getLooper(), this);
    }

    private static class CheckHandler extends Handler {
        /**
         * Checks allowed before the first timeout toast.
         */
        private static final int MAXIMUM_RETYR_TIME = 6;

        /**
         * Weak so a pending delayed message does not keep the fragment reachable.
         */
        WeakReference<ConnectDeviceFragment> mConnectToDeviceFragment;
        int count = MAXIMUM_RETYR_TIME;

        CheckHandler(Looper l, ConnectDeviceFragment fragment) {
            super(l);
            mConnectToDeviceFragment = new WeakReference<ConnectDeviceFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Stops polling once the fragment is gone or destroyed, since nothing reschedules
            // after this return.
            ConnectDeviceFragment fragment = mConnectToDeviceFragment.get();
            if (fragment == null || fragment.mDestroyed) {
                return;
            }
            // Uses the shared client from WatchApiClient, not mApiClient; each await blocks this
            // thread for up to 5 s.
            HllApiClient client = WatchApiClient.getOrInit(fragment.getActivity());
            NodeApi.GetConnectedNodesResult connectedNodes =
                    Wearable.NODE_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS);
            if (connectedNodes.getStatus().isSuccess() && !connectedNodes.getNodes().isEmpty()) {
                ConfigApi.GetConfigResult result = Wearable.CONFIG_API.getConfig(client).await(5, TimeUnit.SECONDS);
                if (result.getStatus().isSuccess()) {
                    ConnectionConfiguration config = result.getConfiguration();
                    // Success needs a connected node and a config whose address matches the paired
                    // device; anything else falls through to another attempt.
                    if (config.getAddress() != null
                            && config.getAddress().equals(fragment.mBluetoothDevice.getAddress())) {
                        // if the device is connected.
                        // show the notification and transform to next state.
                        if (fragment.getActivity() != null) {
                            WatchMessenger.getInstance().setConnected(true);
                            NotificationHelper.showConnectionNotification(1, null);
                            fragment.getController().sendEvent("EVENT_CONNECT_SUCCESS");
                        }
                        // Returning without rescheduling ends the polling.
                        return;
                    }
                }
            }

            // still not connect, try to connect.
            if (!fragment.mPaused) {
                // Pushes a config naming the paired device; skipped while paused, but polling
                // still continues.
                ConnectionConfiguration config = new ConnectionConfiguration(
                        fragment.mBluetoothDevice.getName(), fragment.mBluetoothDevice.getAddress(),
                        1, 5002, true);
                Wearable.CONFIG_API.setConfig(client, config);
                Logger.debug(TAG, "Set config to connect to " + fragment.mBluetoothDevice.getName());
            }

            // count starts at 6: checks 1 to 6 bring it to 0, check 7 shows the timeout toast and
            // resets it to 2, and from then on every third check toasts (10, 13, ...).
            if (count > 0) {
                --count;
            } else {
                count = 2;
                Toast.makeText(fragment.getActivity(), R.string.mms_connect_timeout, Toast.LENGTH_LONG).show();
            }
            // The next check comes 5 s after this one ends, and a check can itself take up to 10 s
            // of awaits.
            sendEmptyMessageDelayed(0, 5000);
            super.handleMessage(msg);
        }
    }

    /**
     * Second path to success: any peer connecting sends the event, without the address check
     * CheckHandler makes.
     */
    @Override
    public void onPeerConnected(Node node) {
        getController().sendEvent("EVENT_CONNECT_SUCCESS");
    }

    @Override
    public void onPeerDisconnected(Node node) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onConnected(Bundle bundle) {
        // Registers for peer events only once the client has connected.
        Wearable.NODE_API.addListener(mApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}
}
