package com.renralia.watch.apps.watchface.compat;

import com.renralia.wear.watchface.WatchFaceInfo;

public class CompatChecker {
    /**
     * True only for a fixed list of packages or any starting with "com.renralia". A null component
     * never matches.
     */
    public static boolean isCompatible(WatchFaceInfo watchFaceInfo) {
        String pkg = "";
        if (watchFaceInfo.component != null) {
            pkg = watchFaceInfo.component.getPackageName();
        }
        return "com.motorola.targetnotif".equals(pkg) || "com.lge.wearable.clock".equals(pkg)
                || "com.ustwo.ustwowatchfaces".equals(pkg)
                || "com.example.android.wearable.photoswatchface".equals(pkg)
                || pkg.startsWith("com.renralia");
    }
}
