/*
 * Shifts a latitude/longitude pair by a fixed polar-form perturbation and offset, returning
 * Doubles under the keys latitude and longitude.
 */
package com.renralia.companion.info;

import com.renralia.companion.common.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoordinateConverter {

    /**
     * 纠偏
     * */
    public static Map<String,Object> convertCoordinates(double latitude, double longitude) {
        double x_pi = 52.35987755982988;
        Map<String,Object> temp = new ConcurrentHashMap<String,Object>();

        double x = latitude, y = longitude;
        // Treats longitude as the x-axis and latitude as the y-axis, then perturbs radius z and
        // angle theta before converting back with fixed offsets.
        double z = Math.sqrt(y * y + x * x) + 0.00002 * Math.sin(x * x_pi);
        double theta = Math.atan2(x, y) + 0.000003 * Math.cos(x_pi * y);
        double lat = Math.sin(theta) * z + 0.006;
        double lng = z * Math.cos(theta) + 0.0065;
        temp.put("latitude",lat);
        temp.put("longitude",lng);
        if (DebugLog.enabled) {
            System.out.println(lat);
            System.out.println(lng);
        }
        return temp;
    }

}
