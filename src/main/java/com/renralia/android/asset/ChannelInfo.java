/*
 * Holds an owner, label, readiness flag and timestamp; getKey joins the owner's package name and
 * the item path with no separator, so item must be set first.
 */
package com.renralia.android.asset;

import com.renralia.android.wearable.AppKey;

public class ChannelInfo {
    public DataItemBuilder item;
    public String label;
    public final AppKey owner;
    public boolean ready;
    public long timestamp;

    public ChannelInfo(AppKey owner) {
        this.owner = owner;
    }

    public String getKey() {
        return owner.packageName + item.getPath();
    }
}
