/*
 * Pairs a call's Status with the number of data items it deleted and exposes both through
 * DeleteResult. Both values are returned exactly as they were given to the constructor.
 */
package com.renralia.android.wearable.compat.gms.result;

import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.DataApi;

/**
 * The hll DeleteResult of a Play services delete call.
 */
public class DeleteResultImpl implements DataApi.DeleteResult {

    private final Status status;
    private final int numDeleted;

    public DeleteResultImpl(Status status, int numDeleted) {
        this.status = status;
        this.numDeleted = numDeleted;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getNumDeleted() {
        return numDeleted;
    }
}
