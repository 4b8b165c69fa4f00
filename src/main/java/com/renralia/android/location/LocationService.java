/*
 * Bound Android service whose static map tracks one LocationServiceImpl per calling app, keyed by
 * AppKey and shared by every instance of this service.
 */
package com.renralia.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renralia.android.wearable.AppKey;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationService extends Service {

    /**
     * Weak values let an app's LocationServiceImpl be collected once nothing else holds it.
     */
    private static ConcurrentHashMap<AppKey, WeakReference<LocationServiceImpl>> locationRefs = new ConcurrentHashMap<AppKey, WeakReference<LocationServiceImpl>>();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh broker wrapping this service.
        return new LocationServiceBinder(this).asBinder();
    }

    public static Map<AppKey, WeakReference<LocationServiceImpl>> getLocationRefs() {
        synchronized (locationRefs) {
            return locationRefs;
        }
    }
}
