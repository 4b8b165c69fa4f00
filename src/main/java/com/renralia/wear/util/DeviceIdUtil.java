/*
 * Both public getters go through getNodeId, so on one device they return the same value: the
 * secure setting named "bluetooth_address", passed through TextUtil.transform.
 */
package com.renralia.wear.util;

import android.content.Context;
import android.provider.Settings;

import com.renralia.android.util.TextUtil;

/**
 * This device's id on the Wi-Fi link: the node id made from its Bluetooth address, which is the
 * id its peer derives from the same address.
 */
public class DeviceIdUtil {
    public static String getWatchId(Context context) {
        return getNodeId(context);
    }

    public static String getPhoneId(Context context) {
        return getNodeId(context);
    }

    private static String getNodeId(Context context) {
        return TextUtil.transform(Settings.Secure.getString(context.getContentResolver(), "bluetooth_address"));
    }
}
