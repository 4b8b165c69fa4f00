/*
 * Builds and recognises data layer paths keyed by a feature name: buildPath makes them, and
 * matchesFeature tests an incoming uri against the same feature.
 */
package com.renralia.wear.util;

import android.net.Uri;

import java.util.List;

/**
 * Data layer paths of the app's features: each feature keeps its items under "/<feature>".
 */
public class PathUtil {

    /**
     * "/<feature>" followed by the path, which starts with "/": ("package_manager", "/package/")
     * gives "/package_manager/package/".
     */
    public static String buildPath(String feature, String path) {
        // Nothing is checked or normalised, so a path without a leading "/" runs straight into the
        // feature name.
        return "/" + feature + path;
    }

    /**
     * True when the uri's path lies under the feature, that is its first segment is the feature.
     */
    public static boolean matchesFeature(Uri uri, String feature) {
        if (uri == null || feature == null) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        // The whole first segment is compared, so "/package_manager2/a" does not match
        // "package_manager".
        return !segments.isEmpty() && segments.get(0).equals(feature);
    }
}
