/*
 * Listener that receives GeoFix results and integer status changes.
 */
package com.renralia.companion.info;

public interface GeoStatusListener {

    void onFixReceived(GeoFix geoFix);

    void onStatusChanged(int status);
}
