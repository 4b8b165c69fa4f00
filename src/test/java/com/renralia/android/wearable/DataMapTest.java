/*
 * Checks that DataMap contents survive the trip a stored data item takes: store rebuilds the
 * stored item, throughParcel sends it through a real Parcel, and DataItem.getDataMap must then
 * restore values, nested maps, lists of maps and asset digests. A second test round-trips a map
 * through toBytes and fromByteArray with value types the first one skips, including a null value
 * and keys merged from a Bundle.
 */
package com.renralia.android.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.renralia.android.wearable.internal.DataItemAssetParcelable;
import com.renralia.android.wearable.internal.DataItemParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

/**
 * A DataMap goes through PutDataMapRequest into a stored data item and comes back from
 * DataItem.getDataMap() with its values and its assets (by digest) in place.
 */
@RunWith(RobolectricTestRunner.class)
public class DataMapTest {

    /**
     * Builds the item the way DataItemService stores it and DataItemCodec.toParcelable hands it
     * out: authority stripped then set to the node label, one DataItemAssetParcelable per asset.
     */
    private static DataItemParcelable store(PutDataRequest request, String nodeId) {
        // Clearing the authority first yields "/recorder/list" whatever node the request named;
        // the node label is added back below.
        String storedPath = request.getUri().buildUpon().authority(null).build().toString();
        Bundle assets = new Bundle();
        for (Map.Entry<String, Asset> entry : request.getAssets().entrySet()) {
            Asset asset = entry.getValue();
            // The service writes inline bytes to a file named by their digest.
            String id = asset.getDigest() != null ? asset.getDigest() : "digest-of-bytes";
            // The bundle key is the flattened asset key, so nested assets keep their place:
            // "contact_@_bitmap" for a map and "pages_@_1_#_icon" for the list entry at index 1.
            assets.putParcelable(entry.getKey(), new DataItemAssetParcelable(1, id, entry.getKey()));
        }
        Uri uri = Uri.parse(storedPath).buildUpon().authority(nodeId).build();
        return new DataItemParcelable(1, uri, assets, request.getData());
    }

    private static DataItemParcelable throughParcel(DataItemParcelable item) {
        Parcel parcel = Parcel.obtain();
        try {
            item.writeToParcel(parcel, 0);
            // Reading must start at the front; without the rewind, createFromParcel would begin at
            // the end of what was written.
            parcel.setDataPosition(0);
            return DataItemParcelable.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, so the pooled parcel is returned even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void valuesAndAssetsSurviveStorage() {
        PutDataMapRequest putRequest = PutDataMapRequest.create("/recorder/list");
        DataMap root = putRequest.getDataMap();
        root.putString("title", "memo");
        root.putInt("duration", 42);
        root.putLong("create_time", 1500L);
        root.putBoolean("done", true);
        root.put("choices", new String[] {"yes", "no"});
        root.putAsset("file", Asset.createFromBytes(new byte[] {1, 2, 3}));
        DataMap contact = new DataMap();
        contact.putString("name", "Ann");
        contact.putAsset("bitmap", Asset.createFromRef("digestContact"));
        root.putDataMap("contact", contact);
        ArrayList<DataMap> pages = new ArrayList<DataMap>();
        DataMap first = new DataMap();
        first.putString("label", "first");
        DataMap second = new DataMap();
        second.putString("label", "second");
        second.putAsset("icon", Asset.createFromRef("digestIcon"));
        pages.add(first);
        pages.add(second);
        root.put("pages", pages);

        PutDataRequest request = putRequest.asPutDataRequest();
        // Three assets in total: the top-level file, the contact's bitmap and the second page's
        // icon; the first page has none.
        assertEquals(3, request.getAssets().size());
        assertEquals("digestContact", request.getAsset("contact_@_bitmap").getDigest());
        assertEquals("digestIcon", request.getAsset("pages_@_1_#_icon").getDigest());

        DataItem item = DataItem.fromDataItem(throughParcel(store(request, "node1")));
        // The node label is now the uri's authority, in front of the original path.
        assertEquals("wear://node1/recorder/list", item.getUri().toString());

        DataMap back = item.getDataMap();
        assertEquals("memo", back.getString("title"));
        assertEquals(42, back.getInt("duration"));
        assertEquals(1500L, back.getLong("create_time"));
        assertTrue(back.getBoolean("done"));
        assertArrayEquals(new String[] {"yes", "no"}, (String[]) back.get("choices"));
        // The inline asset comes back as a digest reference, not as its bytes.
        assertEquals("digest-of-bytes", back.getAsset("file").getDigest());
        assertEquals("Ann", back.getDataMap("contact").getString("name"));
        assertEquals("digestContact", back.getDataMap("contact").getAsset("bitmap").getDigest());
        ArrayList<DataMap> backPages = back.getDataMapArrayList("pages");
        assertEquals(2, backPages.size());
        assertEquals("first", backPages.get(0).getString("label"));
        // Only the list entry that had an asset gets one back.
        assertNull(backPages.get(0).getAsset("icon"));
        assertEquals("second", backPages.get(1).getString("label"));
        assertEquals("digestIcon", backPages.get(1).getAsset("icon").getDigest());
    }

    @Test
    public void bytesKeepEveryValueType() {
        DataMap map = new DataMap();
        map.put("vibrate", new long[] {0L, 250L});
        map.put("ratio", 0.5f);
        // A null value still occupies a key, which is why the size below is 6: vibrate, ratio,
        // tag, lines and the two Bundle keys.
        map.put("tag", null);
        ArrayList<String> lines = new ArrayList<String>();
        lines.add("a");
        lines.add("b");
        map.put("lines", lines);
        Bundle bundle = new Bundle();
        bundle.putString("playcontrl.title", "song");
        bundle.putInt("playcontrl.user_rating", -1);
        // Bundle keys keep their dots through fromBundle and putAll.
        map.putAll(DataMap.fromBundle(bundle));

        DataMap back = DataMap.fromByteArray(map.toBytes());
        assertEquals(6, back.size());
        assertArrayEquals(new long[] {0L, 250L}, (long[]) back.get("vibrate"));
        assertEquals(0.5f, (Float) back.get("ratio"), 0f);
        assertTrue(back.containsKey("tag"));
        assertNull(back.get("tag"));
        assertEquals(lines, back.get("lines"));
        assertEquals("song", back.getString("playcontrl.title"));
        // The explicit default shows the value really was stored: -1 comes back, while the missing
        // "rating" key yields the default.
        assertEquals(-1, back.getInt("playcontrl.user_rating", Integer.MIN_VALUE));
        assertEquals(Integer.MIN_VALUE, back.getInt("rating", Integer.MIN_VALUE));
    }
}
