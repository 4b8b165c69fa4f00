/*
 * Derives a 32-character device identifier from the Wi-Fi MAC address and the telephony device id,
 * falling back to a random UUID.
 */
package com.renralia.speech.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceIdUtil {
    public static String getDeviceId(Context context) {
        String result = null;
        try {
            WifiManager wifimanager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenates the MAC and device id, hashes them with HashUtils.sha1 and keeps the
            // first 32 characters. Any exception on this path, such as a missing permission, a
            // null service, or a hash string shorter than 32 characters, switches to the fallback.
            result = HashUtils.sha1(new StringBuffer()
                    .append(wifimanager.getConnectionInfo().getMacAddress())
                    .append(telephonyManager.getDeviceId()).toString()).substring(0, 32);

        } catch (Exception e) {
            Log.e("DeviceIdUtil", "general device id error : ", e);
            result = StringUtils.randomUuid();
        }
        return result;
    }

}
