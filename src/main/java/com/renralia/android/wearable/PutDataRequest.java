/*
 * Holds a write request for a data item and flattens it to a Parcel and back. The request has a
 * wear-scheme URI, an optional byte payload and a map from key to asset. create builds the URI
 * from a path with no authority, while createFromUri takes any URI as given. setData and putAsset
 * return this so calls can be chained. writeToParcel and CREATOR must keep the same field order:
 * URI, byte array, asset count, then key and asset pairs.
 */
package com.renralia.android.wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to create or replace a data item: its "wear:" URI (path, and optionally the node id
 * as authority), its payload and its assets by key.
 */
public class PutDataRequest implements Parcelable {

    private static final String WEAR_URI_SCHEME = "wear";

    public static final Parcelable.Creator<PutDataRequest> CREATOR = new Parcelable.Creator<PutDataRequest>() {
        @Override
        public PutDataRequest createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: uri, data, asset count, then key and asset
            // pairs.
            PutDataRequest request = new PutDataRequest(Uri.CREATOR.createFromParcel(source));
            // createByteArray gives null when writeToParcel wrote a null payload, so a request
            // with no data comes back with data still null.
            request.data = source.createByteArray();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String key = source.readString();
                // A repeated key here would overwrite the earlier asset; the writer never repeats
                // one because it iterates a map.
                request.assets.put(key, Asset.CREATOR.createFromParcel(source));
            }
            return request;
        }

        @Override
        public PutDataRequest[] newArray(int size) {
            return new PutDataRequest[size];
        }
    };

    private final Uri uri;
    private byte[] data;
    private final Map<String, Asset> assets = new HashMap<String, Asset>();

    private PutDataRequest(Uri uri) {
        this.uri = uri;
    }

    /**
     * A request for the item at the given path ("/a/b") of the local node.
     */
    public static PutDataRequest create(String path) {
        // For the path "/a/b" this gives wear:/a/b with no authority, so no node id is set.
        return new PutDataRequest(new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build());
    }

    public static PutDataRequest createFromUri(Uri uri) {
        return new PutDataRequest(uri);
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    public PutDataRequest putAsset(String key, Asset asset) {
        // Putting the same key again replaces the earlier asset.
        assets.put(key, asset);
        return this;
    }

    public Asset getAsset(String key) {
        return assets.get(key);
    }

    /**
     * The assets by key, read-only.
     */
    public Map<String, Asset> getAssets() {
        // The view still shows later putAsset calls, but callers cannot change the map through it.
        return Collections.unmodifiableMap(assets);
    }

    @Override
    public int describeContents() {
        // The flags of all assets are OR-ed, so any flag one asset reports is reported for the
        // whole request; with no assets the result is 0.
        int contents = 0;
        for (Asset asset : assets.values()) {
            contents |= asset.describeContents();
        }
        return contents;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        uri.writeToParcel(dest, flags);
        // Written even when null; the reader turns it back into null.
        dest.writeByteArray(data);
        // The count comes first so the reader knows how many key and asset pairs follow.
        dest.writeInt(assets.size());
        for (Map.Entry<String, Asset> entry : assets.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    @Override
    public String toString() {
        // Shows only the payload size and the asset keys, never the bytes.
        return "PutDataRequest[uri=" + uri + ", dataSz=" + (data == null ? "null" : data.length)
                + ", numAssets=" + assets.size() + ", assets=" + assets.keySet() + "]";
    }
}
