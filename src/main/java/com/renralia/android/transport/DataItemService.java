/*
 * Keeps data items in DataItemStorage, tells listening apps when one changes, and sends local
 * changes to the peer through DataSyncTransport. Local puts resolve each asset to an id through
 * AssetStore, then store and send the item. Items given to restoreDataItem wait in dataItems until
 * every missing asset, tracked in pendingAssets and requested through AssetTransport, has been
 * reported by onAssetReceived. Puts made before the local node is known are buffered and replayed
 * on the first put after it is. Each change is stamped with a sequence id from blocks of 1000
 * whose start is persisted in shared preferences.
 */
package com.renralia.android.transport;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.common.MmsHost;
import com.renralia.android.storage.DataItemStorage;
import com.renralia.android.storage.AssetStorage;
import com.renralia.android.storage.NodeDatabaseHelper;
import com.renralia.android.util.SystemAppWhitelist;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataEventBuffer;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.WearableService;
import com.renralia.android.wearable.event.DataChangedEvent;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.log.Logger;
import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.asset.DataItemBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataItemService {

    /**
     * Set by init and cleared by release, like the instance and service below.
     */
    private static DataItemStorage dataStore;
    private static DataItemService instance;
    private static WearableService wearableService;

    private SharedPreferences prefs;

    public static void init(WearableService service) {
        dataStore = new DataItemStorage(new NodeDatabaseHelper(service));
        instance = new DataItemService();
        wearableService = service;
        instance.prefs = service.getSharedPreferences("hll_wearable_data", Context.MODE_PRIVATE);
        // Makes nextBlockId plus the initial offset of 1000 equal the stored block start: a stored
        // 5000 gives 4000 + 1000 = 5000, the value updateSeqId compares against before any id is
        // handed out.
        instance.nextBlockId = instance.prefs.getLong(NEXT_BLOCK_ID_KEY, 1000) - 1000;
    }

    public static void release() {
        dataStore = null;
        instance = null;
        wearableService = null;
    }

    public static DataItemService getInstance() {
        return instance;
    }


    // Data item key -> (asset id -> time the asset was requested)
    private Map<String, Map<String, Long>> pendingAssets = new ConcurrentHashMap<String, Map<String, Long>>();
    /**
     * Items held back until their assets arrive, keyed like pendingAssets.
     */
    private Map<String, ChannelInfo> dataItems = new ConcurrentHashMap<String, ChannelInfo>();
    private List<Pair<AppKey, PutDataRequest>> bufferedRequests = new LinkedList<Pair<AppKey, PutDataRequest>>();

    /**
     * For each asset not on disk, records the request time under the item's key and sends a fetch.
     */
    public void restoreDataItem(ChannelInfo ds) {
        for (DataItemAsset dataItemAsset : ds.item.getAssets().values()) {
            AssetRef ref = new AssetRef(ds.owner, dataItemAsset);
            File fs = AssetStore.getInstance().getAssetFile(ref);
            if (fs == null) {
                if (!pendingAssets.containsKey(ds.getKey())) {
                    pendingAssets.put(ds.getKey(), new ConcurrentHashMap<String, Long>());
                }
                pendingAssets.get(ds.getKey()).put(dataItemAsset.getId(), System.currentTimeMillis());
                AssetTransport.getInstance().sendFetchAsset(ref);
            }
        }

        // Items with missing assets are held back until all of them have arrived
        if (pendingAssets.containsKey(ds.getKey())) {
            dataItems.put(ds.getKey(), ds);
        } else {
            storeDataItem(ds);
        }
        // Pushes the queued fetches to the writer right away.
        AssetTransport.getInstance().sync();
    }

    /**
     * Removes the asset from every item waiting for it and stores each item whose set is now
     * empty. For example, an item waiting for {a, b} is stored only after both a and b arrive.
     * Removal from pendingAssets is deferred until the loop ends.
     */
    protected void onAssetReceived(AssetRef ref) {
        Set<String> finishedSet = new HashSet<String>();
        for (String dsKey : pendingAssets.keySet()) {
            if (pendingAssets.get(dsKey).containsKey(ref.digest.getId())) {
                Logger.debug("DataItemService", "Receive the asset in " + pendingAssets.get(dsKey) + " of the dataItem " + dataItems.get(dsKey));
                pendingAssets.get(dsKey).remove(ref.digest.getId());
            }
            // Checked for every key, so an item whose set was already empty is also finished here.
            if (pendingAssets.get(dsKey).isEmpty()) {
                if (dataItems.containsKey(dsKey)) {
                    storeDataItem(dataItems.get(dsKey));
                    dataItems.remove(dsKey);
                }
                finishedSet.add(dsKey);
            }
        }
        for (String dsKey : finishedSet) {
            pendingAssets.remove(dsKey);
        }
    }

    private void storeDataItem(ChannelInfo dataItem) {
        dataStore.saveDataItem(dataItem);
        notifyDataItemChanged(dataItem);

    }

    public List<ChannelInfo> getDataItems() {
        return dataStore.getAllDataItems();
    }

    public List<AssetRef> getAssetKeys() {
        return AssetStorage.getInstance().queryAssets();
    }

    /**
     * Stamps the item with a new sequence id, marks it not ready, stores it, flushes pending asset
     * transfers and sends it to the peer.
     */
    private ChannelInfo createDataItem(AppKey appKey, PutDataRequest putRequest) {
        ChannelInfo dataItem = new ChannelInfo(appKey);
        dataItem.timestamp = nextSeqId();
        Logger.debug("DataItemService", "DataItemService.setDataItem: " + putRequest + ", seqId:" + dataItem.timestamp);
        dataItem.ready = false;

        Uri uri = putRequest.getUri();
        String localNodeId = NodeTransport.getInstance().getLocalNode().getId();
        // A URI authority names the node and overrides the local id as the label; it is stripped,
        // so the stored path has no authority.
        if (!TextUtils.isEmpty(uri.getAuthority())) {
            localNodeId = uri.getAuthority();
            Uri.Builder builder = uri.buildUpon();
            builder.authority(null);
            uri = builder.build();
        }
        dataItem.label = localNodeId;

        DataItemBuilder builder = new DataItemBuilder(uri.toString());
        builder.setData(putRequest.getData());
        for (String key : putRequest.getAssets().keySet()) {
            Asset value = putRequest.getAsset(key);
            String assetId = AssetStore.getInstance().resolveAssetId(appKey, value);
            // An asset whose id cannot be resolved is left out of the item without an error.
            if (assetId != null) {
                builder.putAsset(key, new DataItemAssetParcelable(1, assetId, key));
            }
        }
        dataItem.item = builder;
        storeDataItem(dataItem);
        AssetTransport.getInstance().sync();
        DataSyncTransport.getInstance().sendDataItem(dataItem);
        return dataItem;
    }

    /**
     * Buffered requests are replayed in arrival order before the new one. While buffering, the
     * caller gets an empty ChannelInfo that was never stored.
     */
    public final ChannelInfo putDataItem(AppKey appKey, PutDataRequest putRequest) {
        // Requests are buffered until the local node is known
        if (NodeTransport.getInstance().getLocalNode() != null) {
            if (!bufferedRequests.isEmpty()) {
                Logger.debug("DataItemService", "Save buffered dataitem " + bufferedRequests.size());
                for (Pair<AppKey, PutDataRequest> requestPair : bufferedRequests) {
                    createDataItem(requestPair.first, requestPair.second);
                }
                bufferedRequests.clear();
            }
            return createDataItem(appKey, putRequest);
        } else {
            bufferedRequests.add(new Pair<AppKey, PutDataRequest>(appKey, putRequest));
            return new ChannelInfo(appKey);
        }
    }

    /**
     * Returns null for a null URI or one without an authority, since the authority is needed as
     * the host.
     */
    public final ChannelInfo getDataItem(AppKey appKey, Uri uri) {
        String host;
        if (uri != null && !TextUtils.isEmpty(uri.getAuthority())) {
            host = uri.getAuthority();
            Uri.Builder builder = uri.buildUpon();
            builder.authority(null);
            uri = builder.build();
            return dataStore.getDataItem(appKey, uri.toString(), host);
        }
        return null;
    }

    /**
     * A null URI lists all of the app's items, a URI without a host matches by path, and one with
     * a host gives at most one item.
     */
    public final List<ChannelInfo> getDataItemsByUri(AppKey appKey, Uri uri) {
        List<ChannelInfo> dataItems = null;
        if (uri == null) {
            dataItems = dataStore.getDataItems(appKey);
        } else {
            String host = uri.getAuthority();
            if (TextUtils.isEmpty(host)) {
                dataItems = dataStore.getDataItems(appKey, uri.toString());
            } else {
                Uri.Builder builder = uri.buildUpon();
                builder.authority(null);
                uri = builder.build();
                dataItems = new ArrayList<ChannelInfo>();
                ChannelInfo dataItem = dataStore.getDataItem(appKey, uri.toString(), host);
                if (dataItem != null) {
                    dataItems.add(dataItem);
                }
            }
        }
        return dataItems;
    }

    /**
     * Clears data and assets, marks each item ready, stamps all of them with one shared sequence
     * id, then stores and sends each. A null lookup gives 0; an empty list still uses up a
     * sequence id.
     */
    public final int deleteDataItem(AppKey appKey, Uri uri) {
        synchronized (this) {
            List<ChannelInfo> dataItemSet = getDataItemsByUri(appKey, uri);
            if (dataItemSet == null) {
                return 0;
            }
            long seqId = nextSeqId();
            Logger.debug("DataItemService", "DataItemService.deleteDataItem: " + String.valueOf(uri) + ", seqId:" + seqId);
            for (ChannelInfo dataItem : dataItemSet) {
                dataItem.ready = true;
                dataItem.timestamp = seqId;
                dataItem.item.setData(null);
                dataItem.item.clearAssets();
                storeDataItem(dataItem);
                DataSyncTransport.getInstance().sendDataItem(dataItem);
            }
            return dataItemSet.size();
        }
    }

    /**
     * A system package with a listener registered for the path is called directly; otherwise,
     * including system packages without one, an event is queued for each compatible app.
     */
    private void notifyDataItemChanged(ChannelInfo ds) {
        DataChangedEvent event = new DataChangedEvent(ds);
        Uri uri = Uri.parse(ds.item.getPath());
        if (SystemAppWhitelist.isSystemPackage(ds.owner.packageName) && MmsHost.dataListeners.containsKey(uri.getPath())) {
            MmsHost.dataListeners.get(uri.getPath()).onDataChanged(new DataEventBuffer(event.buildDataHolder()));
        } else {
            for (AppKey appKey : WearableService.getCompatibleApps(wearableService, ds.owner)) {
                WearableService.queueEventAndNotify(wearableService, appKey, event);
            }
        }
    }

    /**
     * The key string also serves as the lock shared by nextSeqId and updateSeqId.
     */
    private static final String NEXT_BLOCK_ID_KEY = "nextBlockId";
    private long nextBlockId;
    private long seqOffset = 1000;

    // Sequence ids are reserved in blocks of 1000, so only the start of the next block is persisted
    public long nextSeqId() {
        synchronized (NEXT_BLOCK_ID_KEY) {
            // When a block is used up, the next start is persisted before any id from the new
            // block is returned. A stored 5000 yields 5001 through 6000. After a restart, ids
            // resume above the stored value, so unused ids are skipped but none repeat.
            if (seqOffset >= 1000) {
                nextBlockId = prefs.getLong(NEXT_BLOCK_ID_KEY, 1000);
                seqOffset = 0;
                prefs.edit().putLong(NEXT_BLOCK_ID_KEY, nextBlockId + 1000).commit();
            }
            seqOffset++;
            return nextBlockId + seqOffset;
        }
    }

    /**
     * Only moves the counter forward. For example, 12345 gives block 12000 and offset 345,
     * persists 13000, and the next nextSeqId returns 12346. A value not above the current id is
     * ignored.
     */
    public void updateSeqId(long seqId) {
        synchronized (NEXT_BLOCK_ID_KEY) {

            long oldSeqId = nextBlockId + seqOffset;
            if (seqId <= oldSeqId) {
                Logger.debug("DataItemService", "Receive the seqId " + seqId + " is lower than " + oldSeqId);
                return;
            }
            nextBlockId = seqId / 1000 * 1000;
            seqOffset = seqId - nextBlockId;
            prefs.edit().putLong(NEXT_BLOCK_ID_KEY, nextBlockId + 1000).commit();
        }
    }
}
