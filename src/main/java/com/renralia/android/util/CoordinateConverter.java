/*
 * Converts longitude/latitude between the BD-09, GCJ-02 and WGS-84 systems and measures
 * great-circle distance. wgs84ToGcj02 is the forward transform: it adds offsets from transformLat
 * and transformLng, turned into degrees using ellipsoid radii of curvature. gcj02ToWgs84 inverts
 * it numerically by shrinking a search box until the forward transform of the box's center lands
 * within tolerance, and bd09ToWgs84 chains bd09ToGcj02 with that inverse. Each conversion returns
 * its input object unchanged when isInChina is false, and Coordinate's two-argument constructor is
 * used as (latitude, longitude) throughout.
 */
package com.renralia.android.util;

import com.renralia.android.location.Coordinate;

import static java.lang.Math.abs;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/**
 * 坐标转换工具类
 */
public class CoordinateConverter {
    // 定义一些常量 (π * 3000 / 180)
    private static double xPi = 52.35987755982988;

    /**
     * Takes longitude before latitude for each point and returns metres, using an equatorial
     * radius of 6378.137 km.
     */
    public static double haversineDistance(double lon1, double lat1, double lon2, double lat2) {
        // 将角度转换为弧度
        lon1 = toRadians(lon1);
        lat1 = toRadians(lat1);
        lon2 = toRadians(lon2);
        lat2 = toRadians(lat2);

        // 计算差值
        double dLat = lat1 - lat2;
        double dLon = lon2 - lon1;

        //计算中间过程
        double a = pow(sin(dLat / 2), 2) + cos(lat1) * cos(lat2) * pow(sin(dLon / 2), 2);

        //计算距离
        double EARTH_RADIUS = 6378.137;
        double c = asin(sqrt(a));
        double distance = EARTH_RADIUS * 2 * c * 1000;

        return distance;
    }

    private static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * 百度坐标系 (BD-09)转换为火星坐标系 (GCJ-02)的算法
     *
     * @param coord 百度坐标系经纬度坐标
     * @return 返回给地图调用的火星坐标系经纬度坐标
     */
    public static Coordinate bd09ToGcj02(Coordinate coord) {
        // Outside China the same object is returned, so callers may get their argument back
        // instead of a new Coordinate.
        if (!coord.isInChina()) {
            return coord;
        }
        Coordinate gcj02 = new Coordinate();
        // Removes the fixed BD-09 shift and then works in polar form. The radius z and the angle
        // theta are nudged by small sine and cosine terms of x and y before being converted back
        // to Cartesian longitude and latitude.
        double x = coord.getLongitude() - 0.0065;
        double y = coord.getLatitude() - 0.006;
        double z = sqrt(x * x + y * y) - 0.00002 * sin(y * xPi);
        double theta = atan2(y, x) - 0.000003 * cos(x * xPi);
        gcj02.setLatitude(z * sin(theta));
        gcj02.setLongitude(z * cos(theta));

        return gcj02;
    }

    /**
     * 百度坐标系 (BD-09)转换为WGS84
     *
     * @param coord 百度坐标系经纬度坐标
     * @return WGS84经纬度
     */
    public static Coordinate bd09ToWgs84(Coordinate coord) {
        // isInChina is checked on the BD-09 input and again on the GCJ-02 result.
        final Coordinate gcj02 = bd09ToGcj02(coord);
        return gcj02ToWgs84(gcj02);
    }

    /**
     * WGS84坐标系转换为 (GCJ-02)的算法
     *
     * @param coord WGS84经纬度坐标
     * @return 返回给地图调用的火星坐标系经纬度坐标
     */
    public static Coordinate wgs84ToGcj02(Coordinate coord) {
        if (!coord.isInChina()) {
            return coord;
        }
        double a = 6378245.0;
        // 偏心率𝑒2=1−(𝑏/𝑎)2
        double ee = 0.006693421622965943;

        double mgLat;
        double mgLon;

        // 获取偏移经纬度
        double transformLat = transformLat(coord.getLongitude() - 105.0, coord.getLatitude() - 35.0);
        // Both offset polynomials take the point relative to longitude 105 and latitude 35.
        double transformLon = transformLng(coord.getLongitude() - 105.0, coord.getLatitude() - 35.0);

        // 偏移弧度
        double radLat = coord.getLatitude() / 180.0 * Math.PI;
        double magic = sin(radLat);
        magic = 1 - ee * magic * magic;
        double sqrtMagic = sqrt(magic);

        // 分别获取结果经度
        // 6335552.717000426 = a * (1 - ee)
        transformLat = (transformLat * 180.0) / (6.335552717000426E06 / (magic * sqrtMagic) * Math.PI);
        transformLon = (transformLon * 180.0) / (a / sqrtMagic * cos(radLat) * Math.PI);
        mgLat = coord.getLatitude() + transformLat;
        mgLon = coord.getLongitude() + transformLon;
        return new Coordinate(mgLat, mgLon);
    }


    /**
     * 纬度转换
     *
     * @param x 经度
     * @param y 纬度
     * @return 返回纬度
     */
    private static double transformLat(double x, double y) {
        // sqrt(abs(x)) keeps this term defined west of longitude 105, where x is negative.
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(y * Math.PI) + 40.0 * sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * sin(y / 12.0 * Math.PI) + 320 * sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * 经度转换
     *
     * @param x 经度
     * @param y 纬度
     * @return 返回经度
     */
    private static double transformLng(double x, double y) {
        // Same structure as transformLat, with its own coefficients, and the periodic terms depend
        // only on x.
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x));
        ret += (20.0 * sin(6.0 * x * Math.PI) + 20.0 * sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * sin(x * Math.PI) + 40.0 * sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * sin(x / 12.0 * Math.PI) + 300.0 * sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * GCJ-02转换为WGS84
     *
     * @param gcjCoord 火星坐标系经纬度坐标
     * @return WGS84经纬度
     */
    public static Coordinate gcj02ToWgs84(Coordinate gcjCoord) {
        if (!gcjCoord.isInChina()) {
            return gcjCoord;
        }
        // The tolerance applies to the Manhattan distance in degrees. The initial box spans 0.5°
        // on either side of the GCJ-02 input, whose center serves as the first WGS-84 guess.
        final double epsilon = 0.00001;
        final double threshold = 0.5;

        double minLat = gcjCoord.getLatitude() - threshold;
        double maxLat = gcjCoord.getLatitude() + threshold;
        double minLng = gcjCoord.getLongitude() - threshold;
        double maxLng = gcjCoord.getLongitude() + threshold;
        // Binary search for a more accurate location
        int depth = 30;

        while (true) {
            Coordinate bottomLeft = new Coordinate(minLat, minLng);
            Coordinate bottomRight = new Coordinate(minLat, maxLng);
            Coordinate topLeft = new Coordinate(maxLat, minLng);

            Coordinate center = new Coordinate((minLat + maxLat) / 2, (minLng + maxLng) / 2);
            Coordinate bestGuess = wgs84ToGcj02(center);

            double distance = manhattanDistance(bestGuess, gcjCoord);

            // Because of the post-decrement, a depth of 30 lets the loop halve the box at most 30
            // times, and it breaks on the 31st center. By then the box is 1°/2^30, about 9.3e-10°,
            // wide.
            if (depth-- <= 0 || distance <= epsilon) {
                break;
            }

            // Each branch picks the quadrant whose forward-mapped corner and the mapped center
            // enclose the target. The quadrants are tried as bottom-left, bottom-right, then
            // top-left, with top-right as the fallback.
            if (isWithinBox(gcjCoord, wgs84ToGcj02(bottomLeft), bestGuess)) {
                maxLat = (maxLat + minLat) / 2;
                maxLng = (maxLng + minLng) / 2;
            } else if (isWithinBox(gcjCoord, wgs84ToGcj02(bottomRight), bestGuess)) {
                maxLat = (maxLat + minLat) / 2;
                minLng = (minLng + maxLng) / 2;
            } else if (isWithinBox(gcjCoord, wgs84ToGcj02(topLeft), bestGuess)) {
                minLat = (minLat + maxLat) / 2;
                maxLng = (maxLng + minLng) / 2;
            } else {
                minLat = (minLat + maxLat) / 2;
                minLng = (minLng + maxLng) / 2;
            }
        }

        // The bounds don't change after the break, so this is the last center tested.
        return new Coordinate((minLat + maxLat) / 2, (maxLng + minLng) / 2);
    }

    private static double manhattanDistance(Coordinate x, Coordinate y) {
        return abs(x.getLatitude() - y.getLatitude()) + abs(x.getLongitude() - y.getLongitude());
    }

    /**
     * Uses min and max on each axis, so the two corners may be passed in either order whatever the
     * parameter names say; points on the edges count as inside.
     */
    private static boolean isWithinBox(Coordinate target, Coordinate topRight, Coordinate bottomLeft) {
        return target.getLatitude() >= min(topRight.getLatitude(), bottomLeft.getLatitude())
                && target.getLatitude() <= max(topRight.getLatitude(), bottomLeft.getLatitude())
                && target.getLongitude() >= min(topRight.getLongitude(), bottomLeft.getLongitude())
                && target.getLongitude() <= max(topRight.getLongitude(), bottomLeft.getLongitude());
    }
}
