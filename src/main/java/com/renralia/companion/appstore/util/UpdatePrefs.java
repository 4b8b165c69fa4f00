/*
 * Lazily created singleton over the application's default SharedPreferences. It holds four boolean
 * settings that all default to true, plus two saved hashes that show whether a list of
 * DownloadEntry items differs from the one last saved. Callers compare with hasAppListChanged or
 * hasFitwearListChanged, then store the current list with the matching save method. Each setter
 * uses apply from API 9 onward and commit on older versions.
 */
package com.renralia.companion.appstore.util;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.appstore.entity.DownloadEntry;

import java.util.List;

public class UpdatePrefs {
	private SharedPreferences prefs;
	private static UpdatePrefs instance;

	/**
	 * The instance is created on the first call, under a lock on the class.
	 */
	public static UpdatePrefs getInstance() {
		if (instance == null) {
			synchronized (UpdatePrefs.class) {
				if (instance == null) {
					instance = new UpdatePrefs();
				}
			}
		}
		return instance;
	}

	private UpdatePrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(CompanionApplication.getInstance());
	}

	public void setCheckFitwearVersion(final boolean newStatus) {
		Editor editor = prefs.edit();
		editor.putBoolean("check_fitwear_version", newStatus);
		// apply writes to disk in the background, while commit writes before returning.
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	public boolean isCheckFitwearVersion() {
		return prefs.getBoolean("check_fitwear_version", true);
	}

	public void setWifiAutoUpdate(final boolean newStatus) {
		Editor editor = prefs.edit();
		editor.putBoolean("wifi_auto_update", newStatus);
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	public boolean isWifiAutoUpdate() {
		return prefs.getBoolean("wifi_auto_update", true);
	}

	public void setDeleteApkWhenInstalled(final boolean newStatus) {
		Editor editor = prefs.edit();
		editor.putBoolean("delete_apk_when_installed", newStatus);
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	public boolean isDeleteApkWhenInstalled() {
		return prefs.getBoolean("delete_apk_when_installed", true);
	}
	
	public void setEnableUpdateNotify(final boolean enabled) {
		Editor editor = prefs.edit();
		editor.putBoolean("enable_update_notify", enabled);
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
	
	public boolean isEnableUpdateNotify() {
		return prefs.getBoolean("enable_update_notify", true);
	}
	
	/**
	 * Compares only hashes, so two different lists with equal sums count as unchanged.
	 */
	public boolean hasAppListChanged(List<DownloadEntry> appInfoList) {
		return getSavedAppNotifyKey() != computeAppListHash(appInfoList);
	}

	private int getSavedAppNotifyKey() {
		return prefs.getInt("app_update_notify_key", 0);
	}
	
	/**
	 * The hash is the sum of the package names' hashCodes, using the info's summary when
	 * packageName is empty; entries with no usable name add nothing. The sum ignores order and
	 * wraps on overflow. For example "a" and "b" give 97 + 98 = 195. An empty list gives 0, the
	 * same as the default saved value, so it reports no change before anything has been saved.
	 */
	private int computeAppListHash(List<DownloadEntry> apps) {
		int hash = 0;
		for (DownloadEntry entry: apps) {
			String packageName = entry.packageName;
			if (TextUtils.isEmpty(packageName)) {
				packageName = entry.info.getSummary();
			}
			if (!TextUtils.isEmpty(packageName)) {
				hash += packageName.hashCode();
			}			
		}
		return hash;
	}

	/**
	 * Stores only the hash of the list, not the list itself.
	 */
	public void saveAppNotifyKey(List<DownloadEntry> apps) {
		int newHash = computeAppListHash(apps);
		Editor editor = prefs.edit();
		editor.putInt("app_update_notify_key", newHash);
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
	
	public boolean hasFitwearListChanged(List<DownloadEntry> appInfoList) {
		return getSavedFitwearNotifyKey() != computeAppListHash(appInfoList);
	}

	private int getSavedFitwearNotifyKey() {
		return prefs.getInt("app_fitwear_version_notify_key", 0);
	}
	
	public void saveFitwearNotifyKey(List<DownloadEntry> apps) {
		int newHash = computeAppListHash(apps);
		Editor editor = prefs.edit();
		editor.putInt("app_fitwear_version_notify_key", newHash);
		if (android.os.Build.VERSION.SDK_INT >= 9) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
