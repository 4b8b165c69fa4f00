/*
 * Helpers that check whether a package is installed, find which class called a given class by
 * walking the stack, and store a Bundle in shared preferences.
 */
package com.renralia.speech.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

public class PackageUtil {

    private static String TAG = SpeechConfig.TAG_PREFIX + PackageUtil.class.getName();
    /**
     * 检查pkgName对应的app是否已安装
     *
     * @param context 当前应用的context
     * @param pkgName 要检测的app的包名
     * @return 是否存在
     */
    public static boolean isPackageInstalled(Context context, String pkgName) {
        boolean find = false;
        // A null or empty package name returns false without asking the PackageManager.
        if (pkgName != null && !"".equals(pkgName)) {
            PackageManager pkgMgr = context.getPackageManager();
            try {
                // GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept
                // their data. Any lookup that does not throw counts as installed.
                pkgMgr.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
                find = true;
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        return find;
    }

    /**
     * Returns the class of the frame just after the first frame that belongs to currentClassName.
     * That is the class whose code called into currentClassName, e.g. a recognizer method invoking
     * MixCallback.onResult. Throws when currentClassName is not on the stack or is the last frame.
     */
    public static String getCallerClassName(String currentClassName) {
        String callerClassName = null;
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        boolean open = false;
        // Starting at index 1 skips the frame for getStackTrace itself.
        for (int i = 1; i < stackTraceElements.length; i++) {
            String className = stackTraceElements[i].getClassName();
            if (open) {
                callerClassName = className;
                break;
            } else if (className.equals(currentClassName)) {
                open = true;
            }
        }
        if (callerClassName == null) {
            throw new RuntimeException(TAG + "Failed to get caller class");
        }
        return callerClassName;
    }

    public static void saveBundle(Context context, Bundle bundle, String key, String sharedPref) {
        Parcel parcel = Parcel.obtain();
        // The Bundle is flattened into a Parcel, marshalled to bytes and Base64-encoded, so it is
        // stored as a single string preference.
        bundle.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        String content = Base64.encodeToString(bytes, Base64.DEFAULT);
        parcel.recycle();
        if (content == null) {
            throw new RuntimeException(TAG + " Failed to save bundle to perference " + sharedPref);
        }
        SharedPreferences settings = context.getSharedPreferences(sharedPref, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, content);
        // commit writes synchronously before returning, so the value is on disk when saveBundle
        // ends.
        editor.commit();
    }
}
