/*
 * Holds a latitude/longitude pair and a coordinate-system label, built directly with of or from
 * text with parse. A pair where either value is exactly zero counts as not valid, so both the zero
 * default and parse's fallback read as invalid.
 */
package com.renralia.speech.location;

public class Coordinate {

    private String system = "";

    private double latitude = 0.00;

    private double longitude = 0.00;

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
     * Either axis at exactly 0.0 fails; for example, (0.0, 116.4) is invalid.
     */
    public boolean isValid() {
        return this.latitude != 0.00D && this.longitude != 0.00D;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public static Coordinate of(double latitude, double longitude) {
        Coordinate coordinate = new Coordinate();
        coordinate.latitude = latitude;
        coordinate.longitude = longitude;
        return coordinate;
    }

    /**
     * Any failure, including null or non-numeric text, yields (0, 0) instead of throwing; for
     * example, parse("abc", "1") gives an invalid coordinate.
     */
    public static Coordinate parse(String latitude, String longitude) {
        Coordinate coordinate = null;
        try {
            coordinate = Coordinate.of(
                    Double.valueOf(latitude),
                    Double.valueOf(longitude)
            );
        } catch (Exception e) {
            coordinate = Coordinate.of(0.00, 0.00);
        }
        return coordinate;
    }

    @Override
    public String toString() {
        return "[lat=" + this.latitude + ", lng=" + this.longitude + "]";
    }
}
