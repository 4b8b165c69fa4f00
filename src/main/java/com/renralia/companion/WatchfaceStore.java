/*
 * Persists watch face choices as strings in the private "watchface_center" preferences, through
 * one process-wide instance built on the first get. Getters return null for keys never written,
 * and setters commit synchronously.
 */
package com.renralia.companion;

import android.content.Context;
import android.content.SharedPreferences;

public class WatchfaceStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static WatchfaceStore instance = null;

    private WatchfaceStore(Context context) {
        // With a null Context, prefs stays null. Because the instance is kept, every later getter
        // and setter depends on the first call supplying a real Context.
        if (context != null) {
            prefs = context.getSharedPreferences("watchface_center", Context.MODE_PRIVATE);
        }
    }

    /**
     * Checks without a lock first; initialize repeats the check under the lock so that two racing
     * first calls still build only one instance. The Context of later calls is ignored.
     */
    public static WatchfaceStore get(Context context) {
        if (instance == null)
            initialize(context);
        return instance;
    }

    private static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new WatchfaceStore(context);
        }
    }

    public String getCurrentWatchface() {
        return prefs.getString("current_watchface", null);
    }

    public String getThirdWatchface() {
        return prefs.getString("third_watchface", null);
    }

    public void setCurrentWatchface(String watchface) {
        editor = prefs.edit();
        editor.putString("current_watchface", watchface);
        editor.commit();
    }

    public void setDigitalWatchfaceIndex(String index) {
        editor = prefs.edit();
        editor.putString("digital_watchface_index", index);
        editor.commit();
    }

    public void setThirdWatchface(String watchface) {
        editor = prefs.edit();
        editor.putString("third_watchface", watchface);
        editor.commit();
    }
}
