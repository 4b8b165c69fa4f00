/*
 * Reads the active network from a supplied, non-null ConnectivityManager, answering whether it is
 * connected and mapping its type and subtype to a numeric code.
 */
package com.renralia.speech.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static String getPackageName() {
        return "com.renralia.streaming.sdk";
    }

    public static boolean isNetworkConnected(ConnectivityManager cm) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static int getNetworkType(ConnectivityManager cm) {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return CodeMapper.mapResultCode(activeNetwork.getType(), activeNetwork.getSubtype());
        }
        // Zero stands for no active connected network.
        return 0;
    }
}
