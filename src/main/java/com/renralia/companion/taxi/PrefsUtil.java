/*
 * Static helpers that write or read one value in a named, private SharedPreferences file. Each put
 * method first reopens the file named by spName into the shared static prefs and editor fields,
 * then applies the change. getString reopens only the prefs and returns null when the key is
 * absent.
 */
package com.renralia.companion.taxi;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	
	private static SharedPreferences prefsForWatch;
    private static SharedPreferences.Editor editorForWatch;

	/**
	 * This runs before every put so the editor targets the file that call asked for, not the one
	 * used by the previous call.
	 */
	private static void openSp(Context context, String spName) {

		if (prefsForWatch != null) {
			prefsForWatch = null;
		}
		if (editorForWatch != null) {
			editorForWatch = null;
		}
		prefsForWatch = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		editorForWatch = prefsForWatch.edit();
	}

	public static void putString(Context context, String spName, String key, String value){
		openSp(context, spName);
		editorForWatch.putString(key, value);
		// apply() updates memory at once but writes to disk asynchronously, so the call returns
		// before the value is persisted.
		editorForWatch.apply();
	}

	public static String getString(Context context, String spName, String key){
		if (prefsForWatch != null) {
			prefsForWatch = null;
		}
		prefsForWatch = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		return prefsForWatch.getString(key, null);
	}

	public static void putLong(Context context, String spName, String key, Long value){
		openSp(context, spName);
		// The Long is unboxed here, so passing null throws NullPointerException.
		editorForWatch.putLong(key, value);
		editorForWatch.apply();
	}


	public static void putInt(Context context, String spName, String key, int value){
		openSp(context, spName);
		editorForWatch.putInt(key, value);
		editorForWatch.apply();
	}

}
