/*
 * Base of the data items the API returns. Subclasses give the uri, the raw bytes and the asset
 * map, and this class turns them into a DataMap and into detached DataItemParcelable copies.
 * getDataMap parses the bytes with DataMap.fromByteArray and walks each asset key through putAsset
 * to put an Asset reference back at its nested place. The parsed map is cached in the item, so it
 * reflects the data as it was at the first call only.
 */
package com.renralia.android.wearable;

import android.net.Uri;
import android.os.Bundle;

import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;

import java.util.ArrayList;
import java.util.Map;

/**
 * A data item: a URI ("wear://nodeId/path"), a payload and the assets stored for it. Items written
 * with {@link PutDataBuilder} carry a serialised {@link DataMap}, which {@link #getDataMap()}
 * rebuilds.
 */
public abstract class DataItem {

    /**
     * The map that {@link #getDataMap()} parsed, kept so that edits to it stay with the item.
     */
    private DataMap dataMap;

    public abstract Uri getUri();

    public abstract byte[] getData();

    /**
     * Assets by their key in the item.
     */
    public abstract Map<String, DataItemAsset> getAssets();

    /**
     * Items are held in memory and never released, so their data stays valid.
     */
    public boolean isDataValid() {
        return true;
    }

    /**
     * Parses the payload as a {@link DataMap} (empty when there is none) and puts back each asset
     * that {@link PutDataBuilder} took out of it, as {@link Asset#createFromRef} of its digest.
     * An asset key "a_@_b" is key "b" in the DataMap under "a"; "a_@_2_#_b" is key "b" in the
     * third DataMap of the list under "a". The map is parsed once and the same map is returned
     * after, so a caller's edits stay with the item.
     */
    public DataMap getDataMap() {
        if (dataMap != null) {
            return dataMap;
        }
        // A malformed payload makes fromByteArray throw IllegalArgumentException; dataMap then
        // stays null, so the next call parses again.
        dataMap = DataMap.fromByteArray(getData());
        Map<String, DataItemAsset> assets = getAssets();
        if (assets != null) {
            for (Map.Entry<String, DataItemAsset> entry : assets.entrySet()) {
                // The asset goes in by digest only; its bytes are not loaded here.
                putAsset(dataMap, entry.getKey(), Asset.createFromRef(entry.getValue().getId()));
            }
        }
        return dataMap;
    }

    private static void putAsset(DataMap root, String assetKey, Asset asset) {
        // The -1 limit keeps trailing empty parts, so "a_@_" yields key "" inside the map under
        // "a" rather than dropping it.
        String[] parts = assetKey.split("_@_", -1);
        DataMap current = root;
        String key = parts[0];
        // Example: "a_@_2_#_b" splits into "a" and "2_#_b"; "_#_" is found at 1, so the list under
        // "a" is read, index "2" is taken from before it, and key becomes "b" from position 4.
        for (int i = 1; i < parts.length; i++) {
            int indexEnd = parts[i].indexOf("_#_");
            if (indexEnd >= 0) {
                ArrayList<DataMap> list = current.getDataMapArrayList(key);
                // A part before "_#_" that is not a decimal number makes parseInt throw
                // NumberFormatException, which leaves getDataMap.
                int index = Integer.parseInt(parts[i].substring(0, indexEnd));
                // A missing list or an index past its end drops this asset rather than growing the
                // list.
                if (list == null || index >= list.size()) {
                    return;
                }
                current = list.get(index);
                key = parts[i].substring(indexEnd + 3);
            } else {
                // Missing intermediate maps are created and stored, so an asset key can build its
                // own nesting.
                DataMap child = current.getDataMap(key);
                if (child == null) {
                    child = new DataMap();
                    current.putDataMap(key, child);
                }
                current = child;
                key = parts[i];
            }
        }
        // The last key reached gets the asset, replacing any value already there.
        current.putAsset(key, asset);
    }

    /**
     * A copy of the item detached from any buffer, or null for null.
     */
    public static DataItem fromDataItem(DataItem item) {
        if (item == null) {
            return null;
        }
        // Each asset is rebuilt as a DataItemAssetParcelable with the same id and item key, in a
        // Bundle keyed like the asset map.
        Bundle assets = new Bundle();
        Map<String, DataItemAsset> itemAssets = item.getAssets();
        if (itemAssets != null) {
            for (Map.Entry<String, DataItemAsset> entry : itemAssets.entrySet()) {
                assets.putParcelable(entry.getKey(), new DataItemAssetParcelable(
                        entry.getValue().getId(), entry.getValue().getDataItemKey()));
            }
        }
        return new DataItemParcelable(item.getUri(), assets, item.getData());
    }

    /**
     * Same as {@link #fromDataItem(DataItem)}.
     */
    public static DataItem from(DataItem item) {
        return fromDataItem(item);
    }

    /**
     * Same as {@link #fromDataItem(DataItem)}.
     */
    public static DataItem fromDataEntry(DataEntry entry) {
        return fromDataItem(entry);
    }

    /**
     * Same as {@link #fromDataItem(DataItem)}.
     */
    public static DataItem fromEntry(DataEntry entry) {
        return fromDataItem(entry);
    }
}
