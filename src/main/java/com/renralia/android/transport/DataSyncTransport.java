/*
 * Keeps data items in step between this node and its peer. sendSyncRequest sends the largest item
 * timestamp stored for the local node, and the peer's onRequest answers with every newer item
 * through sendDataItem. An incoming item goes to the dataItem branch of onRequest, which raises
 * the stored maximum and hands the decoded item to DataItemService. initialize must run before any
 * other call because preferences is only set there, and the local node from NodeTransport supplies
 * the preference key.
 */
package com.renralia.android.transport;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.channel.ChannelHandler;
import com.renralia.android.storage.DataItemCodec;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.Node;
import com.renralia.android.wearable.WearableService;
import com.renralia.android.wearable.proto.model.AssetProto;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.android.wearable.protocol.messages.DataMessage;
import com.renralia.android.wearable.protocol.messages.SyncRequest;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataSyncTransport implements RequestListener {

    private static final String TAG = "SyncDataTransport";
    /**
     * Name of the private preferences file, where each entry maps a local node id to the largest
     * item timestamp seen.
     */
    private static final String LAST_SEQ_ID_NAME = "hll_wearable_data";

    /**
     * Replaced on each initialize and cleared by release, so getInstance returns null outside that
     * window.
     */
    private static DataSyncTransport instance = null;
    private SharedPreferences preferences;

    // 收到的DataItem计数，超过10次后才把最大ID写入preferences
    private int writeCount = 0;

    public static void initialize(WearableService service) {
        instance = new DataSyncTransport();
        instance.preferences = service.getSharedPreferences(LAST_SEQ_ID_NAME, Context.MODE_PRIVATE);
    }

    public static void release() {
        instance = null;
    }

    public static DataSyncTransport getInstance() {
        return instance;
    }

    /*
        获取本地节点保存的最大ID值，使用preferences保存，没有保存时为-1
    */
    private long getLastSeqId() {
        // 根据node得到id
        String nodeId = NodeTransport.getInstance().getLocalNode().getId();
        // -1 sits below every non-negative timestamp, so a node with nothing stored asks its peer
        // for every item stamped above -1.
        return preferences.getLong(nodeId, -1);
    }

    /*
        发送数据匹配请求，TYPE=6
    */
    public void sendSyncRequest() {
        // Uses the same monitor as the snapshot in onRequest, so a request is not built while a
        // sync answer is being collected.
        synchronized (this) {
            Logger.debug(TAG, "send the sync start request " + getLastSeqId() + " from " + NodeTransport.getInstance().getLocalNode().getDisplayName());

            SyncRequest syncRequest = new SyncRequest();
            // The sequence id is a timestamp, and the receiver compares it against each item's
            // timestamp.
            syncRequest.setSeqId(getLastSeqId());
            DataMessage request = new DataMessage();
            request.syncRequest = syncRequest;
            // 6: 数据匹配请求
            request.setType(6);

            MultiQueueWriter.getInstance().submitRequest(request);
        }
    }

    @Override
    public void onRequest(DataMessage request) {

        // One message may carry both a sync request and a data item; the two branches are
        // independent and both can run.
        if (request.syncRequest != null) {
            SyncRequest syncRequest = request.syncRequest;

            Logger.debug(TAG, "receive the sync start request " + syncRequest.getSeqId());

            long receivedSeqId = syncRequest.getSeqId();

            List<ChannelInfo> infos = new ArrayList<>();
            // Only the filtering runs under the lock; the chosen items are sent after it is
            // released.
            synchronized (this) {
                List<ChannelInfo> all =
                        DataItemService.getInstance().getDataItems();
                Logger.debug(TAG, "found " + all.size() + " total dataItems");

                List<Node> nodes = ChannelHandler.getInstance().getConnectedNodes();
                // Only the first connected node is considered.
                String connectedID = nodes.isEmpty() ? "" : nodes.get(0).getId();
                String nodeID =
                        NodeTransport.getInstance().getLocalNode() == null ? "" : NodeTransport.getInstance().getLocalNode().getId();

                for (ChannelInfo info : all) {

                    // 如果数据的时间戳大于收到的ID，则把需要数据放入list中
                    if (info.timestamp > receivedSeqId) {

                        // 只有来源为本地节点或已连接节点的数据才可以被同步
                        boolean belongsHandheld = info.label.equals(nodeID);
                        boolean belongsConnected = info.label.equals(connectedID);
                        if (belongsHandheld || belongsConnected) {
                            infos.add(info);
                        } else {
                            Logger.debug(TAG, "ignore the data item " + info.item.getPath() + " with source id " + info.label);
                        }
                    }
                }
            }
            Logger.debug(TAG, "found " + infos.size() + " dataItems greater than receivedSeqId of " + receivedSeqId);

            // 按序遍历发出筛选出的DataItems
            for (ChannelInfo update : infos) {
                sendDataItem(update);
            }
        }

        /*
            另一设备接收到DataItem的处理
         */
        if (request.dataItem != null) {
            DataItemProto itemRequest = request.dataItem;

            Logger.debug("ReceiveDataTransport",
                    "receive the set data item request: " + itemRequest.getTimestamp());

            // 取传过来的id和原来的id之中较大的一个进行计算
            long maxSeqId = Math.max(getLastSeqId(), itemRequest.getTimestamp());

            // The test reads the old value, so the write happens on the 12th received item (old
            // value 11), after which the counter restarts at 0.
            if (writeCount++ > 10) {
                writeCount = 0;
                preferences.edit().putLong(NodeTransport.getInstance().getLocalNode().getId(), maxSeqId).apply();
            }
            // DataItemService gets the maximum on every item, while the preference copy can lag by
            // up to eleven items.
            DataItemService.getInstance().updateSeqId(maxSeqId);

            // 将收到的数据转换后交给DataItemService
            ChannelInfo info = DataItemCodec.fromProto(itemRequest);
            DataItemService.getInstance().restoreDataItem(info);
        }
    }


    /*
        发送DataItem，TYPE=7
    */
    public final void sendDataItem(ChannelInfo info) {
        Logger.debug("SendDataTransport", "sendDataItemRecord: uri=" + info.item.getPath());

        DataItemProto one = new DataItemProto();
        // The array is sized from the asset map and filled in its iteration order, one entry per
        // asset carrying its key, with its id as the digest.
        one.assets = new AssetProto[info.item.getAssets().size()];
        int i = 0;
        for (DataItemAsset asset : info.item.getAssets().values()) {
            AssetProto entry = new AssetProto();
            entry.setDataItemKey(asset.getKey());
            entry.setDigest(asset.getId());
            one.assets[i++] = entry;
        }
        one.setReady(info.ready)
                .setPackageName(info.owner.packageName)
                .setSignatureDigest(info.owner.signature)
                .setPath(info.item.getPath())
                .setTimestamp(info.timestamp)
                .setNodeId(info.label);
        // Without a payload the data setter is never called.
        if (info.item.getData() != null) {
            one.setData(info.item.getData());
        }

        DataMessage request = new DataMessage();
        request.dataItem = one;
        // Type 7 marks a data-item message; the peer's onRequest handles it through its dataItem
        // field.
        request.setType(7);

        MultiQueueWriter.getInstance().submitRequest(request);
    }
}
