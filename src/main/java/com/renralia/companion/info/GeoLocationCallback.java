/*
 * Callback for a location lookup: either a location with its address, or failure.
 */
package com.renralia.companion.info;

import com.renralia.speech.location.Location;

public interface GeoLocationCallback {

    void onLocationReceived(Location location, String address);

    void onFailed();
}
