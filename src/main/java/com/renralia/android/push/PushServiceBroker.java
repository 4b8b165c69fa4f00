/*
 * Hands a calling app its PushServiceStub after checking that the given package name belongs to
 * the calling UID and resolves to an AppKey; any failed check answers with status 8 and no stub.
 */
package com.renralia.android.push;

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

public class PushServiceBroker extends MmsServiceBroker {
    private PushService pushService;

    public PushServiceBroker(PushService pushService) {
        this.pushService = pushService;
    }

    @Override
    public void brokerPushService(MmsCallback callback, int service_version, String packageName) throws RemoteException {
        if (TextUtils.isEmpty(packageName)) {
            callback.onCallback(8, null, null);
            return;
        }

        // getCallingUid() reports the app making this binder call, so one app cannot obtain
        // another package's stub just by naming it.
        String[] callerPackages = pushService.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (callerPackages == null || !Arrays.asList(callerPackages).contains(packageName)) {
            callback.onCallback(8, null, null);
            return;
        }

        AppKey appId = null;
        try {
            appId = AppKeyGen.getAppKey(pushService, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            callback.onCallback(8, null, null);
            return;
        }

        WeakReference<PushServiceStub> stub = PushService.getStubs().get(appId);
        // A stub still referenced elsewhere is reused along with its registered listeners; if it
        // was collected, a fresh one starts with none.
        PushServiceStub stubInstance = stub != null ? stub.get() : null;

        //Lazy initialization of stub instance
        if (stubInstance == null)
            stubInstance = new PushServiceStub(packageName, pushService);

        // The weak reference is rewritten even when the stub is reused, and the stub is then
        // passed to the caller with status 0.
        PushService.getStubs().put(appId, new WeakReference<PushServiceStub>(stubInstance));
        callback.onCallback(0, stubInstance, null);
    }
}
