/*
 * Keeps the phone's newest location fix in one shared object and hands it to registered callbacks.
 * Adding a callback reads the newest last-known fix over all enabled providers and registers one
 * update listener per provider on the main looper. Each fix, whether read then or delivered later,
 * goes through keep, which reverse-geocodes the city, replaces lastLocation and copies the
 * coordinates and address to the "location" preferences before any callback is told. planRoute and
 * getDistance are separate helpers, and planRoute reports to the status listeners, not to the
 * location callbacks.
 */
package com.renralia.companion.info;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.renralia.companion.CompanionApplication;
import com.renralia.speech.location.Coordinate;
import com.renralia.speech.location.Location;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's location: the last fix the system knows, and each later one, told to the callbacks
 * that ask for it.
 */
public class CompanionLocation {
    /**
     * Created eagerly when the class loads, so every caller shares one callback list and one set
     * of registered providers.
     */
    private static final CompanionLocation instance = new CompanionLocation();

    /**
     * Replaced as a whole by keep with a freshly built Location; until the first fix it is the
     * empty one made here.
     */
    private Location lastLocation = new Location();

    /**
     * Copy-on-write, so the update listener can iterate while callbacks are added or removed
     * elsewhere without a ConcurrentModificationException.
     */
    private final List<GeoLocationCallback> callbacks = new CopyOnWriteArrayList<GeoLocationCallback>();

    /**
     * Also copy-on-write; planRoute's search listener walks it once for each search result.
     */
    private final List<GeoStatusListener> statusListeners = new CopyOnWriteArrayList<GeoStatusListener>();

    /** The platform's geocoder, made on first use. */
    private Geocoder geocoder;

    /** The providers whose updates are asked for. */
    private final Set<String> updating = new HashSet<String>();

    public static CompanionLocation getInstance() {
        return instance;
    }

    /** The last location taken; empty until one is known. */
    public Location getLastLocation() {
        return lastLocation;
    }

    /** The city of the last fix, as the platform's geocoder names it; "" while it is unknown. */
    public String getCityName() {
        return lastLocation.getCity();
    }

    /**
     * Tells the callback the system's last known fix, if there is one, and keeps that fix. The
     * callback is kept and told each later fix, until it is removed.
     */
    public void addLocationCallback(GeoLocationCallback callback) {
        LocationManager manager = (LocationManager) CompanionApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = null;
        try {
            for (String provider : manager.getProviders(true)) {
                android.location.Location candidate = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp, whatever the provider order: with a GPS fix
                // at time 2000 and a network fix at 3000 ms, the network fix wins.
                if (candidate != null && (fix == null || candidate.getTime() > fix.getTime())) {
                    fix = candidate;
                }
                // Each provider is registered at most once for the life of this object, so later
                // calls only read last-known fixes. Zero minimum time and distance ask for every
                // fix, and the main looper makes onLocationChanged, and so keep and the callbacks,
                // run on the main thread.
                if (!updating.contains(provider)) {
                    manager.requestLocationUpdates(provider, 0, 0, updateListener, Looper.getMainLooper());
                    updating.add(provider);
                }
            }
        } catch (SecurityException e) {
            // Thrown when location permission is missing. The callback is told of the failure and
            // is not kept, while providers registered earlier in this loop stay registered.
            callback.onFailed();
            return;
        }
        // Kept even when no last-known fix exists, so the callback waits for the first update.
        callbacks.add(callback);
        if (fix != null) {
            // keep runs first, so lastLocation and the preferences already hold this fix when the
            // callback reads them.
            callback.onLocationReceived(keep(fix), lastLocation.getAddress());
        }
    }

    public void removeLocationCallback(GeoLocationCallback callback) {
        callbacks.remove(callback);
    }

    public void addListener(GeoStatusListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Asks the route search for a drive route; the listeners get a GeoFix with the result, or
     * the search's error code.
     */
    public void planRoute(double fromLat, double fromLng, double toLat, double toLng) {
        // Each call makes a fresh search. Every status listener gets this search's outcome: a
        // GeoFix on code 0 with a result, otherwise the raw error code.
        RouteSearch search = new RouteSearch();
        search.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
                for (GeoStatusListener listener : statusListeners) {
                    if (errorCode == 0 && result != null) {
                        listener.onFixReceived(new GeoFix(GeoFix.STATUS_OK, result));
                    } else {
                        listener.onStatusChanged(errorCode);
                    }
                }
            }
        });
        search.calculateDriveRouteAsyn(fromLat, fromLng, toLat, toLng);
    }

    /** The distance in metres between two points given as longitude and latitude. */
    public double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
        // distanceBetween takes latitude before longitude, so the arguments are reordered here; it
        // writes the metres into results[0].
        float[] results = new float[1];
        android.location.Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    private Location keep(android.location.Location fix) {
        Location location = new Location();
        location.setCoordinate(Coordinate.of(fix.getLatitude(), fix.getLongitude()));
        try {
            // Created lazily with the application context and then reused for every later fix.
            if (geocoder == null) {
                geocoder = new Geocoder(CompanionApplication.getInstance());
            }
            List<Address> addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            // Only the first match's locality counts. With no match or no locality, the city keeps
            // the new Location's default.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                location.setCity(addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            // no geocoder on the device, or it failed: the city stays unknown
        }
        // Replaced only after geocoding, so getCityName never pairs the new coordinates with the
        // old city.
        lastLocation = location;
        // Taxi and speech read the fix from the "location" preferences.
        CompanionApplication.getInstance().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                .putString("gaode_latitude", String.valueOf(fix.getLatitude()))
                .putString("gaode_longitude", String.valueOf(fix.getLongitude()))
                .putString("address", location.getAddress()).apply();
        return location;
    }

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location fix) {
            // Each update becomes the shared last location before any callback hears of it, and
            // all callbacks get the same Location object.
            Location location = keep(fix);
            // The list is copied on write, so a callback may remove itself while it is told.
            for (GeoLocationCallback callback : callbacks) {
                callback.onLocationReceived(location, location.getAddress());
            }
        }

        // Status and provider changes are not acted on, and registrations stay in place when a
        // provider is turned off.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** Takes the system's last known fix again; the last location stays when there is none. */
    public void refresh() {
        // Passing a callback that does nothing reuses addLocationCallback's side effects: the
        // newest last-known fix goes through keep, and any newly enabled provider gets registered.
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
