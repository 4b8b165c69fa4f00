package com.renralia.android.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renralia.android.wearable.AppKey;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service {

    private static HashMap<AppKey, WeakReference<LocationServiceImpl>> locationRefs = new HashMap<AppKey, WeakReference<LocationServiceImpl>>();

    @Override
    public IBinder onBind(Intent intent) {
        return new LocationServiceBinder(this).asBinder();
    }

    public static Map<AppKey, WeakReference<LocationServiceImpl>> getLocationRefs() {
        synchronized (locationRefs) {
            return locationRefs;
        }
    }
}
