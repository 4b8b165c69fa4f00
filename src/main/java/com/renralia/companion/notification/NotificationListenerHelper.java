/*
 * Checks whether this app appears in the secure setting that lists enabled notification listeners,
 * and opens the system screen where the user grants that access. The setting key is read by
 * reflection in the constructor. openListenerSettings registers SettingsChangeObserver on that
 * setting, and on a change that leaves this app enabled the observer unregisters itself and calls
 * the stored callback.
 */
package com.renralia.companion.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.renralia.companion.common.DebugLog;

import java.lang.reflect.Field;

public class NotificationListenerHelper {
    private final ContentObserver settingsObserver;
    private final Context context;
    private final String settingName;
    private final Uri settingUri;
    private OnListenerEnabledCallback listener;

    public NotificationListenerHelper(Context context) {
        // new Handler() binds to the constructing thread's Looper, so the constructor must run on
        // a thread that has one; onChange is delivered on that thread.
        settingsObserver = new SettingsChangeObserver(new Handler());
        this.context = context;
        // settingName is null when the field cannot be read, and isListenerEnabled then reports
        // true.
        this.settingName = readEnabledListenersKey();
        this.settingUri = Settings.Secure.getUriFor(settingName);
    }

    public void openListenerSettings(Activity activity, OnListenerEnabledCallback callback) {
        listener = callback;
        try {
            // The observer is registered only when a callback is given. notifyForDescendants false
            // watches this exact setting URI.
            if (listener != null) {
                ContentResolver contentResolver = context.getContentResolver();
                contentResolver.registerContentObserver(settingUri, false,
                        settingsObserver);
            }

            // This string equals the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
            Intent intent = new Intent(
                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity handles the action, the error is only logged, and only when
            // DebugLog.enabled is set. An observer registered above stays registered.
            if(DebugLog.enabled) {
                Log.e("NotificationUtil", e.getMessage(), e);
            }
        }
    }

    private String readEnabledListenersKey() {
        try {
            Class<?> secureClass = Class
                    .forName("android.provider.Settings$Secure");
            Field lockPatternEnable = secureClass
                    .getField("ENABLED_NOTIFICATION_LISTENERS");
            // The field is static, so get takes null as its instance. Any failure, such as the
            // field being absent, yields null.
            return (String) lockPatternEnable.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isListenerEnabled() {
        ContentResolver contentResolver = context.getContentResolver();
        String packageName = context.getPackageName();
        if (settingName != null && contentResolver != null && packageName != null) {

            String packageNames = Settings.Secure.getString(contentResolver,
                    settingName);
            DebugLog.logFormatted("NotificationUtil", "isNotificationListenerEnabled packageNames " + packageNames);
            // The setting is a colon-separated list of component names, and this is a plain
            // substring test on the package name. A null setting counts as not enabled.
            return (packageNames != null && packageNames.contains(packageName));
        }
        return true;
    }

    private class SettingsChangeObserver extends ContentObserver {
        public SettingsChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes that leave this app disabled keep the observer registered, so it runs again
            // on the next change.
            if (isListenerEnabled()) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.unregisterContentObserver(settingsObserver);
                }
                if (listener != null) {
                    listener.onListenerEnabled();
                }
            }
        }
    }

    public interface OnListenerEnabledCallback {
        void onListenerEnabled();
    }
}
