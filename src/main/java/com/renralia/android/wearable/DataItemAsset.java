package com.renralia.android.wearable;

/**
 * An asset stored by the service for a data item: its digest and the key it has in the item.
 */
public interface DataItemAsset {

    /**
     * The asset's id, which is the digest of its content.
     */
    String getId();

    /**
     * The key of the asset in its data item.
     */
    String getDataItemKey();

    /**
     * Same as {@link #getDataItemKey()}.
     */
    String getKey();
}
