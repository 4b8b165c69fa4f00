/*
 * Implements LocationTag by holding the fused location provider API from LocationServices, taken
 * once when the wrapper is built.
 */
package com.renralia.android.common.internal.wrappers.location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.renralia.android.location.LocationTag;

public class LocationWrapper implements LocationTag {
    private FusedLocationProviderApi locationApi;

    public LocationWrapper() {
        locationApi = LocationServices.FusedLocationApi;
    }
}
