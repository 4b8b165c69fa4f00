/*
 * A mutable latitude and longitude pair in degrees, defaulting to 0, 0, with a bounding-box test.
 */
package com.renralia.android.location;

/**
 * A latitude and longitude in degrees.
 */
public class Coordinate {
    private double latitude;
    private double longitude;

    public Coordinate() {
    }

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The rough box of China, the only place where the offset datums apply.
     */
    public boolean isInChina() {
        // All four bounds are inclusive; a point at longitude 140, say, fails whatever its
        // latitude, and the default 0, 0 point is outside.
        return longitude >= 72.004 && longitude <= 137.8347 && latitude >= 0.8293 && latitude <= 55.8271;
    }
}
