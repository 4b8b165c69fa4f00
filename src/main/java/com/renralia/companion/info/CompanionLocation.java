package com.renralia.companion.info;

import android.content.Context;
import android.location.LocationManager;

import com.renralia.companion.CompanionApplication;
import com.renralia.speech.location.Coordinate;
import com.renralia.speech.location.Location;

/**
 * The phone's location: the last fix the system knows, told to the callbacks that ask for it.
 */
public class CompanionLocation {
    private static final CompanionLocation instance = new CompanionLocation();

    private Location lastLocation = new Location();

    public static CompanionLocation getInstance() {
        return instance;
    }

    /** The last location taken; empty until one is known. */
    public Location getLastLocation() {
        return lastLocation;
    }

    /** Tells the callback the system's last known fix, if there is one, and keeps that fix. */
    public void addLocationCallback(GeoLocationCallback callback) {
        LocationManager manager = (LocationManager) CompanionApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = null;
        try {
            for (String provider : manager.getProviders(true)) {
                android.location.Location candidate = manager.getLastKnownLocation(provider);
                if (candidate != null && (fix == null || candidate.getTime() > fix.getTime())) {
                    fix = candidate;
                }
            }
        } catch (SecurityException e) {
            callback.onFailed();
            return;
        }
        if (fix != null) {
            Location location = new Location();
            location.setCoordinate(Coordinate.of(fix.getLatitude(), fix.getLongitude()));
            lastLocation = location;
            callback.onLocationReceived(location, location.getAddress());
        }
    }

    /** Takes the system's last known fix again; the last location stays when there is none. */
    public void refresh() {
        addLocationCallback(new GeoLocationCallback() {
            @Override
            public void onLocationReceived(Location location, String address) {
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
