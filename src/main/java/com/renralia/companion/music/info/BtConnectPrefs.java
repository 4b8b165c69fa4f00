/*
 * Stores and reads a single boolean under the key bt_connect_pref in the private "config"
 * preferences. Both public methods open the preferences lazily on first use, so either may be
 * called first.
 */
package com.renralia.companion.music.info;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 获取蓝牙连接信息的配置文件
 *
 */
public class BtConnectPrefs {

    private static SharedPreferences prefs;

    private static void initPrefs(Context c) {

        if(prefs == null){
            prefs = c.getSharedPreferences("config", Context.MODE_PRIVATE);
        }
    }

    public static void setBtConnectPref(Context c, boolean connected) {
        initPrefs(c);
        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk in the background, but a following isBtConnectPref already reads
        // the new value.
        editor.putBoolean("bt_connect_pref", connected).apply();
    }

    public static boolean isBtConnectPref(Context c) {

        initPrefs(c);
        return prefs.getBoolean("bt_connect_pref", false);
    }

}
