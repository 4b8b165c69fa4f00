/*
 * Builds a package's data item path by appending its name to a base path computed once at class
 * load.
 */
package com.renralia.companion.packagemanager;

import com.renralia.wear.util.PathUtil;

public class PackagePaths {
    private static final String basePath = PathUtil.buildPath("package_manager", "/package/");

    public static String buildPath(String packageName) {
        return basePath + packageName;
    }
}
