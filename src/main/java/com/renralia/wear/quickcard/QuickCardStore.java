/*
 * Maps QuickCardInfo to and from data items. save writes the five fields into a DataMap at a URI
 * built from the card's id. load reads them back, and it recognises a card item only by the path
 * prefix.
 */
package com.renralia.wear.quickcard;

import android.net.Uri;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataRequest;
import com.renralia.android.wearable.Wearable;

/**
 * The quick cards as data items of the watch's node: one item "/quick_card/&lt;id&gt;" a card, its
 * fields in a DataMap.
 */
public class QuickCardStore {
    private static final String PATH_PREFIX = "/quick_card/";

    /**
     * The card that the item holds, or null when the item is not a quick card.
     */
    public static QuickCardInfo load(HllApiClient client, DataItem item) {
        String path = item.getUri().getPath();
        // Items with no data are skipped along with paths of other kinds, so getDataMap is read
        // only for a card item that has bytes.
        if (path == null || !path.startsWith(PATH_PREFIX) || item.getData() == null) {
            return null;
        }
        DataMap map = item.getDataMap();
        String id = map.getString("id");
        // Missing keys fall back: the id to the path's tail, so "/quick_card/weather" gives
        // "weather", and the state and order to 0.
        return new QuickCardInfo(id == null ? path.substring(PATH_PREFIX.length()) : id,
                map.getString("type"), map.getString("title"), map.getInt("state", 0), map.getInt("order", 0));
    }

    /**
     * Puts the card as the item of the node that the authority names.
     */
    public static void save(HllApiClient client, QuickCardInfo card, String authority) {
        DataMap map = new DataMap();
        map.putString("id", card.id);
        map.putString("type", card.type);
        map.putString("title", card.title);
        map.putInt("state", card.state);
        map.putInt("order", card.order);
        // The authority selects the node, and the path repeats the id, which load can fall back on
        // when the map has none.
        Uri uri = new Uri.Builder().scheme("wear").authority(authority).path(PATH_PREFIX + card.id).build();
        Wearable.DataApi.putDataItem(client, PutDataRequest.createFromUri(uri).setData(map.toByteArray()));
    }
}
