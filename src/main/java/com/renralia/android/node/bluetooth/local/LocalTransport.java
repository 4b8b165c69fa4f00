/*
 * Simulates a Bluetooth link between two services on one device by exchanging broadcasts. The
 * first listen picks the receive and send actions, registers a receiver and starts a thread that
 * broadcasts "connect" every 5 s until the other side sends a "response". A side that receives
 * "connect" becomes connected and answers with "response". Any broadcast without a "type" key
 * carries a "content" byte array, which goes to onData. send broadcasts data only while connected.
 * A data message whose content is "stop" when sent, or "stop-remote" when received, disconnects
 * this side instead of being delivered.
 */
package com.renralia.android.node.bluetooth.local;

import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.node.bluetooth.BluetoothChannelBase;
import com.renralia.android.node.bluetooth.BtVar;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.MessagePiece;
import com.renralia.log.Logger;

/**
 * Mock transfer service for test purposes. It determines whether it is the mobile or the wearable side
 * by whether the service object is a LocalService. Both sides pair with each other through broadcasts
 * with different actions (MOCK_MOBILE_MSG/MOCK_WEARABLE_MSG).
 */
public class LocalTransport extends BluetoothChannelBase {
    private Thread broadcastThread = null;
    private BroadcastReceiver receiver;
    /**
     * Only the first listen does the setup; each later listen just schedules a return to the
     * connected state.
     */
    private boolean started = false;
    private String receiveAction;
    private String sendAction;

    /**
     * Set when the other side answers, which ends the loop that broadcasts "connect".
     */
    private boolean remoteResponded = false;

    @Override
    public void connect(String mac_addresss, boolean allowFallBack) {
        // unused
    }

    @Override
    public void disconnect() {
        if (Logger.isDebugEnabled()) {
            Logger.debug("BluetoothTransferService", "stop local transport.");
        }
        // Only the state changes; the receiver stays registered, so broadcasts are still received.
        setState(1000); // stopped
    }

    private void sendBundle(String key, byte[] bytes) {
        // Broadcasts go out from the service held by ChannelHandler, and sendAction is only set by
        // the first listen.
        Context ctx = ChannelHandler.getInstance().getService();
        Intent intent = new Intent(sendAction);
        Bundle data = new Bundle();
        data.putByteArray(key, bytes); // addding attachment data
        intent.putExtras(data);
        ctx.sendBroadcast(intent);
        if (Logger.isDebugEnabled()) {
            Logger.debug("BluetoothTransferService", "send " + data + " from " + ctx + " to " + sendAction);
        }
    }

    private void sendText(String key, String msg) {
        // Text is sent as bytes in the platform default charset, and the receiver decodes it with
        // new String.
        sendBundle(key, msg.getBytes());
    }

    @Override
    public void listen() {
        synchronized (this) {
            if (Logger.isDebugEnabled()) {
                Logger.debug("BluetoothTransferService", "start local transport.");
            }
            if (!started) {
                peerNode = "mockNode";
                started = true;
                Context ctx = ChannelHandler.getInstance().getService();
                // A LocalService receives the MOCK_MOBILE_MSG action and sends MOCK_WEARABLE_MSG,
                // and every other service uses the reverse pair, so each side listens for what the
                // other sends.
                if (ctx instanceof LocalService) {
                    receiveAction = "com.renralia.android.node.bluetooth.MOCK_MOBILE_MSG";
                    sendAction = "com.renralia.android.node.bluetooth.MOCK_WEARABLE_MSG";
                } else {
                    receiveAction = "com.renralia.android.node.bluetooth.MOCK_WEARABLE_MSG";
                    sendAction = "com.renralia.android.node.bluetooth.MOCK_MOBILE_MSG";
                }

                if (Logger.isDebugEnabled()) {
                    Logger.debug("BluetoothTransferService", "build bluetooth local transport, action = " + receiveAction + ", context = " + ctx);
                }

                setState(STATE_LISTEN);
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle bundle = intent.getExtras();
                        if (Logger.isDebugEnabled()) {
                            Logger.debug("BluetoothTransferService", context + " receive " + bundle + " from " + receiveAction);
                        }
                        // Control broadcasts carry a "type" key, and data broadcasts carry
                        // "content" instead.
                        if (bundle.containsKey("type")) {
                            String type = new String(bundle.getByteArray("type"));
                            if ("connect".equals(type)) { // this is a server, waiting for client connect
                                // A repeated "connect" while already connected gets no second
                                // response.
                                if (state != STATE_CONNECTED) {
                                    setState(STATE_CONNECTED);
                                    if (Logger.isDebugEnabled()) {
                                        Logger.debug("BluetoothTransferService", "local bluetooth transport " + context + " connected.");
                                    }
                                    sendText("type", "response");
                                }
                            } else if ("response".equals(type)) { // this is a client, only connect once if the server has respond
                                remoteResponded = true;
                            }
                        } else {
                            boolean stop = false;
                            byte[] content = bundle.getByteArray("content");
                            try {
                                MessagePiece envelope = MessagePiece.parse(content);
                                // a piece of type 0 carries (a slice of) a DataMessage
                                if (envelope.getPieceType() == 0) {
                                    DataMessage dataMessage = DataMessage.parse(envelope.getData());
                                    // Only content that is exactly "stop-remote" stops this side.
                                    // Parse errors are ignored, and the bytes are then delivered
                                    // as normal data.
                                    stop = (dataMessage.content != null && "stop-remote".equals(new String(dataMessage.content.getBytes())));
                                }
                            } catch (Exception e) {
                            }
                            if (stop) {
                                Logger.info("BluetoothTransferService", "stop by remote command.");
                                disconnect();
                            } else {
                                onData(content);
                            }
                        }
                    }

                };
                IntentFilter intentFilter = new IntentFilter(receiveAction);
                ctx.registerReceiver(receiver, intentFilter);
                // Both sides keep sending "connect", so whichever side starts second still reaches
                // a receiver that is already registered.
                if (broadcastThread == null) {
                    broadcastThread = new Thread(receiveAction + " broadcast thread") {
                        @Override
                        public void run() {
                            while (!remoteResponded) {
                                sendText("type", "connect");
                                try {
                                    // An interrupt only cuts the wait short; the loop ends only
                                    // when remoteResponded becomes true.
                                    sleep(5 * 1000);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    };
                    broadcastThread.start();
                }
            } else {
                Logger.debug("BluetoothTransferService", "start(), reconnect start.");
                // On a repeated listen the state returns to connected after 5 s without a new
                // handshake.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(5 * 1000);
                        } catch (InterruptedException e) {

                        }
                        Logger.debug("BluetoothTransferService", "start(), reconnect finished.");
                        setState(STATE_CONNECTED);
                    }
                }.start();
                Logger.debug("BluetoothTransferService", "start(), reconnect running.");
            }
        }
    }

    @Override
    public boolean send(byte[] data, Node target) {
        boolean stop = false;
        // While not connected, nothing is sent and the method returns false.
        if (isConnected()) {
            try {
                MessagePiece envelope = MessagePiece.parse(data);
                // a piece of type 0 carries (a slice of) a DataMessage
                if (envelope.getPieceType() == 0) {
                    DataMessage dataMessage = DataMessage.parse(envelope.getData());
                    // An outgoing data message whose content is exactly "stop" is not broadcast;
                    // it disconnects this side, and send returns false.
                    stop = (dataMessage.content != null && "stop".equals(new String(dataMessage.content.getBytes())));
                }
            } catch (Exception e) {
            }
            if (stop) {
                Logger.info("BluetoothTransferService", "stop by command.");
                disconnect();
            } else {
                sendBundle("content", data);
                return true;
            }
        }
        return false;
    }

    @Override
    public void flush() {
        // do not implement
    }

    @Override
    public void onConnected(BluetoothSocket socket, BtVar.BtSocketType socketType) {
        // do not implement
    }

}
