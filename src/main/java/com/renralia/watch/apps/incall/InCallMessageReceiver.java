/*
 * Carries out on the phone the action a user picks on the watch for an incoming call: answer,
 * reject, silence the ringer, end the call and reply by SMS, or end the call and get a reminder
 * once the phone has moved. Each message path maps to endCall, answerCall, silencePhone or a
 * parcel-decoding handler. Silencing saves the original ringer mode and ring volume in public
 * statics, which PhoneStateIntentService reads to restore them when the call goes idle. The remind
 * path registers a CallLocationListener that later posts a notification; RemindCallActivity
 * rebuilds that notification's tag and id to cancel it.
 */
package com.renralia.watch.apps.incall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.log.Logger;
import com.renralia.companion.R;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.info.CompanionLocation;
import com.renralia.companion.info.GeoLocationCallback;
import com.renralia.speech.location.Coordinate;
import com.renralia.speech.location.Location;
import com.renralia.stream.sms.SMS;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.wear.contacts.ContactInfo;
import com.renralia.wear.contacts.MessageInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 接受来电消息
 *
 */
public class InCallMessageReceiver implements MessageListener {

    /**
     * Saved by silencePhone before muting and read back by PhoneStateIntentService on the idle
     * state. They are static because that service holds no reference to this receiver.
     */
    public static int originalRingerMode;
    public static int originalVolume;
    /**
     * Set by the first silence request and cleared by PhoneStateIntentService when the call goes
     * idle. While it is true, repeat silence requests do nothing and the retry loop may keep
     * running.
     */
    public static boolean silentModeActive = false;
    NotificationManager notificationManager;
    private Context context;
    private CompanionLocation companionLocation;

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent event) {
        final String msgPath = event.getMessage().getPath();
        // Kept for showRemindNotification, which runs later from a location callback with no event
        // at hand.
        context = event.getContext();
        Log.d("InCallingMessageReceiver", "Path: " + msgPath);
        // The call is ended before the SMS is sent, so the reply goes out after the caller has
        // been dropped.
        if ("/incomingcall/incoming_call/quick_reply".equals(msgPath)) {
            endCall(event.getContext());
            handleQuickReply(event);
            return;
        }
        if ("/incomingcall/incoming_call/reject_call_action".equals(msgPath)
                || "/incomingcall/incoming_call/remind_time_action".equals(msgPath)) {
            endCall(event.getContext());
            return;
        }
        if ("/incomingcall/incoming_call/answer_call_action".equals(msgPath)) {
            answerCall(event.getContext(), event.getMessage().getData());
            return;
        }
        if ("/incomingcall/incoming_call/silent_phone_action".equals(msgPath)) {
            silencePhone(event.getContext());
            return;
        }
        if ("/incomingcall/incoming_call/remind_leave_action".equals(msgPath)) {
            endCall(event.getContext());
            handleRemindLeave(event);
        }
    }

    private void handleQuickReply(MessageRouter.MessageEvent event) {
        byte[] data = event.getMessage().getData();
        Parcel parcel = Parcel.obtain();
        // writeByteArray prefixes the bytes with a 4-byte length. Moving to position 4 skips that
        // prefix, so MessageInfo reads the payload bytes themselves.
        parcel.writeByteArray(data);
        parcel.setDataPosition(4);
        MessageInfo messageInfo = MessageInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        String message = messageInfo.getMessage();
        String number = messageInfo.getNumber();
        Logger.debug("InCallingMessageReceiver", "message = " + message
                + ", number = " + number);
        // Text and number must both be non-empty. Otherwise the call is still ended but no SMS
        // goes out.
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(number)) {
            sendSms(event.getContext(), message, number);
        }
    }

    private void handleRemindLeave(MessageRouter.MessageEvent event) {
        byte[] data = event.getMessage().getData();
        Parcel parcel = Parcel.obtain();
        parcel.writeByteArray(data);
        // Same 4-byte length skip as in handleQuickReply, here decoding a ContactInfo.
        parcel.setDataPosition(4);
        ContactInfo contactInfo = ContactInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        handleRemindLocation(contactInfo);
    }

    /**
     * 根据当前位置提醒
     */
    private void handleRemindLocation(ContactInfo contactInfo) {
        String number = contactInfo.getPhoneNumber();
        Logger.debug("InCallingMessageReceiver", "number = " + number);
        if (!TextUtils.isEmpty(number)) {
            companionLocation = CompanionLocation.getInstance();
            // The reference point is the last known location at the moment the reminder is
            // requested; the listener measures each later fix against it.
            Location location = companionLocation.getLastLocation();

            Logger.debug("InCallingMessageReceiver",
                    "location = " + location.getFullAddress());

            Coordinate coordinate = location.getCoordinate();
            CallLocationListener callLocationListener = new CallLocationListener(
                    contactInfo, coordinate);
            // The listener stays registered until a fix lies far enough away; it removes itself
            // only in onLocationReceived.
            companionLocation.addLocationCallback(callLocationListener);
        }
    }

    public void showRemindNotification(ContactInfo contactInfo) {
        String number = contactInfo.getPhoneNumber();
        String name = contactInfo.getNickName();
        // With no nickname the body is just the number, for example "5551234567"; otherwise it is
        // the nickname, a space and the number.
        String body = TextUtils.isEmpty(name) ? number : name + " " + number;
        // The id is also the PendingIntent request code, so numbers with different ids keep
        // separate pending intents, and FLAG_CANCEL_CURRENT replaces the one for a repeated id.
        int requestCode = extractNotificationId(number);
        Logger.debug("InCallingMessageReceiver", "show notifiId =" + requestCode);
        Intent intent = new Intent(context, RemindCallActivity.class);
        intent.putExtra("number", number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, requestCode,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setSmallIcon(R.drawable.call)
                .setContentTitle(
                        context.getResources().getString(R.string.remind_call))
                .setContentText(body).setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis()).setOngoing(false)
                .setAutoCancel(true);

        // This tag and id pair must match what RemindCallActivity computes from the "number"
        // extra, or its cancel call will not remove this notification.
        String tag = "incall_notifi" + number;

        notificationManager.notify(tag, requestCode, builder.build());
    }

    /**
     * Takes the four characters before the last one. For "5551234567" (length 10), substring(5, 9)
     * gives "3456", which parses to 3456. Numbers shorter than 5 characters, or whose slice is not
     * an integer (such as "2-34" from "12-345"), yield 1. RemindCallActivity has an identical copy
     * that must stay in step.
     */
    private int extractNotificationId(String number) {
        int length = number.length();
        if (length < 5) {
            return 1;
        }
        String id = number.substring(length - 5, length - 1);
        int retVal = 1;
        try {
            retVal = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    private void silencePhone(Context context) {
        // Only the first request saves the original mode and volume, so a repeat request does not
        // overwrite them with silent values.
        if (!silentModeActive) {
            silentModeActive = true;

            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            originalRingerMode = audioManager.getRingerMode();
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            DebugLog.logFormatted("InCallingMessageReceiver", "origin mode " + originalRingerMode
                    + " origin volumn " + originalVolume
                    + " we need to silentPhone.");

            // The Handler binds to the calling thread's looper. The counter is shared across
            // reposts of the same runnable.
            final Handler handler = new Handler();
            final AtomicInteger atomicInteger = new AtomicInteger(0);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first run is immediate, and incrementAndGet() < 5 allows at most four
                    // attempts 200 ms apart. The loop stops early once the ringer reads silent or
                    // silentModeActive is cleared.
                    if (silentModeActive && atomicInteger.incrementAndGet() < 5) {
                        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                            Logger.debug("InCallingMessageReceiver", "Try the method silent at "
                                    + String.valueOf(atomicInteger));
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            if (originalVolume != 0) {
                                audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                            }
                            handler.postDelayed(this, 200);
                        }
                    }
                }
            });
        }
    }

    private void sendSms(Context context, String body, String address) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // divideMessage splits a body longer than one SMS into parts, and each part is sent
            // separately without sent or delivery callbacks.
            ArrayList<String> parts = smsManager.divideMessage(body);
            for (String part : parts) {
                smsManager.sendTextMessage(address, null, part, null, null);
            }

            // The full body is stored once in the outbox provider, not once per part.
            ContentValues values = new ContentValues();
            values.put("date", System.currentTimeMillis());
            values.put("read", 1);
            values.put("type", 2);
            values.put("address", address);
            values.put("body", body);
            context.getContentResolver().insert(SMS.OUTBOX_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e("InCallingMessageReceiver", "Failed to send a text message:  " + e);
        }
    }

    /***
     * 用来实际执行电话接听行为 .
     */
    public void answerCall(Context context, byte[] data) {
        if (context != null) {
            // data[0] is only logged; the payload is not passed on to the answer action.
            Log.d("InCallingMessageReceiver", "acceptCall..." + context + " data :" + (data.length > 0 ? data[0] : -1));
            InCallInterfaceFactory.create(context).answerCall();
        } else {
            Log.e("InCallingMessageReceiver", "Can't answer call since application context is null...");
        }
    }

    private void endCall(Context context) {
        if (context != null) {
            Log.d("InCallingMessageReceiver", "end call result :" + InCallInterfaceFactory.create(context).endCall());
        } else {
            Log.e("InCallingMessageReceiver", "Can't end call since application context is null...");
        }
    }

    /**
     * Posts a single reminder once the phone has moved away from the point where the call was
     * dropped. It reads the outer companionLocation field, which handleRemindLocation sets before
     * registering it.
     */
    class CallLocationListener implements GeoLocationCallback {
        private Coordinate location;
        private ContactInfo contact;

        public CallLocationListener(ContactInfo contact, Coordinate coordinate) {
            this.contact = contact;
            this.location = coordinate;
        }

        @Override
        public void onLocationReceived(Location loaction, String text) {
            Coordinate currentCoord = loaction.getCoordinate();
            double m = companionLocation.getDistance(location.getLongitude(),
                    location.getLatitude(), currentCoord.getLongitude(),
                    currentCoord.getLatitude());
            // The threshold of 10 is in whatever unit getDistance returns. The listener removes
            // itself before notifying, so each dropped call produces one reminder.
            if (m > 10) {
                companionLocation.removeLocationCallback(this);
                showRemindNotification(contact);
            }
        }

        @Override
        public void onFailed() {
            Logger.error("InCallingMessageReceiver", "onFail");
        }
    }
}
