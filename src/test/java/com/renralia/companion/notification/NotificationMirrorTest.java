/*
 * Drives the app's notification mirroring end to end under Robolectric. Setup installs labelled
 * packages, makes SMS_APP the default SMS package, grants listener access and binds NService;
 * post() then does the system's work by adding an active notification to the listener shadow and
 * calling onNotificationPosted. Whatever reaches the paired WatchStandIn is read back as a DataMap
 * at the wear:/notify/ path built from StreamManagerReceiver's key, through AppHost.waitFor
 * because delivery is asynchronous. Commands from the watch enter through fromWatch with the app's
 * own signature, and the tests then check the phone side: cancelled notifications, started
 * activities, broadcast replies, sent texts and the blacklist. Tests that expect nothing to arrive
 * post one notification that does arrive and count on the link keeping order.
 */
package com.renralia.companion.notification;

import static com.renralia.companion.host.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.support.v4.app.RemoteInput;

import com.renralia.android.wearable.AppKeyGen;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.android.wearable.proto.model.DataItemProto;
import com.renralia.companion.MessageActivity;
import com.renralia.companion.NotificationConfig;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.host.AppHost;
import com.renralia.companion.host.ReadOnlyProvider;
import com.renralia.companion.host.TelephonyHost;
import com.renralia.standin.WatchStandIn;
import com.renralia.stream.NService;
import com.renralia.stream.StreamManagerReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Notifications mirrored to the watch, from the app's start: the user has granted the notification
 * access, and the test does the system's part for NService (binding it, posting and removing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TelephonyHost.class)
public class NotificationMirrorTest {
    /**
     * Ordinary chat package whose notifications pass every filter; its label "Chat" is what the
     * watch item must carry as hll_app_name.
     */
    private static final String CHAT = "com.example.chat";
    /**
     * Made the default SMS package in setup, so the message_sms preference and the SMS-specific
     * item fields apply to it.
     */
    private static final String SMS_APP = "com.example.sms";
    private Application app;
    private String signature;
    private WatchStandIn watch;
    /**
     * Created through Robolectric but bound by hand in setup, so onBind runs before any post.
     */
    private NService service;
    /**
     * Shadow of the service that holds the active notifications; getActiveNotifications and
     * cancelNotification work against this list.
     */
    private ShadowNotificationListenerService listener;

    /** The device's text messages: the inbox rows, newest first by date. */
    public static class SmsProvider extends ReadOnlyProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test that adds rows share
         * one cursor; columns are address, body, date and read.
         */
        static final MatrixCursor inbox = new MatrixCursor(new String[] {"address", "body", "date", "read"});

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets this same cursor whatever its uri, projection, selection or order,
            // so "newest first" holds only if rows are added in that order.
            return inbox;
        }

    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Read once per test from AppKeyGen for the app's own package name.
        signature = AppKeyGen.getAppKey(app, app.getPackageName()).signature;
        // Each installed package has a non-localized label, which is where the item's app name
        // comes from; the two messenger packages are used by the gathering and repost test.
        install(CHAT, "Chat");
        install(SMS_APP, "Messages");
        install("com.tencent.mm", "WeChat");
        install("com.tencent.mobileqq", "QQ");
        // Set before the watch pairs, so the SMS preference filter and the blacklist mapping of
        // the system messaging package both see SMS_APP.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        // Writes the flattened NService component into the secure setting that lists enabled
        // listeners, which is how notification access is granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NService.class).flattenToString());
        watch = AppHost.pairWatch(app);
        // create() only; the bind with the listener interface action follows by hand, as the
        // system would do it.
        service = Robolectric.buildService(NService.class).create().get();
        service.onBind(new Intent(NService.SERVICE_INTERFACE).setComponent(new ComponentName(app, NService.class)));
        listener = shadowOf(service);
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The system's part: the notification becomes active and the listener is told. */
    private StatusBarNotification post(String packageName, int id, Notification notification) {
        // addActiveNotification returns the key under which the notification now shows in
        // getActiveNotifications.
        String key = listener.addActiveNotification(packageName, id, notification);
        // The posted object is read back from the active list so the test and the service hold the
        // same StatusBarNotification.
        StatusBarNotification sbn = active(key);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    /** The newest active notification with the key; null for none. */
    private StatusBarNotification active(String key) {
        // Scans the whole list and keeps the last match, so when a key appears twice the later
        // entry wins; null means the notification is no longer active.
        StatusBarNotification found = null;
        for (StatusBarNotification sbn : service.getActiveNotifications()) {
            found = sbn.getKey().equals(key) ? sbn : found;
        }
        return found;
    }

    private static NotificationCompat.Builder chat(String title, String text) {
        // Shared builder with a small icon set; tests pass null title and text to get a
        // notification with neither.
        return new NotificationCompat.Builder(RuntimeEnvironment.getApplication()).setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title).setContentText(text);
    }

    private static String path(StatusBarNotification sbn) {
        // Example: a chat notification maps to wear:/notify/com.example.chat/ followed by the
        // URI-encoded StatusBarNotification key, as the first test asserts.
        return new Uri.Builder().scheme("wear").path("/notify/" + StreamManagerReceiver.buildNotificationKey(sbn)).build()
                .toString();
    }

    private DataMap item(StatusBarNotification sbn) {
        // Waits until the watch holds an item at the path, then decodes the most recent version; a
        // deleted item has null data.
        waitFor("the item on the watch", () -> watch.lastDataItem(path(sbn)) != null);
        return DataMap.fromByteArray(watch.lastDataItem(path(sbn)).getData());
    }

    private void fromWatch(String path, byte[] data) {
        watch.sendMessage(app.getPackageName(), signature, path, data);
    }

    /**
     * Counts every notify entry the watch has received, so a repost or a deletion of the same path
     * counts again.
     */
    private int notifyItems() {
        int count = 0;
        for (DataItemProto item : watch.dataItems) {
            count += item.getPath().startsWith("wear:/notify/") ? 1 : 0;
        }
        return count;
    }

    /** Posts a notification that goes through; the link keeps the order, so it reaches the watch last. */
    private void assertNothingBefore() {
        // Uses id 99 so it cannot collide with the ids the callers post.
        StatusBarNotification last = post(CHAT, 99, chat("Anna", "Last").build());
        // item() returns only once this notification has arrived; by then, earlier notifications
        // would have arrived too.
        item(last);
        // One item means none of the notifications posted before this call produced any entry.
        assertEquals(1, notifyItems());
    }

    @Test
    public void notificationGoesToTheWatchWithItsAppLabel() {
        StatusBarNotification sbn = post(CHAT, 1, chat("Anna", "Lunch?").build());
        // The path's key part is the package followed by the encoded notification key.
        assertEquals("/notify/com.example.chat/" + Uri.encode(sbn.getKey()), Uri.parse(path(sbn)).getPath());
        DataMap item = item(sbn);
        // hll_pkg and hll_id carry the posting package and id exactly; title and text arrive as
        // HTML, so the test only checks containment.
        assertEquals(CHAT, item.getString("hll_pkg"));
        assertEquals(1, item.getInt("hll_id"));
        assertTrue(item.getString("title_html").contains("Anna"));
        assertTrue(item.getString("text_html").contains("Lunch?"));
        assertEquals("Chat", item.getString("hll_app_name"));
    }

    @Test
    public void filteredNotificationsDoNotReachTheWatch() {
        // Ongoing notifications are dropped.
        post(CHAT, 1, chat("Anna", "ongoing").setOngoing(true).build());
        Bundle disallow = new Bundle();
        // An extra under this key set to true keeps the notification off the watch.
        disallow.putBoolean("disallow.fitwear", true);
        post(CHAT, 2, chat("Anna", "not for the watch").addExtras(disallow).build());
        // Neither title nor text: nothing to show, dropped.
        post(CHAT, 3, chat(null, null).build());
        // With message_sms false, notifications from the default SMS package are dropped.
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_sms", false).commit();
        post(SMS_APP, 4, chat("10086", "sms off").build());
        // The blacklist is written before the package is installed, so it takes effect from its
        // first notification.
        NotificationConfig.rewriteBlacklist(app, "com.example.blocked");
        install("com.example.blocked", "Blocked");
        post("com.example.blocked", 5, chat("Anna", "blocked").build());
        // message_preview false drops the next notification; it is turned back on below so that
        // assertNothingBefore's notification gets through.
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_preview", false).commit();
        post(CHAT, 6, chat("Anna", "preview off").build());
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_preview", true).commit();
        assertNothingBefore();
    }

    @Test
    public void removalOnEitherSideRemovesTheOther() {
        StatusBarNotification sbn = post(CHAT, 1, chat("Anna", "Lunch?").build());
        item(sbn);
        // Cancel first and then report the removal, in the order the system uses, so the
        // notification has already left the active list when the service hears of it.
        service.cancelNotification(sbn.getKey());
        service.onNotificationRemoved(sbn);
        // A deletion reaches the watch as an item at the same path with null data.
        waitFor("the deletion on the watch", () -> watch.lastDataItem(path(sbn)).getData() == null);

        StatusBarNotification second = post(CHAT, 2, chat("Anna", "Dinner?").build());
        item(second);
        // The watch deleting the item (null data) must make the phone cancel the notification,
        // seen as its key leaving the active list.
        watch.sendDataItem(app.getPackageName(), signature, path(second), null, null);
        waitFor("the cancel on the phone", () -> active(second.getKey()) == null);
    }

    @Test
    public void openOnPhoneSendsTheContentIntentOrDeletesAGoneItem() throws Exception {
        Intent content = new Intent(app, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Auto-cancel is set, so opening it from the watch also removes it from the phone.
        StatusBarNotification sbn = post(CHAT, 1, chat("Anna", "Lunch?").setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, 0, content, 0)).build());
        item(sbn);
        // The open request names the package, the id and the key; the second half reuses the
        // object with id and key replaced.
        JSONObject open = new JSONObject().put("packageName", CHAT).put("id", 1).put("key", sbn.getKey());
        fromWatch("/notify/notification_open_on_phone", open.toString().getBytes());
        waitFor("the content intent", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The content intent started MessageActivity and auto-cancel removed the notification.
        assertNull(active(sbn.getKey()));

        StatusBarNotification gone = post(CHAT, 2, chat("Anna", "Gone").build());
        item(gone);
        // Cancelled without onNotificationRemoved, so the watch still holds its item when the open
        // request arrives.
        service.cancelNotification(gone.getKey());
        open.put("id", 2).put("key", gone.getKey());
        fromWatch("/notify/notification_open_on_phone", open.toString().getBytes());
        // Opening a key that is no longer active deletes the stale item on the watch instead of
        // starting anything.
        waitFor("the deletion on the watch", () -> watch.lastDataItem(path(gone)).getData() == null);
    }

    @Test
    public void replyActionSendsTheRemoteInputResult() {
        // Written by the receiver and read by waitFor's polling, hence a thread-safe list.
        List<CharSequence> replies = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The framework's RemoteInput reads the results the app attached to the fired
                // intent, under the same "reply" key as the remote input added below.
                replies.add(android.app.RemoteInput.getResultsFromIntent(intent).getCharSequence("reply"));
            }
        }, new IntentFilter("com.example.chat.REPLY"));
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("com.example.chat.REPLY"), 0);
        StatusBarNotification sbn = post(CHAT, 1, chat("Anna", "Lunch?").addAction(
                new NotificationCompat.Action.Builder(0, "Reply", reply)
                        .addRemoteInput(new RemoteInput.Builder("reply").setLabel("Reply").build()).build()).build());
        item(sbn);
        DataMap results = new DataMap();
        results.putString("reply", "OK");
        DataMap action = new DataMap();
        action.putString("hll_pkg", CHAT);
        action.putString("hll_key", sbn.getKey());
        // action_index 0 selects the notification's first and only action, the Reply one.
        action.putInt("action_index", 0);
        // Results are keyed by remote input key; "OK" under "reply" is what the receiver must see.
        action.putDataMap("remote_input_results", results);
        fromWatch("/notify/notification_send_action", action.toByteArray());
        waitFor("the reply", () -> !replies.isEmpty());
        assertEquals("OK", replies.get(0).toString());
    }

    @Test
    public void smsNotificationCarriesTheSenderAndTheWatchRepliesOrOpens() throws Exception {
        // Registers SmsProvider under the "sms" authority, so the app's inbox lookup reads the
        // static cursor.
        Robolectric.buildContentProvider(SmsProvider.class).create("sms");
        // The row's address and body match the notification's title and text, which is how the
        // watch item gets its sender address below.
        SmsProvider.inbox.addRow(new Object[] {"10086", "Your bill", 2000L, 0});
        StatusBarNotification sbn = post(SMS_APP, 1, chat("10086", "Your bill").build());
        DataMap item = item(sbn);
        assertTrue(item.getBoolean("hll_is_sms"));
        assertEquals("10086", item.getString("hll_sms_address"));

        // Reply request as JSON with number and body; the app sends it through the default
        // SmsManager.
        fromWatch("/notify/notification_reply_sms", "{\"number\":\"10086\",\"body\":\"Thanks\"}".getBytes());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor("the reply SMS", () -> sms.getLastSentTextMessageParams() != null);
        assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Thanks", sms.getLastSentTextMessageParams().getText());

        fromWatch("/notify/notification_open_sms_with_number",
                new JSONObject().put("remotePhoneNumber", "10086").put("smsBody", "Thanks").toString().getBytes());
        waitFor("the SMS screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, open.getAction());
        assertEquals("smsto:10086", open.getDataString());
        assertEquals("Thanks", open.getStringExtra("sms_body"));
    }

    @Test
    public void blacklistFromTheWatchStopsTheAppsNotifications() throws Exception {
        // Two blacklist requests; the system messaging package name is stored as the default SMS
        // package, and the order of arrival is kept.
        fromWatch("/notify/notification_add_black_list", new JSONObject().put("packageName", CHAT).toString().getBytes());
        fromWatch("/notify/notification_add_black_list", new JSONObject().put("packageName", "com.android.mms").toString().getBytes());
        waitFor("the blacklist", () -> NotificationConfig.getBlacklist(app).size() == 2);
        assertEquals(CHAT + "," + SMS_APP, String.join(",", NotificationConfig.getBlacklist(app)));
        // Blacklisted, so it produces no item; the one from the other package arrives, and the
        // count of one proves the first was dropped.
        post(CHAT, 1, chat("Anna", "Lunch?").build());
        StatusBarNotification other = post("com.tencent.mm", 2, chat("Bob", "Hi").build());
        item(other);
        assertEquals(1, notifyItems());
    }

    @Test
    public void resyncDeletesStaleItemsAndRepostsTheActiveOnes() {
        StatusBarNotification sbn = post(CHAT, 1, chat("Anna", "Lunch?").build());
        item(sbn);
        // An item is written from the app side at a notify path that matches no active
        // notification, to stand as a stale entry.
        Wearable.dataApi.putDataItem(WatchApiClient.getClient(), PutDataBuilder.fromPath("/notify/gone/1/null").asPutDataRequest());
        String stale = "wear:/notify/gone/1/null";
        waitFor("the stale item on the watch", () -> watch.lastDataItem(stale) != null);
        // Number of items the watch has received before the sync; the repost must come after this
        // index.
        int sent = watch.dataItems.size();
        // A sync deletes notify items without an active notification and sends the active ones
        // again.
        NService.requestSync(app);
        waitFor("the stale item's deletion", () -> watch.lastDataItem(stale).getData() == null);
        // lastDataItem is the newest entry for the path; an index at or past sent shows it was
        // re-sent by the sync.
        waitFor("the repost", () -> watch.dataItems.indexOf(watch.lastDataItem(path(sbn))) >= sent);
    }

    @Test
    public void messengersTextsAreGatheredAndQqIsRepostedAsTheAppsOwn() {
        // Messenger notifications use the ticker as "sender: text"; the second item's text gathers
        // the earlier ticker as well.
        post("com.tencent.mm", 1, chat("Bob", "Hi").setTicker("Bob: Hi").build());
        StatusBarNotification second = post("com.tencent.mm", 2, chat("Bob", "Again").setTicker("Bob: Again").build());
        // Waits for the version of the item whose text contains "Again", since an earlier version
        // may be read first.
        waitFor("the gathered texts", () -> item(second).getString("text_html").contains("Again"));
        assertTrue(item(second).getString("text_html").contains("Bob: Hi"));

        // This notification is not mirrored as it is: the app posts its own notification, tagged
        // with the sender and with the sender's hashCode as id.
        post("com.tencent.mobileqq", 3, chat("QQ", "Tom: hello").setTicker("Tom: hello").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: the ticker "Tom: hello" yields tag "Tom", id "Tom".hashCode(), title "Tom" and
        // big text "hello".
        Notification own = shadowOf(manager).getNotification("Tom", "Tom".hashCode());
        assertNotNull(own);
        assertEquals("Tom", own.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("hello", own.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The extras.qq flag marks the app's own repost.
        assertTrue(own.extras.getBoolean("extras.qq"));
        // Posted as the system would, under the app's own package and the same id.
        StatusBarNotification repost = post(app.getPackageName(), "Tom".hashCode(), own);
        // The repost is labelled with the messenger's name, not the app's.
        assertEquals("QQ", item(repost).getString("hll_app_name"));
        // Three items: the two from the other messenger and the repost; the original messenger
        // notification produced none.
        assertEquals(3, notifyItems());
    }

    @Test
    public void timeChangeGoesToTheWatch() throws Exception {
        // This broadcast action makes the app send the time message to the watch.
        app.sendBroadcast(new Intent("wear.timechange.posted"));
        waitFor("the time", () -> watch.lastMessage("/datetime/time_changed") != null);
        JSONObject time = new JSONObject(new String(watch.lastMessage("/datetime/time_changed").getData()));
        // timeMillis must lie within a minute of now, and timeZone must match the default zone's
        // ID.
        assertTrue(Math.abs(System.currentTimeMillis() - time.getLong("timeMillis")) < 60000);
        assertEquals(java.util.TimeZone.getDefault().getID(), time.getString("timeZone"));
        assertTrue(time.has("is24Hour"));
    }
}
