/*
 * Answers a broker request by resolving the package to an AppKey and handing back an AppListener
 * through the MmsCallback. An empty or unknown package gets code 8 with nulls; otherwise the
 * callback gets code 0 with the listener. Listeners are kept per AppKey in the service's map
 * behind weak references.
 */
package com.renralia.android.wearable;

import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.renralia.android.common.MmsServiceBroker;
import com.renralia.android.common.internal.MmsCallback;
import com.renralia.log.Logger;

import java.lang.ref.WeakReference;

/**
 * 为请求的包名取得或创建对应的 AppListener，并通过 MmsCallback 返回。
 */
public class WearableServiceBroker extends MmsServiceBroker {

    private final WearableService service;

    public WearableServiceBroker(WearableService wearableService) {
        service = wearableService;
    }

    @Override
    public void brokerWearableService(MmsCallback callback, int i, String packageName) throws RemoteException {
        AppKey appID;
        AppListener appListener;
        if (TextUtils.isEmpty(packageName)) {
            callback.onCallback(8, null, null);
            return;
        }
        try {
            appID = AppKeyGen.getAppKey(service, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onCallback(8, null, null);
            return;
        }

        WeakReference<AppListener> wl;
        try {
            wl = WearableService.getListeners(service).get(appID);
        } catch (RuntimeException e) {
            Logger.debug("WearableServiceBroker", "No client found : " + e.getMessage() + " " + e);
            return;
        }
        // A cleared weak reference counts as absent, so a collected listener is replaced by a new
        // one for the same AppKey.
        appListener = wl != null ? wl.get() : null;
        if (appListener == null) {
            appListener = new AppListener(service, appID);
        }

        // A fresh WeakReference is stored even when the listener was reused.
        WearableService.getListeners(service).put(appID, new WeakReference<AppListener>(appListener));
        callback.onCallback(0, appListener, null);
    }

}
