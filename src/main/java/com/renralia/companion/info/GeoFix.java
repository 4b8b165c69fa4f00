/*
 * Immutable route-planning result, set once in the constructor, that CompanionLocation.planRoute
 * passes to its status listeners; planRoute builds it only with STATUS_OK and a non-null drive
 * route.
 */
package com.renralia.companion.info;

import com.amap.api.services.route.DriveRouteResult;

/**
 * What a route planning gives the status listeners: its status and, when it is STATUS_OK, the
 * drive route found.
 */
public class GeoFix {
    public static final int STATUS_OK = 0;

    private final int status;
    private final DriveRouteResult routeResult;

    public GeoFix(int status, DriveRouteResult routeResult) {
        this.status = status;
        this.routeResult = routeResult;
    }

    public int getStatus() {
        return status;
    }

    public DriveRouteResult getRouteResult() {
        return routeResult;
    }
}
