/*
 * Carries a data item across processes (URI, payload and keyed asset references) and exposes it
 * through DataEntry. The assets are held in a Bundle of DataItemAssetParcelable values.
 * writeToParcel flattens them one by one, and CREATOR rebuilds a new Bundle, reading fields in the
 * same order: version, URI, asset count, key and asset pairs, then data. getAssets copies the
 * Bundle into a new map on every call.
 */
package com.renralia.android.wearable.internal;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;
import com.renralia.android.wearable.DataEntry;
import com.renralia.android.wearable.DataItemAsset;

import java.util.HashMap;
import java.util.Map;

/**
 * The data item implementation carried across the binder: URI, payload and the assets as
 * {@link DataItemAssetParcelable}s in a Bundle keyed by their key in the item.
 */
public class DataItemParcelable extends DataEntry implements SafeParcelable {

    public static final Parcelable.Creator<DataItemParcelable> CREATOR = new Parcelable.Creator<DataItemParcelable>() {
        @Override
        public DataItemParcelable createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: version, uri, asset count, key and asset
            // pairs, data.
            int version = source.readInt();
            Uri uri = Uri.CREATOR.createFromParcel(source);
            // A new Bundle is filled here, so the item never shares a Bundle with the parcel.
            Bundle assets = new Bundle();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                String key = source.readString();
                assets.putParcelable(key, DataItemAssetParcelable.CREATOR.createFromParcel(source));
            }
            // A null payload was written as a null array and reads back as null.
            byte[] data = source.createByteArray();
            return new DataItemParcelable(version, uri, assets, data);
        }

        @Override
        public DataItemParcelable[] newArray(int size) {
            return new DataItemParcelable[size];
        }
    };

    final int version;
    private final Uri uri;
    private final Bundle assets;
    private final byte[] data;

    public DataItemParcelable(int version, Uri uri, Bundle assets, byte[] data) {
        this.version = version;
        this.uri = uri;
        this.assets = assets;
        this.data = data;
    }

    public DataItemParcelable(Uri uri, Bundle assets, byte[] data) {
        // Items built with this constructor take version 1.
        this(1, uri, assets, data);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /**
     * A new map on each call, built from the asset Bundle.
     */
    @Override
    public Map<String, DataItemAsset> getAssets() {
        Map<String, DataItemAsset> map = new HashMap<String, DataItemAsset>();
        for (String key : assets.keySet()) {
            // Every Bundle value must be a DataItemAssetParcelable, or this cast throws
            // ClassCastException; the constructor does not check the Bundle.
            map.put(key, (DataItemAssetParcelable) assets.getParcelable(key));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        uri.writeToParcel(dest, flags);
        // The assets are written one by one rather than as a Bundle, so reading them needs no
        // class loader.
        dest.writeInt(assets.size());
        // The count written above matches the number of pairs because both come from the same
        // Bundle.
        for (String key : assets.keySet()) {
            dest.writeString(key);
            ((DataItemAssetParcelable) assets.getParcelable(key)).writeToParcel(dest, flags);
        }
        dest.writeByteArray(data);
    }

    @Override
    public String toString() {
        return "DataItemParcelable[@" + Integer.toHexString(hashCode()) + ",dataSz="
                + (data == null ? "null" : data.length) + ", numAssets=" + assets.size()
                + ", uri=" + uri + "]";
    }
}
