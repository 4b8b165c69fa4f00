/*
 * Bridges Play services data-change events to an hll DataApi.DataListener: each DataEventBuffer is
 * converted by ApiAdapter into the hll buffer type and delivered to the wrapped listener after a
 * log line.
 */
package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.wearable.DataEventBuffer;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.wearable.DataApi;
import com.renralia.log.Logger;

public class DataListenerWrapper implements com.google.android.gms.wearable.DataApi.DataListener {
    private DataApi.DataListener listener;

    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    /**
     * Equality follows the wrapped listener, matching hashCode, so a new wrapper around the same
     * listener equals an earlier one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DataListenerWrapper && listener.equals(((DataListenerWrapper) o).listener);
    }

    public DataListenerWrapper(DataApi.DataListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Logger.log("HllApiManager", "DataListenerWrapper#onDataChanged()");
        listener.onDataChanged(ApiAdapter.toHllDataEventBuffer(dataEvents));
    }
}
