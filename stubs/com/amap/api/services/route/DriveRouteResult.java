package com.amap.api.services.route;

import java.util.List;

/**
 * Stand-in for AMap's drive route result (no served artifact): the paths found.
 */
public class DriveRouteResult {
    private final List<DrivePath> paths;

    public DriveRouteResult(List<DrivePath> paths) {
        this.paths = paths;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
