package com.renralia.stream;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.renralia.android.wearable.DataEvent;
import com.renralia.companion.CompanionApplication;
import com.renralia.watch.SyncDataHandler;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

/**
 * Listen to the events of "/notify/" data items on watch
 */
public class NotificationDataEventReceiver implements SyncDataHandler {

    /**
     * Pending paths to ignore the following DataItem event
     */
    private Set<String> pendingPaths = new HashSet<>();

    public NotificationDataEventReceiver() {
    }

    @Override
    public boolean isSyncUri(Uri uri) {
        return uri.getPath().startsWith("/notify/");
    }

    @Override
    public void onDataEvent(DataEvent dataEvent) {
        com.renralia.log.Logger.debug("NotificationDataEventReceiver", "Receive the dataEvent " + dataEvent.getDataItem().getUri() + " with type " + dataEvent.getType());
        try {
            // Type 2 is a deletion
            if (dataEvent.getType() == 2) {
                String path = dataEvent.getDataItem().getUri().getPath();
                // Each registered path suppresses one deletion only, and is then dropped.
                if (pendingPaths.contains(path)) {
                    // This deletion was registered beforehand, ignore it once
                    pendingPaths.remove(path);
                    return;
                }

                // Four segments carry an encoded notification key,
                // five segments carry package name, id and tag
                String[] segments = path.split("/");
                // For example, "/notify/com.example/12/null" splits into "", "notify",
                // "com.example", "12", "null". Paths with any other segment count are ignored.
                if (segments.length == 4) {
                    String key = URLDecoder.decode(segments[3], "UTF-8");

                    // Both cases send the same action. A receiver tells them apart by whether the
                    // "key" extra or the package/id/tag extras are present.
                    Intent intent = new Intent("cancel.notification.from.wear");
                    intent.putExtra("key", key);

                    CompanionApplication.getInstance().sendBroadcast(intent);
                } else if (segments.length == 5) {
                    String packageName = segments[2];
                    // A non-numeric id throws here. The catch below logs it, and nothing is
                    // broadcast.
                    int id = Integer.valueOf(segments[3]);
                    String tag = "null".equals(segments[4]) ? null : URLDecoder.decode(segments[4], "UTF-8");

                    Intent intent = new Intent("cancel.notification.from.wear");
                    intent.putExtra("packageName", packageName);
                    intent.putExtra("id", id);
                    intent.putExtra("tag", tag);

                    CompanionApplication.getInstance().sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            com.renralia.log.Logger.error("NotificationDataEventReceiver", "Fail to delete notification", e);
        }
    }

    /**
     * Prepare to receive a delete data item event that is caused by us, so that it is ignored
     *
     * @param path path of pending data item
     */
    public void ignoreDeletePath(String path) {
        // Paths are kept in a set, so registering the same path twice still ignores only one
        // deletion.
        pendingPaths.add(path);
    }


    @SuppressLint("NewApi")
    public static boolean isSameKey(StatusBarNotification sbn, String key) {
        // Before Lollipop there is no notification key, so this is always false there.
        return key != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && key.equals(sbn.getKey());
    }


    /**
     * Whether the notification we delete is the same one we receive from noti listener
     *
     * @param packageName Package name from the watch
     * @param id          id from the watch
     * @param tag         tag from the watch
     * @param sbn         StatusBarNoti from the listener
     * @return yes or not
     */
    public static boolean isSameNotification(String packageName, int id, String tag, StatusBarNotification sbn) {
        // A null package name never matches. A null tag matches only a notification without a tag.
        return packageName != null && packageName.equals(sbn.getPackageName())
                && id == sbn.getId()
                && (tag == null ? sbn.getTag() == null : tag.equals(sbn.getTag()));
    }

}
