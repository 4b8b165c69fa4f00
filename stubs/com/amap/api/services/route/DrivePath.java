package com.amap.api.services.route;

/**
 * Stand-in for AMap's drive path (no served artifact): a path driven by car.
 */
public class DrivePath extends Path {

    public DrivePath(float distance, long duration) {
        super(distance, duration);
    }
}
