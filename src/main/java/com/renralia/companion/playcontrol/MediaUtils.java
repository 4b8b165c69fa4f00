/*
 * Shared helpers for both players: checking whether this app holds notification access, reading
 * the music volume and finding an app's media-button receiver.
 */
package com.renralia.companion.playcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.renralia.android.wearable.DataMap;

import java.util.List;

public class MediaUtils {
	/**
	 * Secure setting listing enabled notification listeners; both players observe it to start or
	 * stop tracking.
	 */
	public static final Uri notificationAccessUri = Settings.Secure.getUriFor("enabled_notification_listeners");
	public static final Uri mediaDataUri = new Uri.Builder().scheme("wear").path("/mediacontrols/media_data").build();

	public static boolean isNotificationAccessEnabled(Context context) {
		// The setting holds flattened component names separated by colons; access counts as
		// enabled if any parseable entry belongs to this app's package, and a null or empty
		// setting means disabled.
		String settingEnabledNotificationListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
		
		if(!TextUtils.isEmpty(settingEnabledNotificationListeners)) {
			String[] names = settingEnabledNotificationListeners.split(":");
			for(String name: names) {
				final ComponentName componentName = ComponentName.unflattenFromString(name);
				if(componentName != null && componentName.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns the music stream volume as {"volume_current", "volume_max"}.
	 */
	public static DataMap getVolumeInfo(final Context context) {
		
		// Both values are read from the music stream only.
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int volumeCurrent =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		DataMap dataMap = new DataMap();
		dataMap.putInt("volume_current", volumeCurrent);
		dataMap.putInt("volume_max", volumeMax);
		return dataMap;
	}
	
	public static String findReceiverClass(Context context, String broadcastPackage) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// Returns the class name of the first ACTION_MEDIA_BUTTON receiver declared by the given
		// package, or null if it declares none; RemoteControlPlayer addresses its key broadcasts
		// to it.
		List<ResolveInfo> receiverList = pm.queryBroadcastReceivers(intent, 0);
		for(ResolveInfo info: receiverList) {
			if(broadcastPackage.equals(info.activityInfo.packageName)) {
				
				
				return info.activityInfo.name;
			
			}
		}
		return null;
	}
}
