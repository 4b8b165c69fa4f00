/*
 * Adapts an hll connection-failure listener to the Play services OnConnectionFailedListener
 * interface. When Play services reports a failure, the wrapper logs it, converts the
 * ConnectionResult through ApiAdapter and passes the hll form to the wrapped listener.
 */
package com.renralia.android.common.internal.wrappers;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.log.Logger;

public class ConnectionFailedListenerWrapper implements GoogleApiClient.OnConnectionFailedListener {
    private HllApiClient.OnConnectionFailedListener listener;

    /**
     * Hash and equality both defer to the wrapped listener, so wrappers around equal listeners
     * count as the same; the listener must be non-null.
     */
    @Override
    public int hashCode() {
        return listener.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionFailedListenerWrapper && listener.equals(((ConnectionFailedListenerWrapper) o).listener);
    }

    public ConnectionFailedListenerWrapper(HllApiClient.OnConnectionFailedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("HllApiManager", "OnConnectionFailedListenerWrapper#onConnectionFailed()");
        listener.onConnectionFailed(ApiAdapter.toHllConnectionResult(connectionResult));
    }
}
