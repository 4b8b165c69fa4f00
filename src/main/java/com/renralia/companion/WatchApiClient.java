/*
 * Owns the one shared HllApiClient for the wearable and location APIs. The first init or getOrInit
 * call creates and connects it, and getClient returns it afterwards. The eagerly created instance
 * is the target for connection callbacks. Once the client connects, it pushes a fixed
 * ConnectionConfiguration through Wearable.CONFIG_API.
 */
package com.renralia.companion;

import android.content.Context;
import android.os.Bundle;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.location.LocationApi;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.log.Logger;
import com.renralia.watch.exception.NotInitException;

public class WatchApiClient implements HllApiClient.ConnectionCallbacks, HllApiClient.OnConnectionFailedListener {

    /**
     * Created at class load so that init can register it as both connection callback and failure
     * listener before any connection starts.
     */
    private static WatchApiClient instance = new WatchApiClient();
    private static HllApiClient client = null;

    public static void init(Context context) {
        // Later calls are no-ops, so the client is built with the Context of the first call only.
        if (client == null) {
            client = new HllApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addApi(LocationApi.API)
                    .addConnectionCallbacks(instance)
                    .addOnConnectionFailedListener(instance)
                    .build();
            client.connect();
        }
    }

    /**
     * Throws NotInitException until init or getOrInit has built the client.
     */
    public static HllApiClient getClient() {
        if (client == null)
            throw new NotInitException();
        else
            return client;
    }

    /**
     * Same construction as init but returns the client, for callers that cannot be sure init has
     * run.
     */
    public static HllApiClient getOrInit(Context context) {
        if (client == null) {
            client = new HllApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addApi(LocationApi.API)
                    .addConnectionCallbacks(instance)
                    .addOnConnectionFailedListener(instance)
                    .build();
            client.connect();
        }
        return client;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs each time the client reports a connection, and sends the configuration below on the
        // shared static client.
        Logger.debug("HllClient", "onConnected()");
        String mac = "";
        String blename="";
        int label = 1;
        int ver = 5002;
        ConnectionConfiguration configuration = new ConnectionConfiguration(mac, blename, label,ver, true);
        Wearable.CONFIG_API.putConfig(client,configuration);

    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
