/*
 * Collects device and app version facts into an ordered map and renders them as a text header for
 * crash files, one line per entry.
 */
package com.renralia.log.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Title: DeviceInfo <br>
 * Description: 包含设备信息和版本信息 <br>
 */
public class DeviceInfo {
	private Map<String, String> info = new LinkedHashMap<String, String>();

	public DeviceInfo(Context context) {

		info.put("Brand", Build.BRAND);
		info.put("Model", Build.MODEL);
		info.put("Product", Build.PRODUCT);

		// 读取当前应用的包名和版本信息
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			info.put("Package", pi.packageName);
			info.put("VerName", pi.versionName);
			info.put("VerCode", Integer.toString(pi.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	// 允许外界添加 info
	public void addInfo(String key, String val) {
		info.put(key, val);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		if (!info.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = info.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();

				String key = entry.getKey();
				String val = entry.getValue();

				// Each entry becomes a line such as [Model] followed by its value, and a null
				// value prints as null.
				sb.append("[").append(key).append("] ").append(val)
						.append("\n");
			}
		}

		return sb.toString();
	}

}
