/*
 * Runs the Bluetooth link to an iOS peer. listen() starts a server accept thread and, once a peer
 * address is stored, an outgoing connect thread; both report back here. The first socket to
 * connect wins: the accept thread is cancelled, the address is remembered, and an IapTransport is
 * built over BluetoothProvider, after which startStreams() opens the streams and marks the channel
 * connected. A lost link leads to disconnect() and a delayed listen() on the main looper, while a
 * failed connection retries after a pause guarded by restartLock.
 */
package com.renralia.android.node.bluetooth.ios;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.node.Channel.ConnectFailListener;
import com.renralia.android.node.Channel.ConnectionLostListener;
import com.renralia.android.node.bluetooth.AcceptThread;
import com.renralia.android.node.bluetooth.BluetoothChannelBase;
import com.renralia.android.node.bluetooth.BtVar;
import com.renralia.android.node.bluetooth.ConnectThread;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.WearableSettings;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IosBluetoothServer extends BluetoothChannelBase implements ConnectFailListener, ConnectionLostListener {
    // Member fields
    private AcceptThread btServer;
    private ConnectThread clientThread;
    /**
     * Taken only with tryLock, so overlapping failure reports start at most one retry while the
     * others return at once.
     */
    private Lock restartLock = new ReentrantLock();
    private WearableSettings nodeStore;

    private IapTransport iapTransport;

    private Handler mainHandler;
    /**
     * Posted by onConnectionLost and removed again by onConnected, so a link that comes back by
     * itself cancels the pending restart.
     */
    private Runnable reconnectTask;

    public IosBluetoothServer(Context context) {
        nodeStore = new WearableSettings(context);
        mainHandler = new Handler(Looper.getMainLooper());
        reconnectTask = new Runnable() {
            @Override
            public void run() {
                listen();
            }
        };
    }

    /**
     * start listening for tethered devices
     */
    @Override
    public void listen() {
        // Each thread is created only while its field is null, so repeated listen() calls never
        // start a second accept or connect thread.
        if (btServer == null) {
            btServer = new AcceptThread(ChannelHandler.getBluetoothAdapter(), BtVar.BtSocketType.SECURE_IOS_SERVER);
            btServer.addConnectedListener(this);
            btServer.addFailListener(this);
            btServer.start();
        }
        // The outgoing attempt needs an address remembered from an earlier connection; until one
        // is stored, only the server side listens.
        if (!TextUtils.isEmpty(nodeStore.getAddress())) {
            if (clientThread == null) {
                // Get the BluetoothDevice object
                BluetoothDevice device = ChannelHandler.getBluetoothAdapter().getRemoteDevice(nodeStore.getAddress());
                clientThread = new ConnectThread(device, BtVar.BtSocketType.SECURE_IOS_CLIENT);
                clientThread.addConnectedListener(this);
                clientThread.addFailListener(this);
                clientThread.start();
            }
        }
        setState(STATE_LISTEN);
    }

    @Override
    public void disconnect() {
        // The transport is stopped before the provider socket closes, and the field is cleared so
        // send() returns false from here on.
        if (iapTransport != null) {
            iapTransport.stop();
            iapTransport = null;
        }
        BluetoothProvider.closeSocket();
        closeAll();
        setState(STATE_NONE);
    }

    /**
     * called when a bluetooth socket has been connected
     */
    @Override
    public void onConnected(BluetoothSocket socket, BtVar.BtSocketType fromType) {
        mainHandler.removeCallbacks(reconnectTask);
        peerNode = TextUtil.transform(socket.getRemoteDevice().getAddress());
        peerNodeAddress = socket.getRemoteDevice().getAddress();
        peerNodeName = socket.getRemoteDevice().getName();

        closeServer();
        // A connection that came through the accept thread also cancels the outgoing attempt; one
        // made by the connect thread leaves clientThread set, which keeps listen() from starting
        // another.
        if (fromType == BtVar.BtSocketType.SECURE_IOS_SERVER) {
            closeClient();
        }
        Log.d("IosBluetoothServer", "paired device addr " + nodeStore.getAddress());
        // Only the first peer to connect is stored, which later lets listen() dial that address
        // directly.
        if (TextUtils.isEmpty(nodeStore.getAddress())) {
            Log.d("IosBluetoothServer", "Set peer node address " + peerNodeAddress);
            nodeStore.setAddress(peerNodeAddress);
        }
        try {
            BluetoothProvider.init(socket, socket.getInputStream(), socket.getOutputStream(), this);
            // Streams are not started here; startStreams() must run after this, since it uses the
            // transport built on this line.
            iapTransport = new IapTransport();
            iapTransport.connect();
        } catch (IOException e) {
            Log.e("IosBluetoothServer", "Failed to get bluetooth sockets", e);
            // Failing to get the socket streams is handled like a lost link: a full disconnect and
            // a reconnect one second later.
            onConnectionLost();
        }
    }


    public void startStreams() {
        try {
            // Any exception while starting the transport or registering this object as the read
            // listener is routed to onConnectFailed.
            iapTransport.start();
            iapTransport.setOnReadStreamListener(this);
            setState(STATE_CONNECTED);
        } catch (Exception e) {
            Log.e("IosBluetoothServer", "Failed to open streams", e);
            onConnectFailed();
        }
    }

    @Override
    public void onConnectFailed() {
        // try the best you can to reconnect
        if (restartLock.tryLock()) {
            try {
                // Blocks the calling thread for 20000 ms, then restarts listening only if no
                // connection arrived in the meantime.
                SystemClock.sleep(20000);
                if (!isConnected()) {
                    disconnect();
                    listen();
                }
            } finally {
                restartLock.unlock();
            }
        }
    }

    @Override
    public void onConnectionLost() {
        // try the best you can to reconnect
        disconnect();
        // The 1000 ms delay runs listen() later on the main thread instead of inside the callback
        // that reported the loss.
        mainHandler.postDelayed(reconnectTask, 1000);

    }

    @Override
    public boolean send(byte[] data, Node targetNode) {
        // targetNode is not used; true only means the bytes were handed to the transport.
        if (iapTransport != null) {
            iapTransport.sendTo(data);
            return true;
        }
        return false;
    }

    @Override
    public void connect(String address, boolean secure) {
        // not be called
        Log.w("IosBluetoothServer", "should never be called!");
    }

    @Override
    public void flush() {
        // don't support
    }

    private void closeServer() {
        if (btServer != null) {
            // Listeners are detached before cancel, so any callback the thread raises while
            // shutting down no longer reaches this object.
            btServer.removeConnectedListener(this);
            btServer.removeFailListener(this);
            btServer.cancel();
            btServer = null;
        }
    }

    private void closeClient() {
        if (clientThread != null) {
            clientThread.removeConnectedListener(this);
            clientThread.removeFailListener(this);
            clientThread.cancel();
            clientThread = null;
        }
    }

    private void closeAll() {
        closeServer();
        closeClient();
    }

}
