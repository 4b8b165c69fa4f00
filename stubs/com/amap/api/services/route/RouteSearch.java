package com.amap.api.services.route;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for AMap's route search (no served artifact and no map data here): a drive route
 * is one path along the great circle between the two points, driven at a fixed speed. The
 * answer comes on the main thread.
 */
public class RouteSearch {
    /** The speed of the stand-in's drive, in metres a second (36 km/h). */
    public static final float DRIVE_SPEED = 10f;

    /**
     * AMap's listener also has bus and walk route callbacks; this one has only the drive callback.
     */
    public interface OnRouteSearchListener {
        void onDriveRouteSearched(DriveRouteResult result, int errorCode);
    }

    private OnRouteSearchListener listener;

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDriveRouteAsyn(final double fromLat, final double fromLng, final double toLat, final double toLng) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                float[] metres = new float[1];
                Location.distanceBetween(fromLat, fromLng, toLat, toLng, metres);
                DrivePath path = new DrivePath(metres[0], (long) (metres[0] / DRIVE_SPEED));
                listener.onDriveRouteSearched(new DriveRouteResult(Collections.singletonList(path)), 0);
            }
        });
    }
}
