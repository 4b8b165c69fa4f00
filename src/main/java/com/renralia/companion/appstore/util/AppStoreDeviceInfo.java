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
}
