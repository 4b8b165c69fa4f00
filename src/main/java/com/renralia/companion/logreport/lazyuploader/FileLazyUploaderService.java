/*
 * Runs FileLazyUploader.upload on the IntentService worker thread, using the intent's "key" extra
 * as the upload source, and records the resulting message through LogManager.logEvent.
 * scheduleAutoUpload starts an hourly inexact alarm that delivers this service with key "AUTO".
 */
package com.renralia.companion.logreport.lazyuploader;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.renralia.watch.support.LogManager;

public class FileLazyUploaderService extends IntentService {
	private static final String defaultKey = null;

	public FileLazyUploaderService() {
		super("FileLazyUploaderService");
	}
	
	public FileLazyUploaderService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing extra falls back to defaultKey, which is null, so upload then receives a null
		// source.
		String key = intent.getStringExtra("key");
		if (key == null) {
			key = defaultKey;
		}

		Log.i("FileLazyUploaderService", "FileLazyUploaderService invoked with key: " + key);

		String logMessage;
		// Exceptions are turned into a message, so the service still logs an outcome when upload
		// throws.
		try {
			logMessage = FileLazyUploader.getInstance().upload(this, key);
		} catch (Exception e) {
			logMessage = "Error when upload: " + e.getMessage();
		}

		LogManager logManager = LogManager.getInstance();
		if (logManager != null) {
			logManager.logEvent("FileLazyUploaderService", logMessage);
		}
	}

	public static void scheduleAutoUpload(Context context) {
		Intent serviceIntent = new Intent(context, FileLazyUploaderService.class);
		serviceIntent.putExtra("key", "AUTO");
		// The fixed request code 0 and FLAG_UPDATE_CURRENT make repeated calls yield the same
		// PendingIntent, so scheduling again replaces the alarm rather than adding a second one.
		PendingIntent pendingIntent =
			PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The first run comes about one minute after now on the elapsed-realtime clock and then
		// roughly hourly. ELAPSED_REALTIME_WAKEUP wakes the device for it.
		long firstTimeMs = SystemClock.elapsedRealtime() + 60 * 1000;
		long intervalMs = 60 * 60 * 1000;
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTimeMs, intervalMs, pendingIntent);
		Log.i("FileLazyUploaderService", String.format("Auto file uploading started in %d ms and run by every %d ms", firstTimeMs, intervalMs));
	}
}
