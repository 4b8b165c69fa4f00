package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.wearable.DataItemAsset;

/**
 * The Play services DataItemAsset of an hll one: its id and its key in the item (held in
 * displayName). Instances are immutable; freeze() hands back this same object instead of a copy.
 */
public class NodeInfo implements DataItemAsset {
    private String id;
    private String displayName;

    @Override
    public DataItemAsset freeze() {
        return asNode();
    }

    @Override
    public boolean isDataValid() {
        return true;
    }

    public NodeInfo(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public DataItemAsset asNode() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDataItemKey() {
        return displayName;
    }
}
