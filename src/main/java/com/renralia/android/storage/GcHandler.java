/*
 * Runs a periodic asset garbage collection on an Android Handler. schedule posts the first pass
 * one minute later, and each pass reposts itself an hour after finishing. A pass keeps the assets
 * referenced by data items whose ready flag is false. It asks the asset store to collect every
 * other asset key reported by the data item service, then calls sync on the asset transport.
 */
package com.renralia.android.storage;

import android.os.Handler;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.transport.AssetStore;
import com.renralia.android.transport.AssetTransport;
import com.renralia.android.transport.DataItemService;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GcHandler extends Handler {
    private static long intervalMillis = 60 * 60 * 1000; // 1 hour
    private static GcHandler instance = new GcHandler();

    private static Runnable gcTask = new Runnable() {
        @Override
        public void run() {
            collectGarbage();
            // The repost reads the static instance, so after reset, later passes run on the new
            // handler.
            instance.postDelayed(this, intervalMillis);
        }
    };

    public static void schedule() {
        instance.postDelayed(gcTask, 60 * 1000); // start after 1 min
    }

    public static void reset() {
        instance = new GcHandler();
    }

    private static void collectGarbage() {
        List<AssetRef> retainAssetRefs = getRetainedAssets();
        List<AssetRef> existAssetRefs = DataItemService.getInstance().getAssetKeys();

        Set<AssetRef> removeAssetRefs = new HashSet<>();
        removeAssetRefs.addAll(existAssetRefs);
        // The removal set is existing minus retained, compared by AssetRef equality. With existing
        // {a, b, c} and retained [b], a and c are collected.
        removeAssetRefs.removeAll(retainAssetRefs);

        Logger.debug("GcHandler", "exist asset refs: " + existAssetRefs
                + ", retain asset refs: " + retainAssetRefs
                + ", remove asset refs: " + removeAssetRefs);

        AssetStore.getInstance().gc(removeAssetRefs);
        AssetTransport.getInstance().sync();
    }

    private static List<AssetRef> getRetainedAssets() {
        List<AssetRef> retains = new ArrayList<>();
        List<ChannelInfo> dataItemRecords = DataItemService.getInstance().getDataItems();
        for (ChannelInfo record : dataItemRecords) {
            // Assets of ready records are not retained, so they become eligible for collection.
            if (!record.ready) {
                Map<String, DataItemAsset> assets = record.item.getAssets();
                for (String assetName : assets.keySet()) {
                    retains.add(new AssetRef(record.owner, assets.get(assetName)));
                }
            }
        }
        return retains;
    }
}
