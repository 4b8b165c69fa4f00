/*
 * Static helpers with no state. Sending splits the body into SMS-sized parts and hands each part
 * to SmsManager; the pre-KitKat path then records the whole text in the sent box, and hasKitKat
 * lets callers choose between the two paths. The pop-up switch is a shared-preference write, and
 * the notification check reads a boolean extra.
 */
package com.renralia.stream.sms;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

/**
 * Sends the watch's SMS replies, and tells the notifications that carry an SMS from others.
 */
public class SmsUtils {

    /**
     * Turns the watch's SMS pop-up on or off: the "message_sms" flag of the notification centre,
     * which NService reads.
     */
    public static void enableSmsPopup(Context context, boolean enabled) {
        // apply writes to disk in the background; readers of the same preferences in this process
        // see the new value at once.
        context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_sms", enabled).apply();
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From KitKat on, the system writes a message sent by an app that is not the default SMS app
     * into the sent box itself. threadId is the conversation's, or -1 for none.
     */
    public static void sendSmsForKitkat(Context context, String number, String body, long threadId) {
        sendParts(number, body);
    }

    /**
     * Before KitKat the sender writes the sent box.
     */
    public static void sendSmsForJellyBean(Context context, String number, String body) {
        // The parts are handed over before the row is written, whatever their outcome, since no
        // sent intent reports back.
        sendParts(number, body);
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        // In the SMS provider, type 2 marks a message as sent, and read 1 keeps the copy from
        // counting as unread. The whole body is stored as one row even when it went out in several
        // parts.
        values.put("type", 2);
        context.getContentResolver().insert(android.net.Uri.parse("content://sms/sent"), values);
    }

    private static void sendParts(String number, String body) {
        SmsManager manager = SmsManager.getDefault();
        // divideMessage returns one part when the text fits in a single SMS and more parts for
        // longer text. Each part is sent as its own message with no delivery report.
        for (String part : manager.divideMessage(body)) {
            manager.sendTextMessage(number, null, part, null, null);
        }
    }

    /**
     * A notification that carries an SMS: the app's own ones are marked with the extra "extra.sms".
     */
    public static boolean isSmsNotification(Context context, Notification notification) {
        Bundle extras = NotificationCompat.getExtras(notification);
        // A notification with no extras, or without the flag, is not treated as an SMS.
        return extras != null && extras.getBoolean("extra.sms", false);
    }
}
