/*
 * Groups the transport channels and treats them as one link. ChannelHandler adds channels and asks
 * the manager to listen, dial, stop or send, and each added channel reports its state changes back
 * as this manager is its StateListener. onStateChanged turns those per-channel changes into
 * link-level calls on ChannelHandler: a connection or loss is reported only when no other channel
 * is connected, and a retry is scheduled on every failure or loss. Queries scan the channels in
 * the order they were added and take the first match.
 */
package com.renralia.android.channel;

import android.text.TextUtils;

import com.renralia.android.node.Channel;
import com.renralia.android.node.wifi.WifiChannel;
import com.renralia.android.node.bluetooth.BluetoothChannelBase;
import com.renralia.android.node.bluetooth.ios.IosBluetoothServer;
import com.renralia.android.transport.NodeTransport;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.Node;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ChannelManager implements Channel.StateListener {
    /**
     * These are compared with the newState a channel reports; any other value is ignored by
     * onStateChanged.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_CONNECTION_FAILED = 1000;
    private static final int STATE_CONNECTION_LOST = 1001;

    private List<Channel> channels = new ArrayList<>();

    public void addChannel(Channel channel) {
        channel.addStateListener(this);
        channels.add(channel);
    }

    /**
     * Connected channels are skipped. A Bluetooth channel dials the given address directly. A
     * Wi-Fi channel first maps it through TextUtil.transform to a node id, takes the peer name and
     * dial target from NodeTransport, and dials only if that target is non-empty. Channels of
     * neither type are not dialled.
     */
    public void connect(String address, boolean reconnecting) {
        for (Channel channel : channels) {
            if (!channel.isConnected()) {
                if (channel instanceof BluetoothChannelBase) {
                    channel.connect(address, reconnecting);
                } else if (channel instanceof WifiChannel) {
                    String id = TextUtil.transform(address);
                    ((WifiChannel) channel).setPeerNode(id);
                    ((WifiChannel) channel).setPeerNodeName(NodeTransport.getInstance().getNodeName(id));
                    String ip = NodeTransport.getInstance().getNodeId(id);
                    Logger.d("ChannelManager", "wifiChannel connect to " + ip);
                    if (!TextUtils.isEmpty(ip)) {
                        channel.connect(ip, reconnecting);
                    }
                }
            }
        }
    }

    /**
     * Adds the same listener to each channel added so far; channels added afterwards do not get
     * it.
     */
    public void broadcast(Channel.DataListener listener) {
        for (Channel channel : channels) {
            channel.addDataListener(listener);
        }
    }

    public boolean isAnyConnected() {
        for (Channel channel : channels) {
            if (channel.isConnected()) {
                return true;
            }
        }

        return false;
    }

    public void stopAll() {
        for (Channel channel : channels) {
            channel.disconnect();
        }
    }

    public void startAll() {
        for (Channel channel : channels) {
            if (!channel.isConnected()) {
                channel.listen();
            }
        }
    }

    /**
     * Tries only the first connected channel in insertion order and returns its result even if
     * that send fails; false means no channel is connected.
     */
    public boolean sendData(byte[] data, Node destNode) {
        for (Channel channel : channels) {
            if (channel.isConnected()) {
                Logger.d("ChannelManager", "Send using channel " + channel);
                return channel.send(data, destNode);
            }
        }

        return false;
    }

    /**
     * Flushes only the first connected channel and closes none; stopAll does the closing.
     */
    public void disconnect() {
        for (Channel channel : channels) {
            if (channel.isConnected()) {
                channel.flush();
                break;
            }
        }
    }

    /**
     * Returns the first non-empty peer node, or null when no channel has one, while getPeerName
     * falls back to an empty string instead.
     */
    public String getPeerAddress() {
        for (Channel channel : channels) {
            if (!TextUtils.isEmpty(channel.getPeerNode())) {
                return channel.getPeerNode();
            }

        }

        return null;
    }

    public String getPeerId() {
        for (Channel channel : channels) {
            if (!TextUtils.isEmpty(channel.getPeerNodeAddress())) {
                return channel.getPeerNodeAddress();
            }

        }

        return null;
    }

    public String getPeerName() {
        for (Channel channel : channels) {
            if (!TextUtils.isEmpty(channel.getPeerNodeName())) {
                return channel.getPeerNodeName();
            }

        }

        return "";
    }

    public boolean isIosOrBluetoothConnected() {
        for (Channel channel : channels) {
            if ((channel instanceof IosBluetoothServer || channel instanceof BluetoothChannelBase)
                    && channel.isConnected()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onStateChanged(int oldState, int newState, Object source) {
        // whether a channel other than the source is still connected
        boolean otherConnected = false;
        // Scans every channel without stopping at the first hit, leaving out the source itself.
        for (Channel channel : channels) {
            otherConnected = channel != source && channel.isConnected() ? true : otherConnected;
        }

        // Example: Bluetooth and Wi-Fi are both connected and Wi-Fi is lost. otherConnected is
        // true, so ChannelHandler is not told of a disconnection, yet a reconnect is still
        // scheduled.
        switch (newState) {
            case STATE_CONNECTED:
                Logger.d("ChannelManager", "the " + source + " is connected.");
                if (!otherConnected) {
                    ChannelHandler.getInstance().onConnected();
                }
                break;
            case STATE_NONE:
            case STATE_LISTEN:
            case STATE_CONNECTING:
                Logger.d("ChannelManager", "the " + source + " is not connected.");
                if (!otherConnected) {
                    ChannelHandler.getInstance().onDisconnected();
                }
                break;
            case STATE_CONNECTION_FAILED:
            case STATE_CONNECTION_LOST:
                Logger.d("ChannelManager", "the " + source + " is disconnected.");
                if (!otherConnected) {
                    ChannelHandler.getInstance().onDisconnected();
                }

                ChannelHandler.getInstance().scheduleReconnect();
                break;
            default:
                break;
        }
    }
}
