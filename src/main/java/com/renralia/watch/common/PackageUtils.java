/*
 * Answers whether a package is installed by delegating to PackageUtil.
 */
package com.renralia.watch.common;

import android.content.Context;

import com.renralia.speech.util.PackageUtil;

/**
 * Questions about the packages on the phone.
 */
public class PackageUtils {

    public static boolean isInstalled(Context context, String packageName) {
        return PackageUtil.isPackageInstalled(context, packageName);
    }
}
