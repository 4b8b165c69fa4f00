package com.amap.api.services.route;

/**
 * Stand-in for AMap's route path (no served artifact): its length in metres and its time in
 * seconds.
 */
public class Path {
    private final float distance;
    private final long duration;

    public Path(float distance, long duration) {
        this.distance = distance;
        this.duration = duration;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
