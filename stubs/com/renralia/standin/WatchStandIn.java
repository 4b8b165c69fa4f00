package com.renralia.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.protobuf.nano.MessageNano;
import com.renralia.android.node.bluetooth.IoThread;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.transport.MultiQueueReader;
import com.renralia.android.transport.RequestListener;
import com.renralia.android.wearable.proto.model.AssetProto;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.android.wearable.protocol.messages.AckAssetRequest;
import com.renralia.android.wearable.protocol.messages.ConnectRequest;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.FetchAssetRequest;
import com.renralia.android.wearable.protocol.messages.MessagePiece;
import com.renralia.android.wearable.protocol.messages.MessageRequest;
import com.renralia.android.wearable.protocol.messages.SetAssetRequest;
import com.renralia.android.wearable.protocol.messages.SyncRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the watch, a device this machine lacks. It is the phone's peer on the project's
 * mock transport (LocalTransport, role 5003, broadcasts MOCK_MOBILE_MSG / MOCK_WEARABLE_MSG), or
 * the other end of a Bluetooth socket through the project's IoThread framing: it answers the connect handshake, takes the phone's message pieces apart into DataMessages with
 * the project's own MultiQueueReader, records what arrives, and sends connect requests, messages,
 * sync requests, data items and their assets to the phone as the watch does.
 */
public class WatchStandIn implements RequestListener {
    public static final String FROM_PHONE = "com.renralia.android.node.bluetooth.MOCK_MOBILE_MSG";
    public static final String TO_PHONE = "com.renralia.android.node.bluetooth.MOCK_WEARABLE_MSG";
    private static final int PIECE_SIZE = 16384;

    public final String nodeId;
    public final String name;
    /** What the phone sent, by kind. */
    public final List<ConnectRequest> connectRequests = new CopyOnWriteArrayList<>();
    public final List<MessageRequest> messages = new CopyOnWriteArrayList<>();
    public final List<SyncRequest> syncRequests = new CopyOnWriteArrayList<>();
    public final List<DataItemProto> dataItems = new CopyOnWriteArrayList<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();
    /** Asset contents by asset id: those the phone set, and those this watch offers. */
    public final Map<String, byte[]> assets = new ConcurrentHashMap<>();

    private final Context context;
    private final MultiQueueReader reader = new MultiQueueReader();
    private long lastTimestamp = 0;
    private IoThread bluetooth;
    private volatile boolean linked = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            byte[] type = intent.getByteArrayExtra("type");
            if (type == null) {
                reader.onData(intent.getByteArrayExtra("content"));
            } else if ("connect".equals(new String(type))) {
                // The phone listens now: answer its call, and call it until it answers.
                sendBundle("type", "response".getBytes());
                if (!linked) {
                    sendBundle("type", "connect".getBytes());
                }
            } else if (!linked) {
                // The phone took the call: the link is up, so send the node handshake.
                linked = true;
                DataMessage message = new DataMessage().setType(1);
                message.connectRequest = new ConnectRequest().setKey(nodeId).setName(name).setNodeId(nodeId);
                send(message, null);
            }
        }
    };

    public WatchStandIn(Context context, String nodeId, String name) {
        this.context = context;
        this.nodeId = nodeId;
        this.name = name;
        reader.addListener(this);
    }

    /**
     * Starts listening and calls the phone; once its transport answers, the link is up and this
     * watch's node handshake goes to the phone's node list.
     */
    public void connect() {
        context.registerReceiver(receiver, new IntentFilter(FROM_PHONE));
        sendBundle("type", "connect".getBytes());
    }

    /** Speaks over the other end of a Bluetooth socket instead of the broadcasts. */
    public void attach(InputStream fromPhone, OutputStream toPhone) {
        bluetooth = new IoThread(null, fromPhone, toPhone);
        bluetooth.setDataListener(reader);
        bluetooth.start();
    }

    public void disconnect() {
        context.unregisterReceiver(receiver);
    }

    /** Leaves the link as the watch does when it goes: it tells the phone's transport to stop. */
    public void leave() {
        DataMessage message = new DataMessage();
        message.content = "stop-remote";
        send(message, null);
    }

    public MessageRequest lastMessage(String path) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getPath().equals(path)) {
                return messages.get(i);
            }
        }
        return null;
    }

    public DataItemProto lastDataItem(String path) {
        for (int i = dataItems.size() - 1; i >= 0; i--) {
            if (dataItems.get(i).getPath().equals(path)) {
                return dataItems.get(i);
            }
        }
        return null;
    }

    @Override
    public void onRequest(DataMessage message) {
        if (message.connectRequest != null) {
            connectRequests.add(message.connectRequest);
        }
        if (message.messageRequest != null) {
            messages.add(message.messageRequest);
        }
        if (message.syncRequest != null) {
            syncRequests.add(message.syncRequest);
        }
        if (message.dataItem != null) {
            dataItems.add(message.dataItem);
            for (AssetProto asset : message.dataItem.assets) {
                if (!assets.containsKey(asset.getDigest())) {
                    DataMessage fetch = new DataMessage();
                    fetch.fetchAssetRequest = new FetchAssetRequest().setAssetId(asset.getDigest())
                            .setPackageName(message.dataItem.getPackageName())
                            .setSignature(message.dataItem.getSignatureDigest());
                    send(fetch, null);
                }
            }
        }
        if (message.setAssetRequest != null && message.attachment != null) {
            try {
                File file = new File(message.attachment.getPath());
                assets.put(message.setAssetRequest.getAssetId(), Files.readAllBytes(file.toPath()));
                file.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            DataMessage ack = new DataMessage();
            ack.ackRequest = new AckAssetRequest().setAssetId(message.setAssetRequest.getAssetId());
            send(ack, null);
        }
        if (message.fetchAssetRequest != null) {
            FetchAssetRequest fetch = message.fetchAssetRequest;
            byte[] content = assets.get(fetch.getAssetId());
            if (content != null) {
                DataMessage set = new DataMessage();
                set.setAssetRequest = new SetAssetRequest().setAssetId(fetch.getAssetId())
                        .setPackageName(fetch.getPackageName()).setSignature(fetch.getSignature());
                send(set, content);
            }
        }
        if (message.ackRequest != null) {
            acks.add(message.ackRequest.getAssetId());
        }
    }

    public void sendMessage(String packageName, String signature, String path, byte[] data) {
        DataMessage message = new DataMessage();
        message.messageRequest = new MessageRequest().setSourceNodeId(nodeId).setPath(path)
                .setPackageName(packageName).setSignature(signature).setRequestId(messages.size() + 1)
                .setData(data);
        send(message, null);
    }

    public void sendSyncRequest(long seqId) {
        DataMessage message = new DataMessage().setType(6);
        message.syncRequest = new SyncRequest().setSeqId(seqId);
        send(message, null);
    }

    /**
     * Sends a data item of this watch; each asset (key to content) goes by digest, and its content
     * when the phone fetches it.
     */
    public void sendDataItem(String packageName, String signature, String path, byte[] data,
                             Map<String, byte[]> itemAssets) {
        DataItemProto item = new DataItemProto().setReady(data == null).setPackageName(packageName)
                .setSignatureDigest(signature).setPath(path).setTimestamp(++lastTimestamp).setNodeId(nodeId);
        if (data != null) {
            item.setData(data);
        }
        if (itemAssets != null) {
            item.assets = new AssetProto[itemAssets.size()];
            int i = 0;
            for (Map.Entry<String, byte[]> entry : itemAssets.entrySet()) {
                String digest = AssetStore.digestBytes(entry.getValue());
                assets.put(digest, entry.getValue());
                item.assets[i++] = new AssetProto().setDataItemKey(entry.getKey()).setDigest(digest);
            }
        }
        DataMessage message = new DataMessage().setType(7);
        message.dataItem = item;
        send(message, null);
    }

    /** Splits the message, and the file that follows it, into pieces as the phone's writer does. */
    private void send(DataMessage message, byte[] file) {
        if (file != null) {
            message.attachment = new DataMessage.Attachment();
        }
        sendPieces(MessageNano.toByteArray(message), 0);
        if (file != null) {
            sendPieces(file, 1);
        }
    }

    private void sendPieces(byte[] data, int pieceType) {
        int total = (data.length - 1) / PIECE_SIZE + 1;
        for (int index = 0; index < total; index++) {
            byte[] part = Arrays.copyOfRange(data, index * PIECE_SIZE, Math.min(data.length, (index + 1) * PIECE_SIZE));
            MessagePiece piece = new MessagePiece().setData(part).setQueueId(0).setIndex(index)
                    .setPieceType(pieceType).setTotal(total);
            if (bluetooth != null) {
                bluetooth.write(MessageNano.toByteArray(piece));
                bluetooth.flush();
            } else {
                sendBundle("content", MessageNano.toByteArray(piece));
            }
        }
    }

    private void sendBundle(String key, byte[] bytes) {
        Intent intent = new Intent(TO_PHONE);
        intent.putExtra(key, bytes);
        context.sendBroadcast(intent);
    }
}
