/*
 * Static helpers that store long and boolean values under caller-given names in the "upgrade"
 * preferences file.
 */
package com.renralia.companion.upgrade;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The self-upgrade's times and flags (timeweek, timeweek_qidong, time24, download_ing), in a
 * preferences file of their own, apart from "about", which UpdateManager clears with a download.
 */
public class UpgradePrefs {
	private static final String PREF_NAME = "upgrade";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void saveLongPref(Context context, String name, long value) {
		// commit writes to disk before it returns, unlike apply; its success result is dropped.
		prefs(context).edit().putLong(name, value).commit();
	}

	public static long getLongPref(Context context, String name) {
		// Returns 0 for a name never saved, so an unset time cannot be told apart from a stored
		// zero.
		return prefs(context).getLong(name, 0);
	}

	public static void saveBoolPref(Context context, String name, boolean value) {
		prefs(context).edit().putBoolean(name, value).commit();
	}

	public static boolean getBoolPref(Context context, String name) {
		return prefs(context).getBoolean(name, false);
	}
}
