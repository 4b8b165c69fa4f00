package com.renralia.android.common.internal.wrappers.location;

import com.google.android.gms.location.c;
import com.google.android.gms.location.h;
import com.renralia.android.location.LocationTag;

public class LocationWrapper implements LocationTag {
    private c locationApi;

    public LocationWrapper() {
        // Each instance holds the static field as read at construction.
        locationApi = h.b;
    }
}
