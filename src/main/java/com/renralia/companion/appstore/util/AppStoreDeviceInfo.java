/*
 * Helpers for app store requests: the watch model, dp-to-pixel conversion, and size parameters
 * appended to image URLs.
 */
package com.renralia.companion.appstore.util;

import android.content.Context;

import com.renralia.companion.settings.DeviceSettings;

/**
 * Description: 应用商店请求中的设备信息
 */
public class AppStoreDeviceInfo {
    /**
     * The store's "m" parameter: the model the paired watch reported.
     */
    public static String getDeviceInfo(Context context) {
        return DeviceSettings.getWatchModel(context);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The image at the given size: the width and height go as the query's w and h.
     */
    public static String buildThumbnailUrl(String url, int w, int h) {
        if (url == null) {
            return null;
        }
        // Uses & when the URL already has a query: img.png with 100 and 80 becomes
        // img.png?w=100&h=80, while img.png?x=1 becomes img.png?x=1&w=100&h=80.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + w + "&h=" + h;
    }
}
