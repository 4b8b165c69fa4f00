/*
 * Runs the peer link as a single Handler on a shared looper. setService reads the role from
 * WearableSettings and setLooper supplies the looper; only then does getInstance build the
 * channels for that role. Building the instance posts a client start, which marks the link as
 * wanted, resets the backoff and posts a start that makes idle channels listen and dial the stored
 * address. ChannelManager reports connections and losses back through onConnected, onDisconnected
 * and scheduleReconnect. Peer events go through a second handler on the same looper, so a
 * disconnect followed by a quick reconnect can be hidden from apps entirely.
 */
package com.renralia.android.channel;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.node.wifi.WifiChannel;
import com.renralia.android.node.bluetooth.BluetoothChannel;
import com.renralia.android.node.bluetooth.BluetoothServer;
import com.renralia.android.node.bluetooth.ios.IosBluetoothServer;
import com.renralia.android.node.bluetooth.local.LocalTransport;
import com.renralia.android.sync.ServerSyncManager;
import com.renralia.android.transport.DataSyncTransport;
import com.renralia.android.transport.MultiQueueReader;
import com.renralia.android.transport.NodeTransport;
import com.renralia.android.util.ExponentialBackoff;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.WearableService;
import com.renralia.android.wearable.WearableSettings;
import com.renralia.android.wearable.event.PeerConnectedEvent;
import com.renralia.android.wearable.event.PeerDisconnectedEvent;
import com.renralia.android.wearable.event.WearableEvent;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.android.wearable.internal.NodeHolder;
import com.renralia.log.Logger;
import com.renralia.wear.util.DeviceIdUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelHandler extends Handler {

    /**
     * Read once when the class loads; it is null on a device without Bluetooth.
     */
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private static ChannelHandler instance = null;
    private static WearableService service;
    private static Looper looper;

    /**
     * Role codes are compared with WearableSettings.getRole. Some share numbers with the SCHEDULE
     * message codes, but they are never sent as messages.
     */
    private static final int ROLE_SERVER = 5001;
    private static final int ROLE_CLIENT = 5002;
    private static final int ROLE_MOCK = 5003;
    private static final int ROLE_IOS = 5004;
    private static final int ROLE_UNKNOWN = 5010;

    /**
     * Stays ROLE_UNKNOWN until setService or applyConfiguration assigns a role, and while it is
     * unknown getInstance returns null.
     */
    private static int role = ROLE_UNKNOWN;
    private static WearableSettings transferConfig = null;

    /**
     * Holds the last value passed to connect; MSG_RECONNECT inverts it on each retry.
     */
    private boolean reconnect = true;
    /**
     * Set by the first connection report and cleared by the first disconnection report. Repeated
     * reports from ChannelManager each send a status broadcast, but queue at most one peer event
     * per change.
     */
    private boolean connected = false;
    /**
     * Peers currently linked; a peer is added only when ChannelManager knows its address.
     */
    private Set<Node> peers = new HashSet<>();

    /**
     * Supplies the delays for queueReconnect. It is reset on each successful connection and on
     * each client start, so retries start again from its first delay.
     */
    private ExponentialBackoff backoff = new ExponentialBackoff(1, 6);

    /**
     * Id from DeviceIdUtil for the role, also given to the Wi-Fi channel and the sync manager and
     * sent in the connect request. It stays null in the iOS role and for an unrecognized role.
     */
    private String peerAddress;

    private ChannelManager channelManager = new ChannelManager();

    /**
     * Must run after setLooper, because super(looper) and the messageHandler field both bind to
     * the static looper, and after setService, which supplies the role and context. The server and
     * client roles add Bluetooth before Wi-Fi; ChannelManager scans in insertion order, so it
     * sends over Bluetooth first when both are connected.
     */
    private ChannelHandler() {
        super(looper);

        switch (role) {
            case ROLE_SERVER:
                Logger.i("BluetoothTransferService", "Start BluetoothServer");
                BluetoothServer bluetoothServer = new BluetoothServer();
                channelManager.addChannel(bluetoothServer);
                peerAddress = DeviceIdUtil.getWatchId(service);
                channelManager.addChannel(new WifiChannel(service, peerAddress, "WATCH"));
                new ServerSyncManager(service, peerAddress, "WATCH").setNodeChannel(bluetoothServer);
                break;
            case ROLE_CLIENT:
                Logger.i("BluetoothTransferService", "Start BluetoothClient");
                BluetoothChannel bluetoothChannel = new BluetoothChannel();
                channelManager.addChannel(bluetoothChannel);
                peerAddress = DeviceIdUtil.getPhoneId(service);
                channelManager.addChannel(new WifiChannel(service, peerAddress, "PHONE"));
                new ServerSyncManager(service, peerAddress, "PHONE").setNodeChannel(bluetoothChannel);
                break;
            case ROLE_MOCK:
                Logger.i("BluetoothTransferService", "Start Mock Bluetooth transport");
                channelManager.addChannel(new LocalTransport());
                peerAddress = DeviceIdUtil.getPhoneId(service);
                break;
            case ROLE_IOS:
                Logger.i("BluetoothTransferService", "Start IosBluetoothServer");
                channelManager.addChannel(new IosBluetoothServer(service));
                break;
            default:
                Logger.e("BluetoothTransferService", "error role: " + role + ". Can not init the transfer service");
        }

        // Added last for every role, even an unrecognized one: the reader hears the data of every
        // channel added above.
        channelManager.broadcast(MultiQueueReader.getInstance());
    }

    /**
     * Builds the singleton only once a role is known and at once queues a client start on its
     * looper. It is synchronized, so concurrent callers share one instance.
     */
    public static synchronized ChannelHandler getInstance() {
        if (instance == null && role != ROLE_UNKNOWN) {
            Logger.d("BluetoothTransferService", "init channelhandler");
            instance = new ChannelHandler();
            instance.scheduleClientStart();
        }

        return instance;
    }

    public static void destroy() {
        // The looper quits first, so queued messages are not handled. stopTransfer then runs on
        // the calling thread.
        looper.quit();
        if (instance != null) {
            instance.stopTransfer();
        }
        // Clearing the singleton lets a later getInstance build a new handler with new channels.
        instance = null;
        service = null;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    /**
     * A null service clears the settings but leaves the role as it was.
     */
    public static void setService(WearableService service) {
        ChannelHandler.service = service;

        transferConfig = (service != null) ? new WearableSettings(ChannelHandler.service) : null;

        if (transferConfig != null) {
            role = transferConfig.getRole();
        }
    }

    public static void setLooper(Looper looper) {
        ChannelHandler.looper = looper;
    }

    /**
     * Apply the new connection configuration.
     *
     * @param config the new configuration
     */
    public static boolean applyConfiguration(ConnectionConfiguration config) {
        // With no settings (no service yet), nothing is applied and false is returned. When no
        // instance exists, the config's role replaces the stored one and getInstance builds the
        // handler and queues a client start, unless that role is unknown. An existing instance
        // keeps its role and channels.
        boolean changed = false;

        if (transferConfig != null) {
            changed = transferConfig.updateConfiguration(config);

            if (instance == null) {
                role = config.getRole();
                getInstance();
            }
        }

        return changed;
    }

    public WearableService getService() {
        return service;
    }

    public static BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Acts only while the settings mark the link as wanted; startAll leaves already connected
     * channels alone.
     */
    private void startTransfer() {
        if (transferConfig != null) {
            Logger.d("ChannelHandler", "startTransfer()");

            if (transferConfig.isConnected()) {
                channelManager.startAll();
            }
        }
    }

    /**
     * Disconnects every channel, connected or not, and ignores the wanted flag.
     */
    private void stopTransfer() {
        Logger.d("ChannelHandler", "stopTransfer()");
        channelManager.stopAll();
    }

    /**
     * Stores the flag only while the link is wanted, and skips dialling when no address is stored
     * yet. One source of that address is MSG_UPDATE_DEVICE_ADDRESS, sent after an earlier
     * connection.
     */
    private void connect(boolean reconnect) {
        if (transferConfig != null) {
            Logger.d("ChannelHandler", "connect()");

            if (transferConfig.isConnected()) {
                this.reconnect = reconnect;
                if (!TextUtils.isEmpty(transferConfig.getAddress())) {
                    channelManager.connect(transferConfig.getAddress(), reconnect);
                }
            }
        }
    }

    /**
     * Broadcasts the disconnect status and, if a peer was connected, removes it and
     * queues the peer disconnected event.
     */
    private void handlePeerDisconnected() {
        if (service != null) {
            Intent intent = new Intent("com.renralia.android.action.connect.status.change");
            intent.putExtra("status", "disconnect");
            service.sendBroadcast(intent);

            if (connected) {
                connected = false;

                // Describes the peer as ChannelManager reports it now; removal from peers goes
                // through NodeHolder's equals and hashCode.
                NodeHolder selfNode = new NodeHolder(channelManager.getPeerAddress(), channelManager.getPeerName(), channelManager.isIosOrBluetoothConnected());
                if (channelManager.getPeerAddress() != null) {
                    peers.remove(selfNode);
                }

                Message msg = messageHandler.obtainMessage();
                msg.what = ON_PEER_DISCONNECTED;
                msg.obj = selfNode;

                // While the link is still wanted a reconnect is expected, so the event waits 2.5
                // s. If ON_PEER_CONNECTED is handled first, it cancels this message. When the link
                // was stopped on purpose, the event goes out at once.
                if (transferConfig.isConnected()) {
                    messageHandler.sendMessageDelayed(msg, 2500); // tolerate 2.5s for reconnections
                } else {
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /*
     * Broadcasts the connect status and, if no peer was connected yet, adds the peer,
     * stores its address, requests the connection and queues the peer connected event.
     */
    private void handlePeerConnected() {
        if (service != null) {
            Intent intent = new Intent("com.renralia.android.action.connect.status.change");
            intent.putExtra("status", "connect");
            service.sendBroadcast(intent);

            if (!connected) {
                connected = true;

                NodeHolder selfNode = new NodeHolder(channelManager.getPeerAddress(), channelManager.getPeerName(),
                        channelManager.isIosOrBluetoothConnected());
                if (channelManager.getPeerAddress() != null) {
                    this.peers.add(selfNode);
                }

                Log.i("ChannelDebug", "guanjian ChannelHandler onPeerConnected mChannelManager.getPeerNodeAddress() = " + channelManager.getPeerId());
                // This message goes to this handler, not messageHandler. It stores the peer's id
                // and name in the settings, so later connect calls have an address to dial.
                if (channelManager.getPeerId() != null) {
                    // send address
                    Message msg = obtainMessage(MSG_UPDATE_DEVICE_ADDRESS);
                    Bundle bundle = new Bundle();
                    bundle.putString("device_address", channelManager.getPeerId());
                    bundle.putString("device_name", channelManager.getPeerName());
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

                // Request connection
                NodeTransport.getInstance().sendConnectRequest(instance.peerAddress);

                // Sent without delay, so it is handled while a delayed disconnect for a quick drop
                // is still pending and can cancel it.
                Message msg = messageHandler.obtainMessage();
                msg.what = ON_PEER_CONNECTED;
                msg.obj = selfNode;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /*
     * An unexpected disconnection occurred so we wait and reconnect after that amount of time.
     */
    private void queueReconnect() {
        // At most one retry waits at a time. Failures reported while one is pending neither queue
        // another nor advance the backoff.
        if (!hasMessages(MSG_RECONNECT)) {
            int delay = backoff.nextDelay();
            Logger.d("ChannelHandler", "In queue after " + delay + " ms...");
            sendMessageDelayed(obtainMessage(MSG_RECONNECT), delay);
        }
    }

    /**
     * Drops any pending retry, so a start and a delayed retry do not both run.
     */
    public void scheduleStart() {
        removeMessages(MSG_RECONNECT);
        obtainMessage(SCHEDULE_START).sendToTarget();
    }

    /**
     * The schedule methods only post a message; the work runs later in handleMessage on the
     * handler's looper, not on the caller's thread.
     */
    public void scheduleStop() {
        obtainMessage(SCHEDULE_STOP).sendToTarget();
    }

    public void scheduleClientStart() {
        obtainMessage(SCHEDULE_CLIENT_START).sendToTarget();
    }

    public void scheduleMockStart() {
        obtainMessage(SCHEDULE_MOCK_START).sendToTarget();
    }

    public void scheduleIosStart() {
        obtainMessage(SCHEDULE_IOS_START).sendToTarget();
    }

    /**
     * Builds a fresh snapshot from the settings each call; transferConfig must be non-null, that
     * is, setService must have received a service.
     */
    public ConnectionConfiguration getConnectionConfiguration() {
        return new ConnectionConfiguration(transferConfig.getName(), transferConfig.getAddress(),
                transferConfig.getType(), transferConfig.getRole(),
                transferConfig.isConnected());
    }

    /**
     * Copies each peer into a new NodeHolder whose Bluetooth flag is read now, not the one stored
     * when the peer was added.
     */
    public List<Node> getConnectedNodes() {
        List<Node> list = new ArrayList<>();

        for (Node node : peers) {
            list.add(new NodeHolder(node.getId(), node.getDisplayName(), channelManager.isIosOrBluetoothConnected()));
        }

        return list;
    }

    /**
     * Resets the backoff before reporting, so the next loss starts retrying from the shortest
     * delay.
     */
    public void onConnected() {
        backoff.reset();
        handlePeerConnected();
    }

    public void onDisconnected() {
        handlePeerDisconnected();
    }

    public void scheduleReconnect() {
        obtainMessage(ChannelHandler.SCHEDULE_RECONNECT).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // After destroy clears service, any message still delivered is dropped here.
        if (service == null) {
            return;
        }

        Logger.d("ChannelHandler", "handleMessage: " + msg);

        switch (msg.what) {
            case SCHEDULE_STOP:
                stopTransfer();
                break;
            case SCHEDULE_START:
                startTransfer();
                connect(true);
                break;
            case MSG_RECONNECT:
                startTransfer();
                // Passes the inverse of the stored flag, and connect stores what it receives, so
                // successive retries alternate between true and false.
                connect(!reconnect);
                break;
            case SCHEDULE_CLIENT_START:
                // Marks the link as wanted before starting; otherwise startTransfer and connect
                // would do nothing.
                transferConfig.setConnected(true);
                backoff.reset();
                scheduleStart();
                break;
            // Clearing the wanted flag before stopping means later SCHEDULE_START or MSG_RECONNECT
            // messages neither listen nor dial until a client start sets it again.
            case SCHEDULE_MOCK_START:
                transferConfig.setConnected(false);
                scheduleStop();
                break;
            case ChannelHandler.SCHEDULE_RECONNECT:
                queueReconnect();
                break;
            // Stops every channel, then the client-start path restarts them with a reset backoff.
            case SCHEDULE_IOS_START:
                stopTransfer();
                scheduleClientStart();
                break;
            case MSG_UPDATE_DEVICE_ADDRESS:
                String address = msg.getData().getString("device_address");
                String deviceName = msg.getData().getString("device_name");
                // Writes only values that are present and differ from the stored ones, so repeated
                // connections leave unchanged settings alone.
                if (address != null && !address.equals(transferConfig.getAddress())) {
                    transferConfig.setAddress(address);
                }

                if (deviceName != null && !deviceName.equals(transferConfig.getName())) {
                    transferConfig.setName(deviceName);
                }
                break;
            default:
                break;
        }
    }

    /*
     * Dispatches the peer connected and disconnected events to all apps.
     */
    private Handler messageHandler = new Handler(ChannelHandler.looper) {
        @Override
        public void handleMessage(Message msg) {

            // Fallback node used when the message carries none.
            NodeHolder selfNode = new NodeHolder();

            if (msg.obj != null) {
                selfNode = (NodeHolder) msg.obj;
            }

            switch (msg.what) {
                case ON_PEER_CONNECTED:
                    // A pending disconnect means the peer came back within the 2.5 s delay, so
                    // neither event reaches apps. A sync request is sent either way.
                    if (this.hasMessages(ON_PEER_DISCONNECTED)) {
                        this.removeMessages(ON_PEER_DISCONNECTED);
                        Logger.e("ChannelHandler", "Bluetooth has just been disconnected and re-connected");
                    } else {
                        dispatchToNodes(new PeerConnectedEvent(selfNode));
                    }
                    DataSyncTransport.getInstance().sendSyncRequest();
                    break;
                case ON_PEER_DISCONNECTED:
                    dispatchToNodes(new PeerDisconnectedEvent(selfNode));
                    break;
                default:
                    break;
            }
        }

        private void dispatchToNodes(WearableEvent event) {
            // The same event object is queued for every app the service knows.
            for (AppKey appKey : WearableService.getAllApps(service)) {
                WearableService.queueEventAndNotify(service, appKey, event);
            }
        }
    };

    /**
     * Message codes for this handler; the ON_PEER codes are sent only to messageHandler.
     */
    private static final int SCHEDULE_STOP = 5000;
    private static final int SCHEDULE_START = 5001;
    private static final int SCHEDULE_CLIENT_START = 5002;
    private static final int SCHEDULE_MOCK_START = 5003;
    private static final int SCHEDULE_IOS_START = 5004;
    private static final int SCHEDULE_RECONNECT = 5006;

    private static final int MSG_RECONNECT = 5008;

    private static final int MSG_UPDATE_DEVICE_ADDRESS = 5007;
    private static final int ON_PEER_CONNECTED = 6002;
    private static final int ON_PEER_DISCONNECTED = 6001;
}
