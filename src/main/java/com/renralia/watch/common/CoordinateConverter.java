/*
 * Converts answer coordinates from BD-09 to GCJ-02 through the library converter, mapping between
 * the app's and the library's coordinate types.
 */
package com.renralia.watch.common;

import com.renralia.speech.location.Coordinate;

/**
 * Converts the answers' Baidu coordinates (BD-09) to the GCJ-02 datum that AMap expects.
 */
public class CoordinateConverter {

    /**
     * Returns a new coordinate; points outside China keep their values.
     */
    public static Coordinate convert(Coordinate bd09) {
        // The input is only read; the result is built from the converted values as a new object.
        com.renralia.android.location.Coordinate gcj02 = com.renralia.android.util.CoordinateConverter.bd09ToGcj02(
                new com.renralia.android.location.Coordinate(bd09.getLatitude(), bd09.getLongitude()));
        return Coordinate.of(gcj02.getLatitude(), gcj02.getLongitude());
    }
}
