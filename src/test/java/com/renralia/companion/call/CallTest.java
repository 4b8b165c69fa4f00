/*
 * Drives the app's call handling from both sides. Phone-state broadcasts and simulated locations
 * go in through Robolectric shadows, watch commands go in as signed messages through send, and the
 * tests read back the messages and data items the WatchStandIn received. Setup grants the
 * permissions, seeds contact 7 with a 60×60 red PNG, marks the SIM ready and places the device at
 * 0 m. It waits for the contact cache and only then pairs the watch, so every test starts with
 * Anna resolvable and a live link. Helpers decode the parcel layout of call messages, count
 * messages by exact path and check ACTION_CALL intents.
 */
package com.renralia.companion.call;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.companion.R;
import com.renralia.companion.contacts.ContactManager;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ContactsHost;
import com.renralia.companion.host.ParcelHost;
import com.renralia.companion.host.TelephonyHost;
import com.renralia.companion.view.DualCardDialog;
import com.renralia.standin.WatchStandIn;
import com.renralia.watch.apps.incall.RemindCallActivity;
import com.renralia.wear.contacts.ContactInfo;
import com.renralia.wear.contacts.MessageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The watch's telephony, from the app's start on a device with a SIM, a location and the contact
 * Anna with a photo: incoming calls, the watch's call actions, dialling and dual SIM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ParcelHost.class, TelephonyHost.class})
public class CallTest {
    // Both Anna's stored number and the caller number put into RINGING broadcasts, so number
    // lookups during a call resolve to Anna.
    private static final String ANNA = "13800000001";
    // Base path of incoming-call traffic; sub-paths such as /headset_state and /quick_reply are
    // appended to it, while count(CALL) matches only the bare path.
    private static final String CALL = "/incomingcall/incoming_call";

    private Application app;
    private WatchStandIn watch;
    private AudioManager audio;
    // The app's own key signature; send passes it with every message, so commands arrive under the
    // app's own package and signature.
    private String signature;

    @Before
    public void startWithAnnaAndALocation() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.SEND_SMS,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SYSTEM_ALERT_WINDOW,
                Manifest.permission.VIBRATE);
        ContactsHost device = ContactsHost.serve();
        // Contact id 7 is also the key of the photo stored below, which links the PNG to Anna.
        device.addContact(7, "Anna", ANNA, false);
        // A plain red 60-pixel square, so watchGetsTheCallersPhoto can check width and a centre
        // pixel after the PNG round trip.
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        device.photos.put(7L, png.toByteArray());
        // Notifying the contacts URI tells the app's observers that rows are present, which lets
        // the contact cache load.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Sets the starting location at 0 m; leavingThePlaceRemindsToCallBack measures its moves
        // from here.
        locate(0);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The cache must be loaded before pairing, so that call messages sent later can already
        // carry Anna's name and photo flag.
        waitFor("the contact cache", () -> ContactManager.getInstance().getContacts() != null);
        watch = AppHost.pairWatch(app);
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
    }

    @Test
    public void incomingCallIsShownAnsweredAndEnded() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // One RINGING broadcast yields two messages on the bare call path, start_call without a
        // photo and then update_call with one, plus a headset-state message; waiting on all three
        // avoids racing the later ones.
        waitFor("the call's photo", () -> count(CALL) == 2 && watch.lastMessage(CALL + "/headset_state") != null);
        // The phone state is stored as a data item rather than a message; its key is the path with
        // the "wear:" prefix.
        DataMap state = DataMap.fromByteArray(watch.lastDataItem("wear:" + CALL + "/phone_state_change").getData());
        assertEquals("RINGING", state.getString("state"));
        assertContact(0, "start_call", ANNA, "Anna", false);
        assertContact(1, "update_call", ANNA, "Anna", true);
        // The headset-state payload is compared byte for byte with the three bytes the app sends.
        assertArrayEquals(new byte[] {0, 0, 1}, watch.lastMessage(CALL + "/headset_state").getData());

        // RINGING is repeated before OFFHOOK; waiting for exactly three call messages shows the
        // repeat adds none and OFFHOOK adds accept_call, which carries neither number nor name.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        waitFor("the answer", () -> count(CALL) == 3);
        assertContact(2, "accept_call", null, null, false);
        // The mode is set to IN_CALL before IDLE, so that the final assertion shows the app
        // resetting it to NORMAL when the call ends.
        audio.setMode(AudioManager.MODE_IN_CALL);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        waitFor("the end", () -> watch.lastMessage(CALL + "/reject_call_action") != null);
        // The call's end reaches the watch as reject_call_action with the single byte -1.
        assertArrayEquals(new byte[] {-1}, watch.lastMessage(CALL + "/reject_call_action").getData());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void watchSilencesTheRingerUntilTheCallEnds() {
        // The ringer mode and a ring volume of 5 are recorded first, so the restore at the end has
        // a known value to return to.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // The silence action is sent while the phone is ringing; it sets silent mode and drops the
        // ring volume to 0.
        send(CALL + "/silent_phone_action", new byte[0]);
        waitFor("the silence", () -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        // On IDLE the ringer mode comes back at once, but the volume stays at 0 until a later
        // restore.
        waitFor("the ringer", () -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        // The service's thread posts the restore: the clock moves on until it has run, 4 s after IDLE.
        long idle = SystemClock.uptimeMillis();
        // Each poll moves the main looper's clock 100 ms forward, so the delayed restore comes due
        // after about 40 polls.
        waitFor("the volume", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return audio.getStreamVolume(AudioManager.STREAM_RING) == 5;
        });
        // Proves the restore waited at least 4000 ms of looper time after IDLE, not just one poll.
        assertTrue(SystemClock.uptimeMillis() - idle >= 4000);
    }

    @Test
    public void quickReplySendsTheTextAndKeepsItInTheOutbox() {
        // The empty reply goes first; only the second one's text is the last SMS sent.
        send(CALL + "/quick_reply", parcel(new MessageInfo(ANNA, "")));
        send(CALL + "/quick_reply", parcel(new MessageInfo(ANNA, "In a meeting")));
        waitFor("the text", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals(ANNA, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("In a meeting", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        int rows = 0;
        // Every insert the resolver recorded is scanned, and only those into the SMS outbox are
        // checked and counted.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if ("content://sms/outbox".equals(insert.getUri().toString())) {
                ContentValues values = insert.getContentValues();
                assertEquals(ANNA, values.getAsString("address"));
                assertEquals("In a meeting", values.getAsString("body"));
                assertEquals(2, (int) values.getAsInteger("type"));
                rows++;
            }
        }
        // Exactly one outbox row, so the empty reply sent no text and wrote no row.
        assertEquals(1, rows);
    }

    @Test
    public void rejectAndRemindLaterEndTheCallThroughTheFactory() {
        // Both actions carry empty payloads, and each leads to one end-call attempt, logged by
        // InCallingMessageReceiver.
        send(CALL + "/reject_call_action", new byte[0]);
        send(CALL + "/remind_time_action", new byte[0]);
        // This host's telephony binder has no endCall, so the hidden call can't end it.
        waitFor("both end calls", () -> ShadowLog.getLogsForTag("InCallingMessageReceiver").stream()
                .filter(log -> log.msg.equals("end call result :false")).count() == 2);
        // The failed reflective lookup is logged by SupportTelephonyInterface, with a message
        // starting with the exception's class name.
        assertTrue(ShadowLog.getLogsForTag("SupportTelephonyInterface").stream()
                .anyMatch(log -> log.msg.startsWith("NoSuchMethodException")));
    }

    @Test
    public void leavingThePlaceRemindsToCallBack() {
        ContactInfo anna = new ContactInfo();
        anna.setPhoneNumber(ANNA);
        anna.setNickName("Anna");
        // Anna's ContactInfo is parcelled to bytes, which are the format the app reads from this
        // path.
        send(CALL + "/remind_leave_action", parcel(anna));
        // A SupportTelephonyInterface log means the action's end-call attempt has run, so the
        // reminder is set before the location moves.
        waitFor("the end call", () -> !ShadowLog.getLogsForTag("SupportTelephonyInterface").isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 5 m north of the start is not far enough for a reminder; 50 m is, and it is posted with
        // the tag "incall_notifi" plus the number and id 0.
        locate(5);
        assertNull(shadowOf(notifications).getNotification("incall_notifi" + ANNA, 0));
        locate(50);
        Notification reminder = shadowOf(notifications).getNotification("incall_notifi" + ANNA, 0);
        assertEquals(app.getString(R.string.remind_call), shadowOf(reminder).getContentTitle());
        // The text joins name and number with a single space.
        assertEquals("Anna " + ANNA, shadowOf(reminder).getContentText());

        // Opening the reminder's saved intent builds RemindCallActivity; that cancels the
        // notification and starts an ACTION_CALL to Anna.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(RemindCallActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(RemindCallActivity.class, open).setup();
        assertNull(shadowOf(notifications).getNotification("incall_notifi" + ANNA, 0));
        assertCall("tel:" + ANNA);
    }

    @Test
    public void watchDialsAndToastsWithoutADialer() {
        // The first dial resolves to an activity, so it is started as ACTION_CALL for the dialled
        // number.
        send("/call/call_to", "10086".getBytes());
        waitFor("the call", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertCall("tel:10086");
        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // second dial finds no dialler and the app shows the not-found toast instead.
        shadowOf(app).checkActivities(true);
        send("/call/call_to", "10086".getBytes());
        waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.start_activity_notfind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchGetsTheCallersPhoto() {
        // The unknown number is sent first; a count of exactly one photo message shows only Anna's
        // lookup was answered.
        send("/call/query_contact_photo", "5550000".getBytes());
        send("/call/query_contact_photo", ANNA.getBytes());
        waitFor("the photo", () -> watch.lastMessage("/call/contact_photo") != null);
        assertEquals(1, count("/call/contact_photo"));
        byte[] data = watch.lastMessage("/call/contact_photo").getData();
        // The bytes are decoded back to a bitmap, and its width and centre pixel must match the
        // seeded red 60×60 photo.
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(60, photo.getWidth());
        assertEquals(Color.RED, photo.getPixel(30, 30));
    }

    @Test
    public void watchTurnsBluetoothScoOff() {
        // SCO is switched on first, so turning it off is observable; the wait is on the call mode,
        // which is set along with it.
        audio.setBluetoothScoOn(true);
        send("/call/close_bt_sco", new byte[0]);
        waitFor("the call mode", () -> audio.getMode() == AudioManager.MODE_IN_CALL);
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void twoSimsAreToldAndSetUpOnce() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the default phone count the query only writes an OutCallMessageReceiver log and
        // sends no answer; waiting for that log keeps it from overlapping the change to two SIMs.
        send("/call/query_dual_card", new byte[0]);
        waitFor("the one-SIM query", () -> !ShadowLog.getLogsForTag("OutCallMessageReceiver").isEmpty());
        shadowOf(telephony).setPhoneCount(2);
        send("/call/query_dual_card", new byte[0]);
        // With two SIMs the watch gets one is_dual_card answer, and a DualCardDialog is shown on
        // the phone.
        waitFor("the dual card", () -> watch.lastMessage("/call/is_dual_card") != null);
        assertEquals(1, count("/call/is_dual_card"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DualCardDialog && dialog.isShowing());

        // The set button dismisses the dialog and opens the system's phone-account settings.
        dialog.findViewById(R.id.dual_card_set).performClick();
        assertFalse(dialog.isShowing());
        Intent accounts = shadowOf(app).getNextStartedActivity();
        assertEquals(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS, accounts.getAction());
        // A third query is answered again, but shown dialogs stay at one, so the dialog appears
        // only once.
        send("/call/query_dual_card", new byte[0]);
        waitFor("the second answer", () -> count("/call/is_dual_card") == 2);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private void phoneState(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra("state", state);
        // Only RINGING broadcasts carry the incoming number, here always Anna's.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            intent.putExtra("incoming_number", ANNA);
        }
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's fix, the given metres north of fix A. */
    private void locate(int metres) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Dividing by 111195, the metres in one degree of latitude on a sphere of radius 6371 km,
        // turns metres into degrees; 50 m adds about 0.00045° to 39.9.
        fix.setLatitude(39.9 + metres / 111195.0);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The location update is delivered to listeners on the main looper before the caller
        // checks notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String path, byte[] data) {
        watch.sendMessage(app.getPackageName(), signature, path, data);
    }

    private int count(String path) {
        // Matches paths exactly, so sub-paths under the call path are never counted with it.
        return (int) watch.messages.stream().filter(m -> m.getPath().equals(path)).count();
    }

    private void assertCall(String uri) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
    }

    /** The n-th contact sent on the call path: command, number, name, and whether a photo came. */
    private void assertContact(int n, String command, String number, String name, boolean photo) {
        // Takes the n-th message on the bare call path in arrival order; get() fails the test if
        // fewer than n+1 have arrived.
        byte[] data = watch.messages.stream().filter(m -> m.getPath().equals(CALL)).skip(n).findFirst().get().getData();
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        // Rewinds after unmarshall so reading starts at the front; the fields must be read in the
        // order the app wrote them.
        parcel.setDataPosition(0);
        assertEquals(command, parcel.readString());
        assertEquals(number, parcel.readString());
        assertEquals(name, parcel.readString());
        assertEquals(photo, parcel.readInt() > 0);
        parcel.recycle();
    }

    private static byte[] parcel(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        // Flags 0 and marshall give the raw parcel bytes, the same form that assertContact
        // unmarshalls on the way back.
        value.writeToParcel(parcel, 0);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }
}
