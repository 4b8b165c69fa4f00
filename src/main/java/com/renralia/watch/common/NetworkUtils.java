/*
 * Reports whether the phone currently has a connected network.
 */
package com.renralia.watch.common;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Network state checks for the app's screens and requests.
 */
public class NetworkUtils {

    /**
     * True when a network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives false rather than an exception.
        return cm != null && com.renralia.speech.util.NetworkUtils.isNetworkConnected(cm);
    }
}
