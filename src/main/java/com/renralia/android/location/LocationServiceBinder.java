/*
 * Hands a calling app its LocationServiceImpl after checking who is calling. The caller's claimed
 * package must be non-empty, must belong to the calling UID and must resolve to an AppKey. Any
 * failure replies with code 8 and no service. On success, an instance still alive in
 * LocationService's map is reused; otherwise a new one is created.
 */
package com.renralia.android.location;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renralia.android.common.MmsServiceBroker;
import com.renralia.android.common.internal.MmsCallback;
import com.renralia.android.wearable.AppKey;
import com.renralia.android.wearable.AppKeyGen;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class LocationServiceBinder extends MmsServiceBroker {

    private LocationService service;

    public LocationServiceBinder(LocationService service) {
        this.service = service;
    }

    @Override
    public void brokerLocationService(MmsCallback callback, int version, String callerPackage) throws RemoteException {
        // An empty or null package name is rejected before any package lookup.
        if (TextUtils.isEmpty(callerPackage)) {
            callback.onCallback(8, null, null);
            return;
        }

        String[] uidPackages = service.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        // The claimed package must be one of those the system lists for the binder caller's UID,
        // so a caller cannot name another app's package.
        if (uidPackages == null || !Arrays.asList(uidPackages).contains(callerPackage)) {
            callback.onCallback(8, null, null);
            return;
        }

        AppKey appKey;
        try {
            appKey = AppKeyGen.getAppKey(service, callerPackage);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onCallback(8, null, null);
            return;
        }

        WeakReference<LocationServiceImpl> locationRef = LocationService.getLocationRefs().get(appKey);
        LocationServiceImpl locationService = null;
        if (locationRef != null) {
            locationService = locationRef.get();
        }

        if (locationService == null) {
            locationService = new LocationServiceImpl(service, callerPackage);
        }

        // The map entry is replaced with a new weak reference even when the instance was reused,
        // and the instance is returned with code 0.
        LocationService.getLocationRefs().put(appKey, new WeakReference<LocationServiceImpl>(locationService));
        callback.onCallback(0, locationService, null);
    }

}
