/*
 * Runs a Bluetooth server that accepts one client at a time. listen starts a secure and an
 * insecure AcceptThread, and both report back to this object. The first socket accepted closes
 * both acceptors, records the peer and hands the socket's streams to an IoThread, which then
 * serves send and flush. When the IoThread reports a lost connection, the server tears everything
 * down and listens again; when an acceptor fails, it does the same after a fixed delay.
 * disconnect, listen, onConnected and closeServers hold the object monitor while they change the
 * three thread fields.
 */
package com.renralia.android.node.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.node.Channel;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.Node;
import com.renralia.log.Logger;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class sets up and manages Bluetooth server connections with other devices. It has a
 * secure and an insecure thread that listen for incoming connections, and a thread for
 * performing data transmissions when connected.
 */
public class BluetoothServer extends BluetoothChannelBase implements Channel.ConnectFailListener, Channel.ConnectionLostListener {
    // restart the server after a failed connection
    private static int reconnectDelay = 1000 * 20; // default: 20s
    /**
     * At most one onConnectFailed call holds this while it sleeps and restarts. A failure reported
     * during that window returns at once instead of queuing another restart.
     */
    private Lock reconnectLock = new ReentrantLock();

    /**
     * An acceptor exists only from listen until the first accepted connection or a disconnect.
     * Null means none is running, which lets listen create each acceptor at most once.
     */
    private AcceptThread secureServer;
    private AcceptThread insecureServer;

    /**
     * Only onConnected sets this field. send and flush read it without the monitor, so they copy
     * it into a local first; a concurrent close then cannot null it between the check and the
     * call.
     */
    private IoThread connectedThread;

    /**
     * Stop all threads
     */
    @Override
    synchronized public void disconnect() {
        // closeServers also closes the IoThread, so no thread of this server is left after this.
        closeServers();

        setState(STATE_NONE); // disconnected
    }

    @Override
    synchronized public void listen() {
        BluetoothAdapter mBluetoothAdapter = ChannelHandler.getBluetoothAdapter();

        if (secureServer == null) {
            secureServer = new AcceptThread(mBluetoothAdapter, BtVar.BtSocketType.SECURE_ANDROID_SERVER);
            // Each acceptor calls onConnected with its socket and onConnectFailed on error.
            secureServer.addConnectedListener(this);
            secureServer.addFailListener(this);
            secureServer.start();
        }

        if (insecureServer == null) {
            insecureServer = new AcceptThread(mBluetoothAdapter, BtVar.BtSocketType.INSECURE_ANDROID_SERVER);
            insecureServer.addConnectedListener(this);
            insecureServer.addFailListener(this);
            insecureServer.start();
        }

        // The old IoThread is detached from this listener before it is closed, so closing it does
        // not report back into onConnectionLost.
        if (connectedThread != null) {
            connectedThread.setConnectionLostListener(null);
            connectedThread.close();
            connectedThread = null;
        }

        setState(STATE_LISTEN);
    }

    @Override
    public synchronized void onConnected(BluetoothSocket socket, BtVar.BtSocketType socketType) {
        // the android server supports only one client connection, so just close the servers
        closeServers();

        // The peer node id is derived from the remote MAC address through TextUtil.transform. The
        // raw address and the device name are kept alongside it.
        peerNode = TextUtil.transform(socket.getRemoteDevice().getAddress());
        peerNodeAddress = socket.getRemoteDevice().getAddress();
        peerNodeName = socket.getRemoteDevice().getName();

        Log.i("jdoe", "BluetoothServer onConnected peerNode = " + peerNode + "---peerNodeAddress = " + peerNodeAddress + "---peerNodeName = " + peerNodeName);

        // android server, create an IoThread and start it
        try {
            // Either stream getter can throw; the socket is then treated as lost, and
            // onConnectionLost restarts listening.
            this.connectedThread = new IoThread(socket, socket.getInputStream(), socket.getOutputStream());
            // Both listeners are set before start, so the thread can report from its first read.
            connectedThread.setConnectionLostListener((Channel.ConnectionLostListener) this);
            connectedThread.setDataListener((Channel.DataListener) this);
            connectedThread.start();

            setState(STATE_CONNECTED);
        } catch (IOException e) {
            Logger.debug("BluetoothTransferService", "Failed to get bluetooth streams", e);
            onConnectionLost();
        }
    }

    /**
     * Listeners are removed before cancel so that a cancelled acceptor cannot call back into
     * onConnected or onConnectFailed. Runs with the monitor held by disconnect, listen's callers
     * or onConnected.
     */
    private void closeServers() {
        if (secureServer != null) {
            secureServer.removeConnectedListener(this);
            secureServer.removeFailListener(this);
            secureServer.cancel();
            secureServer = null;
        }

        if (insecureServer != null) {
            insecureServer.removeConnectedListener(this);
            insecureServer.removeFailListener(this);
            insecureServer.cancel();
            insecureServer = null;
        }

        if (connectedThread != null) {
            connectedThread.setConnectionLostListener(null);
            connectedThread.close();
            connectedThread = null;
        }
    }

    /**
     * Intentionally empty: this channel only accepts incoming connections.
     */
    @Override
    public void connect(String mac_address, boolean allowFallBack) {
    }

    /**
     * Write to the connected IoThread unsynchronized
     *
     * @param out the bytes to write
     * @param target unused
     */
    @Override
    public boolean send(byte[] out, Node target) {
        try {
            IoThread r;
            r = connectedThread;
            if (r == null) {
                return false;
            }
            // Perform the write unsynchronized
            return r.write(out);
        } catch (Exception e) {
            // Any exception from the write is logged and reported as false, the same result as
            // having no connection.
            Logger.debug("BluetoothTransferService", "Fail to send the bytes length" + out.length, e);
        }
        return false;
    }

    // flush the output
    @Override
    public void flush() {
        try {
            IoThread r;
            r = connectedThread;
            if (r == null) {
                return;
            }
            r.flush();
        } catch (Exception e) {
            Logger.debug("BluetoothTransferService", "Fail to flush the io thread", e);
        }
    }

    @Override
    public void onConnectionLost() {
        // start the server again after the connection is lost
        disconnect();
        // disconnect runs first, so the old acceptors and IoThread are gone and listen creates
        // fresh ones.
        listen();
    }

    @Override
    public void onConnectFailed() {
        // only one reconnect attempt at a time
        if (reconnectLock.tryLock()) {
            try {
                // try reconnect after a fixed amount of time
                try {
                    // Blocks the thread that reported the failure for reconnectDelay, 20 s by
                    // default.
                    Thread.sleep(reconnectDelay);
                } catch (InterruptedException e) {
                    // ignore
                }
                // A connection accepted by the other acceptor during the wait is left alone; only
                // a server that is still unconnected is restarted.
                if (!isConnected()) {
                    disconnect();
                    listen();
                }
            } finally {
                reconnectLock.unlock();
            }
        }
    }

}
