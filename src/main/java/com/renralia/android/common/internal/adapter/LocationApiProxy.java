/*
 * Registers itself with HllApiManager and picks a LocationTag implementation for the current API
 * group: LocationHolder for MMS and LocationWrapper for GMS.
 */
package com.renralia.android.common.internal.adapter;

import com.renralia.android.common.HllApiManager;
import com.renralia.android.common.internal.wrappers.location.LocationWrapper;
import com.renralia.android.location.LocationTag;
import com.renralia.android.location.internal.LocationHolder;
import com.renralia.log.Logger;

public class LocationApiProxy implements ApiLoader, LocationTag {

    private LocationTag locationApi;

    public LocationApiProxy() {
        // Registration happens before the first load, so the manager already holds this proxy when
        // loadApi runs.
        HllApiManager.getInstance().registerProxy(this);
        loadApi();
    }

    @Override
    public void loadApi() {

        // With any other group the previous implementation, null on the first load, is kept, yet
        // the success line is still logged.
        if(HllApiManager.getInstance().getGroup() == HllApiManager.ApiGroup.MMS) {
            locationApi = new LocationHolder();
        } else if(HllApiManager.getInstance().getGroup() == HllApiManager.ApiGroup.GMS) {
            locationApi = new LocationWrapper();
        }

        Logger.debug("HllApiManager", "load location api success.");
    }
}
