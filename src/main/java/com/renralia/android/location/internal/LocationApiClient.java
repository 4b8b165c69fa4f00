/*
 * Connection for the Location API: the BrokeredConnection base is given LocationService.class,
 * this class asks the broker for the location service under the client version and package name,
 * and it stores the interface it is handed as a binder.
 */
package com.renralia.android.location.internal;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.internal.BrokeredConnection;
import com.renralia.android.common.internal.MmsCallback;
import com.renralia.android.common.internal.MmsServiceBroker2;
import com.renralia.android.location.LocationService;

/**
 * The Location API's connection: binds LocationService and gets this package's
 * LocationServiceInterface from its broker.
 */
public class LocationApiClient extends BrokeredConnection {

    // The brokered service. The Location API makes no call through it yet.
    private volatile LocationServiceInterface service;

    public LocationApiClient(Context context, Looper looper, HllApiClient.ConnectionCallbacks callbacks,
                             HllApiClient.OnConnectionFailedListener listener) {
        super(context, LocationService.class, callbacks, listener);
    }

    @Override
    protected void broker(MmsServiceBroker2 broker, MmsCallback callback, String packageName)
            throws RemoteException {
        // Passes the callback, CLIENT_VERSION and the package name to the broker in that order.
        broker.brokerLocationService(callback, CLIENT_VERSION, packageName);
    }

    @Override
    protected void setService(IBinder binder) {
        // Stub.asInterface turns a null binder into null and a same-process binder into the Stub
        // itself; other binders get a Proxy.
        service = LocationServiceInterface.Stub.asInterface(binder);
    }
}
