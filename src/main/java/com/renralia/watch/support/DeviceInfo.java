/*
 * Lazily created singleton that reports the app version, the device model and OS release, random
 * UUIDs, a hashed hardware-based device id and a distribution channel read from manifest
 * meta-data. Callers get it through getInstance and pass a Context to each lookup. Only the
 * channel is remembered between calls; every other value is recomputed each time.
 */
package com.renralia.watch.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.renralia.companion.common.DebugLog;
import com.renralia.companion.common.Sha1Hasher;
import com.renralia.companion.common.StringUtils;

import java.util.UUID;

public class DeviceInfo {
	private static DeviceInfo instance = null;
	
	private String channel;

	private DeviceInfo() {
		
	}

	/**
	 * Checks without a lock first, then calls the synchronized createInstance, which checks again
	 * so that two racing first callers still share one instance.
	 */
	public static DeviceInfo getInstance() {
		if (null == instance) {
			DeviceInfo.createInstance();
		}
		return instance;
	}

	private static synchronized void createInstance() {
		if (null == instance) {
			instance = new DeviceInfo();
		}
	}
	
	public String getVersionCode(Context context) {
		String version = null;
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			version = String.valueOf(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * If the package has no versionName, String.valueOf turns the null into the text "null". Only
	 * a failed package lookup returns null.
	 */
	public String getVersionName(Context context) {
		String name = null;
		try {
			name = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	public String getDeviceModelAndOs(){
		return Build.MODEL + "-" + android.os.Build.VERSION.RELEASE;
	}
	
	public String generateUuid() {
		return UUID.randomUUID().toString();
	}
	
	// Hash of the Wi-Fi MAC address and the telephony device id; falls back to a random id on failure.
	public String generateDeviceId(Context context) {
		String deviceId = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			StringBuffer sb = new StringBuffer();
			sb.append(wifiManager.getConnectionInfo().getMacAddress());
			sb.append(tm.getDeviceId());
			// Keeps the first 32 characters of the hash. Any exception in this block moves to the
			// catch branch, such as a null system service or a hash shorter than 32 characters
			// making substring throw.
			deviceId = Sha1Hasher.sha1(sb.toString()).substring(0, 32);
		} catch (Exception e) {
			if (DebugLog.enabled) {
				Log.d("DeviceIdUtil", "generateDeviceId exception", e);
			}
			deviceId = StringUtils.randomUuid();
		}
		return deviceId;
	}
	
	/**
	 * The field is reused only while it is non-blank. A missing meta-data entry leaves it null,
	 * and a failed lookup (including absent metaData) stores an empty string, so both repeat the
	 * lookup on the next call.
	 */
	public String getChannel(Context context) {
		if (StringUtils.isBlank(channel)) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				Object obj = appInfo.metaData.get("UMENG_CHANNEL");
				if (null != obj) {
					channel = obj.toString();
				}
			} catch(Exception e) {
				channel = "";
			}
		}
		return channel;
	}
	
}
