/*
 * Collects the installed packages that lack the system flag, and starts the platform installer for
 * an APK file. getNonSystemPackages asks PackageManager first. If that throws, it runs "pm list
 * packages -e", takes the text after each line's first colon as a package name, looks each name up
 * again and keeps the ones without the system flag.
 */
package com.renralia.companion.appstore.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.renralia.companion.CompanionApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;

public class PackageUtil {
	public static HashSet<String> getNonSystemPackages(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
			
			HashSet<String> hashSet = new HashSet<String>();
			for (PackageInfo packageInfo : packageInfos) {
				// The masked value is either zero or the flag bit, so <= 0 means the system flag
				// is clear.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					hashSet.add(packageInfo.packageName);
				}
			}
			return hashSet;
		} catch (Exception e) {
			Log.e("ApkUtil", "getAllLocalApps " + e);
		}

		Log.d("ApkUtil", "getAllLocalApps run cmd");
		BufferedReader bufferedReader = null;
		HashSet<String> hashSet = new HashSet<String>();
		try {
			String cmd = "pm list packages -e";
			Process process = Runtime.getRuntime().exec(cmd);
			bufferedReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				// 取冒号后的包名部分
				String packageName = line.substring(line.indexOf(':') + 1);
				// A lookup that fails for any line jumps to the catch and stops reading, so the
				// set holds only the names collected before that line.
				PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
					hashSet.add(packageInfo.packageName);
				}
			}
			// The process is awaited only after all of its output has been read.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return hashSet;
	}
	
	public static void installApk(File file) {
		// Only a non-null file whose path ends in ".apk" reaches the installer; anything else is
		// silently ignored.
		if (file != null && file.toString().endsWith(".apk")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is required because the activity is started from the application context
			// rather than from an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");

			CompanionApplication.getInstance().startActivity(intent);
		}
	}

}
