/*
 * Carries one node's id, display name and nearby flag across the binder, with writeToParcel and
 * CREATOR writing and reading the fields one by one in the same fixed order. Holders are compared
 * by id alone.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;
import com.renralia.android.wearable.Node;

/**
 * The node implementation carried across the binder. Nodes are equal when their ids are.
 */
public class NodeHolder implements Node, SafeParcelable {

    public static final Parcelable.Creator<NodeHolder> CREATOR = new Parcelable.Creator<NodeHolder>() {
        @Override
        public NodeHolder createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: id, name, nearby as an int.
            String id = source.readString();
            String displayName = source.readString();
            // nearby travels as an int written as 1 or 0; any non-zero value reads back as true.
            boolean nearby = source.readInt() != 0;
            return new NodeHolder(id, displayName, nearby);
        }

        @Override
        public NodeHolder[] newArray(int size) {
            return new NodeHolder[size];
        }
    };

    private final String id;
    private final String displayName;
    private final boolean nearby;

    /**
     * A node with no id and no name.
     */
    public NodeHolder() {
        // Such holders all equal one another, since equals treats two null ids as the same.
        this(null, null, false);
    }

    public NodeHolder(String id, String displayName, boolean nearby) {
        this.id = id;
        this.displayName = displayName;
        this.nearby = nearby;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isNearby() {
        return nearby;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeInt(nearby ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts. Holders with id "n1" but different names or nearby flags are equal,
        // and TextUtils.equals also makes two null ids equal.
        return o == this || o instanceof NodeHolder && TextUtils.equals(id, ((NodeHolder) o).id);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: equal ids give equal hashes, and every null-id holder
        // hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "NodeHolder{id=" + id + ", displayName=" + displayName + ", nearby=" + nearby + "}";
    }
}
