/*
 * Forwards Play services connection events to a wrapped hll ConnectionCallbacks, logging each
 * under the HllApiManager tag, and compares by the wrapped object so that a fresh adapter can
 * stand in for an earlier one.
 */
package com.renralia.android.common.internal.wrappers;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.log.Logger;

/**
 * Play services connection callbacks that pass each call on to hll connection callbacks.
 */
public class ConnectionCallbacksAdapter implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Must not be null: every method, hashCode and equals included, dereferences it.
     */
    private HllApiClient.ConnectionCallbacks callbacks;

    public ConnectionCallbacksAdapter(HllApiClient.ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.log("HllApiManager", "ConnectionCallbacksAdapter#onConnected()");
        // The connection hint bundle is passed through as is.
        callbacks.onConnected(connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.log("HllApiManager", "ConnectionCallbacksAdapter#onConnectionSuspended()");
        callbacks.onConnectionSuspended(cause);
    }

    /**
     * Hash and equality follow the wrapped callbacks, so unregistering with a new adapter around
     * the same callbacks removes the one registered before.
     */
    @Override
    public int hashCode() {
        return callbacks.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionCallbacksAdapter && callbacks.equals(((ConnectionCallbacksAdapter) o).callbacks);
    }
}
