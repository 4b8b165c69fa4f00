/*
 * A process-wide singleton, created eagerly when the class loads, so getInstance never returns
 * null and needs no locking. It holds the API group and a list of registered proxies.
 */
package com.renralia.android.common;

import com.renralia.android.common.internal.adapter.ApiLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Says which implementation of the API the process uses: its own data layer (MMS, the default:
 * the app hosts WearableService) or Google Play services (GMS). Proxies that pick their
 * implementation from the group register here.
 */
public class HllApiManager {

    public enum ApiGroup {
        MMS, GMS
    }

    private static final HllApiManager instance = new HllApiManager();

    /**
     * A copy-on-write list, so registerProxy can be called from several threads without outside
     * locking.
     */
    private final List<ApiLoader> proxies = new CopyOnWriteArrayList<ApiLoader>();

    /**
     * Final and set to MMS here, so getGroup always returns MMS.
     */
    private final ApiGroup group = ApiGroup.MMS;

    public static HllApiManager getInstance() {
        return instance;
    }

    public ApiGroup getGroup() {
        return group;
    }

    public void registerProxy(ApiLoader proxy) {
        proxies.add(proxy);
    }
}
