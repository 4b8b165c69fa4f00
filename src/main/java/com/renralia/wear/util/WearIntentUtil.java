/*
 * Thin static wrappers that read a notification's group and sort fields through
 * NotificationCompat, so callers get them the same way on every API level, plus one helper that
 * copies remote-input results into a reply intent.
 */
package com.renralia.wear.util;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Notification fields the watch needs, on every API level, and the extras a reply intent needs.
 */
public class WearIntentUtil {

    /**
     * A Gmail reply also gets the results as plain extras of the fill-in intent, beside the
     * RemoteInput results added after this.
     */
    public static void addGmailExtras(Intent intent, Bundle results) {
        // Every key in results is copied onto the intent, overwriting any extra that has the same
        // name.
        intent.putExtras(results);
    }

    /**
     * The notification's group key; null when it is in no group.
     */
    public static String getGroupKey(Notification notification) {
        return NotificationCompat.getGroup(notification);
    }

    public static boolean isGroupSummary(Notification notification) {
        return NotificationCompat.isGroupSummary(notification);
    }

    /**
     * Null when it has none.
     */
    public static String getSortKey(Notification notification) {
        return NotificationCompat.getSortKey(notification);
    }
}
