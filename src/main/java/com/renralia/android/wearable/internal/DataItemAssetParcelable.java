/*
 * Names one asset of a data item by its digest id and its key, and flattens it to a Parcel with a
 * version field in front. equals and hashCode use only the id, so two instances with the same id
 * but different keys are interchangeable in sets and maps. getKey and getDataItemKey return the
 * same value.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;
import com.renralia.android.wearable.DataItemAsset;

/**
 * A stored asset of a data item: its id (the content digest) and its key in the item.
 */
public class DataItemAssetParcelable implements DataItemAsset, SafeParcelable {

    public static final Parcelable.Creator<DataItemAssetParcelable> CREATOR = new Parcelable.Creator<DataItemAssetParcelable>() {
        @Override
        public DataItemAssetParcelable createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: version, id, key.
            int version = source.readInt();
            String id = source.readString();
            String dataItemKey = source.readString();
            return new DataItemAssetParcelable(version, id, dataItemKey);
        }

        @Override
        public DataItemAssetParcelable[] newArray(int size) {
            return new DataItemAssetParcelable[size];
        }
    };

    final int version;
    private final String id;
    private final String dataItemKey;

    public DataItemAssetParcelable(int version, String id, String dataItemKey) {
        this.version = version;
        this.id = id;
        this.dataItemKey = dataItemKey;
    }

    public DataItemAssetParcelable(String id, String dataItemKey) {
        // Instances made with this constructor take version 1.
        this(1, id, dataItemKey);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDataItemKey() {
        return dataItemKey;
    }

    @Override
    public String getKey() {
        return dataItemKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeString(id);
        dest.writeString(dataItemKey);
    }

    /**
     * Equal by id only: the asset files and their records know only the digest, so an AssetRef
     * built from a stored record (key null) must match the one of a data item (key set), as the
     * asset GC compares them.
     */
    @Override
    public boolean equals(Object o) {
        // Because && binds tighter than ||, the same reference is always equal; otherwise the
        // other object must be this type with an equal id. Two null ids count as equal under
        // TextUtils.equals.
        return o == this || o instanceof DataItemAssetParcelable
                && TextUtils.equals(id, ((DataItemAssetParcelable) o).id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and every instance with a null id
        // hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        // The printed hex is the id-based hash, so instances with the same id print the same
        // prefix.
        return "DataItemAssetParcelable[@" + Integer.toHexString(hashCode())
                + (id == null ? ",noid" : "," + id) + ", key=" + dataItemKey + "]";
    }
}
