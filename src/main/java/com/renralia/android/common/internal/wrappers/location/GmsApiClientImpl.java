/*
 * Presents a Play services GoogleApiClient as an HllApiClient. The constructor translates each hll
 * API, connection callback and failure listener through ApiAdapter and builds the Play services
 * client on the given handler. Connection methods and state queries then pass straight through,
 * with connection results converted back. Calls meant for the app's own data layer never run here,
 * because setResult fails them at once.
 */
package com.renralia.android.common.internal.wrappers.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;
import com.renralia.android.common.internal.adapter.ApiAdapter;
import com.renralia.android.common.internal.call.ApiCall;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The client of the GMS group: an HllApiClient over a Play services GoogleApiClient built with the
 * Play services counterparts of the given APIs, callbacks and listeners, reporting on the handler.
 */
public class GmsApiClientImpl implements HllApiClient {

    /**
     * Given to the Play services builder; getLooper reports its looper.
     */
    private final Handler handler;
    private final GoogleApiClient googleApiClient;

    public GmsApiClientImpl(Context context, Set<Api> apis, Set<ConnectionCallbacks> callbacks,
                            Set<OnConnectionFailedListener> listeners, Handler handler) {
        this.handler = handler;

        // setHandler makes the Play services client deliver its callbacks on this handler.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context).setHandler(handler);
        for (Api api : apis) {
            // An API with no Play services counterpart is left out.
            com.google.android.gms.common.api.Api<? extends com.google.android.gms.common.api.Api.ApiOptions.NotRequiredOptions> gmsApi = ApiAdapter.toGmsApi(api);
            if (gmsApi != null) {
                builder.addApi(gmsApi);
            }
        }
        // Each hll callback and listener is converted to its Play services counterpart before it
        // is added.
        for (ConnectionCallbacks cb : callbacks) {
            builder.addConnectionCallbacks(ApiAdapter.toGmsConnectionCallbacks(cb));
        }
        for (OnConnectionFailedListener listener : listeners) {
            builder.addOnConnectionFailedListener(ApiAdapter.toGmsConnectionFailedListener(listener));
        }
        // The built client is not connected yet; connect or blockingConnect starts the connection.
        googleApiClient = builder.build();
    }

    /**
     * The Play services client the calls of the GMS group go through (ApiAdapter.unwrapClient).
     */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Calls of the app's own data layer have no connection here: they fail with status 8.
     */
    @Override
    public <A extends Api.Connection, T extends ApiCall<? extends Result, A>> T setResult(T apiCall) {
        // The call is completed before it is returned, so await returns at once and a callback set
        // later is posted straight away, both with status 8.
        apiCall.fail(new Status(ApiCall.INTERNAL_ERROR, "GMS client runs no MMS call", null));
        return apiCall;
    }

    @Override
    public ConnectionResult blockingConnect() {
        // Blocks the calling thread until Play services finishes connecting, then converts its
        // ConnectionResult.
        return ApiAdapter.toHllConnectionResult(googleApiClient.blockingConnect());
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // Same, but gives up after the timeout; the Play services result is converted either way.
        return ApiAdapter.toHllConnectionResult(googleApiClient.blockingConnect(timeout, unit));
    }

    @Override
    public void connect() {
        googleApiClient.connect();
    }

    @Override
    public void disconnect() {
        googleApiClient.disconnect();
    }

    @Override
    public void reconnect() {
        googleApiClient.reconnect();
    }

    @Override
    public Looper getLooper() {
        // ApiCall instances and listener registrations created with this client post to this
        // looper.
        return handler.getLooper();
    }

    @Override
    public boolean isConnected() {
        return googleApiClient.isConnected();
    }

    @Override
    public boolean isConnecting() {
        return googleApiClient.isConnecting();
    }

    // The adapters compare equal by what they wrap, so unregistering with a new one works.
    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        googleApiClient.registerConnectionCallbacks(ApiAdapter.toGmsConnectionCallbacks(callbacks));
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        googleApiClient.unregisterConnectionCallbacks(ApiAdapter.toGmsConnectionCallbacks(callbacks));
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        googleApiClient.registerConnectionFailedListener(ApiAdapter.toGmsConnectionFailedListener(listener));
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        googleApiClient.unregisterConnectionFailedListener(ApiAdapter.toGmsConnectionFailedListener(listener));
    }
}
