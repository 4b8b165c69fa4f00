/*
 * Pairs a Status with the data item of a call and returns both unchanged through the DataResult
 * interface. The item is returned as the DataItem type, so callers see no parcel methods.
 */
package com.renralia.android.wearable.compat.gms.result;

import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.DataApi;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.internal.DataItemParcelable;

/**
 * The hll DataResult of a Play services data item call.
 */
public class DataResultImpl implements DataApi.DataResult {

    private final Status status;
    private final DataItemParcelable item;

    public DataResultImpl(Status status, DataItemParcelable item) {
        this.status = status;
        this.item = item;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DataItem getDataItem() {
        return item;
    }
}
