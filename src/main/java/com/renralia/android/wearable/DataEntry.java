package com.renralia.android.wearable;

/**
 * A data item as an element of a {@link DataItemBuffer}.
 * {@link com.renralia.android.wearable.internal.DataItemParcelable} is the implementation.
 */
public abstract class DataEntry extends DataItem {
}
