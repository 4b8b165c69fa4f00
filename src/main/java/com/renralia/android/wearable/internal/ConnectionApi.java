/*
 * Sends one request to the wearable service, to disconnect from the peer, wrapped in an ApiCall on
 * the client. The result is only a Status. When the call cannot run, the failure status is
 * returned as the result.
 */
package com.renralia.android.wearable.internal;

import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.PendingResult;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.wearable.Wearable;

/**
 * Controls the link to the peer node.
 */
public class ConnectionApi {

    /**
     * Asks the service to disconnect from the peer.
     */
    public PendingResult<Status> disconnect(HllApiClient client) {
        return client.setResult(new ApiCall<Status, WearableClient>(Wearable.CLIENT_KEY, client) {
            @Override
            protected void run(WearableClient connection) throws RemoteException {
                connection.disconnectPeer(new WearableClient.Callbacks(this));
            }

            @Override
            protected Status createFailedResult(Status status) {
                return status;
            }
        });
    }
}
