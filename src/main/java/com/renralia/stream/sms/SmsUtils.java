package com.renralia.stream.sms;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;

/**
 * Sends the watch's SMS replies, and tells the default SMS app's notifications from others.
 */
public class SmsUtils {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From KitKat on, the system writes a message sent by an app that is not the default SMS app
     * into the sent box itself. threadId is the conversation's, or -1 for none.
     */
    public static void sendSmsForKitkat(Context context, String number, String body, long threadId) {
        SmsManager manager = SmsManager.getDefault();
        manager.sendMultipartTextMessage(number, null, manager.divideMessage(body), null, null);
    }

    /**
     * Before KitKat the sender writes the sent box.
     */
    public static void sendSmsForJellyBean(Context context, String number, String body) {
        SmsManager manager = SmsManager.getDefault();
        manager.sendMultipartTextMessage(number, null, manager.divideMessage(body), null, null);
        ContentValues values = new ContentValues();
        values.put("address", number);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("type", 2);
        context.getContentResolver().insert(android.net.Uri.parse("content://sms/sent"), values);
    }

    /**
     * A notification whose content intent the default SMS app made.
     */
    public static boolean isSmsNotification(Context context, Notification notification) {
        if (!hasKitKat() || notification.contentIntent == null) {
            return false;
        }
        String smsApp = Telephony.Sms.getDefaultSmsPackage(context);
        return smsApp != null && smsApp.equals(notification.contentIntent.getCreatorPackage());
    }
}
