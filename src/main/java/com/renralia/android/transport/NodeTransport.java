/*
 * Represents this device as a node and records peers that announce themselves. initialize stores
 * the context and builds the local node from the Bluetooth adapter and the Bluetooth address held
 * in secure settings; getLocalNode retries that build while it is still null. sendConnectRequest
 * announces the local id and name together with a target id. onRequest stores an incoming
 * announcement in the wearable_node_list preferences, where getNodeName and getNodeId read it back
 * by key.
 */
package com.renralia.android.transport;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.util.TextUtil;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.protocol.messages.ConnectRequest;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.log.Logger;

public class NodeTransport implements RequestListener {

    private static NodeTransport instance;
    /**
     * Static and set by initialize; every method that reads preferences or builds the node depends
     * on it.
     */
    private static Context context;
    private Node localNode;

    public static void initialize(Context context) {
        instance = new NodeTransport();
        NodeTransport.context = context;
        instance.localNode = createLocalNode();
    }

    public static void release() {
        instance = null;
    }

    public static NodeTransport getInstance() {
        return instance;
    }

    @Override
    public void onRequest(DataMessage dataRequest) {
        if (dataRequest.connectRequest != null) {
            ConnectRequest connectionRequest = dataRequest.connectRequest;
            String nodeId = connectionRequest.getNodeId();
            String nodeName = connectionRequest.getName();
            String key = connectionRequest.getKey();

            Logger.debug("NodeService", "Receive connectRequest from the node : " + nodeId + "," + nodeName + "," + key);

            SharedPreferences sp = context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE);
            // Both entries are prefixed with the sender's key, so a later announcement with the
            // same key overwrites the earlier name and id.
            sp.edit().putString(key + "_name", nodeName).putString(key + "_id", nodeId).apply();
        }
    }

    public Node getLocalNode() {
        if (localNode == null) localNode = createLocalNode();
        return localNode;
    }

    public String getNodeName(String key) {
        SharedPreferences sp = context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE);
        // Returns an empty string for a key that no announcement has stored.
        return sp.getString(key + "_name", "");
    }

    public String getNodeId(String key) {
        SharedPreferences sp = context.getSharedPreferences("wearable_node_list", Context.MODE_PRIVATE);
        return sp.getString(key + "_id", "");
    }

    public void sendConnectRequest(String id) {
        // Three checks run in order: a non-empty target id, a local node that could be built, and
        // a non-empty local id. Any failure logs an error and sends nothing.
        if (TextUtils.isEmpty(id)) {
            Logger.error("NodeService", "Can not send null hll node id!");
            return;
        } else {
            if (getLocalNode() == null) {
                Logger.error("NodeService", "Can not send null local node!");
                return;
            } else {
                if (TextUtils.isEmpty(getLocalNode().getId())) {
                    Logger.error("NodeService", "Can not send null mNode.getId()!");
                    return;
                }
            }
        }

        Logger.debug("NodeService", "Send connectRequest");

        // The key is the local node's id, which the receiver uses as the prefix for what it
        // stores; the passed id travels as the request's node id.
        ConnectRequest request = new ConnectRequest()
                .setKey(localNode.getId())
                .setName(localNode.getDisplayName())
                .setNodeId(id);


        DataMessage message = new DataMessage();
        message.connectRequest = request;
        // 1: 连接请求
        message.setType(1);
        MultiQueueWriter.getInstance().submitRequest(message);
    }

    private static Node createLocalNode() {
        String nodeId = null;
        String nodeName = null;

        BluetoothAdapter bta = ChannelHandler.getBluetoothAdapter();
        // Without a Bluetooth adapter no node is built, so getLocalNode keeps returning null and
        // retries on each call.
        if (bta != null) {
            nodeId = Settings.Secure.getString(context.getContentResolver(),
                    "bluetooth_address");
            nodeName = bta.getName();
        } else {
            // Unsupported model.
            return null;
        }

        if (nodeName == null) {
            nodeName = "";
        }

        // An empty id, or one equal to the fixed address compared here, also yields null.
        if (TextUtils.isEmpty(nodeId) || "00:00:00:00:00:00".equals(nodeId)) {
            return null;
        }

        final String displayName = nodeName;
        final String id = nodeId;
        return new Node() {

            @Override
            public String getId() {
                // The id is passed through TextUtil.transform on every call rather than stored
                // already transformed.
                return TextUtil.transform(id);
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public boolean isNearby() {
                return true;
            }

        };
    }
}
