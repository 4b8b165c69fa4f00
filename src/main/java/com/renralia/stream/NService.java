/*
 * Mirrors the phone's status-bar notifications to a watch and carries out requests that come back
 * from the watch. The platform calls onNotificationPosted for each new notification. After
 * screen-on, emptiness, SMS, ignore-list and ongoing checks, the notification is handed to
 * StreamManagerReceiver.sendNotification; for the package tested by isQqPackage, the service
 * instead posts its own combined notification. The receiver registered in onCreate takes cancel,
 * open, action, SMS and sync requests and matches them against getActiveNotifications, either by
 * key or by package, id and tag. Static caches keyed by conversation name keep accumulated text
 * and icons and are cleared in onNotificationRemoved, while pendingDelete ties a watch-initiated
 * cancel to the removal callback that follows it.
 */
package com.renralia.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;
import android.widget.RemoteViews;

import com.renralia.log.Logger;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.NotificationConfig;
import com.renralia.companion.R;
import com.renralia.companion.common.DebugLog;
import com.renralia.watch.WatchListeners;
import com.renralia.watch.common.WatchHelper;
import com.renralia.wear.util.WearIntentUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NService extends NotificationListenerService {
    /**
     * Set true in onBind and false in onUnbind; it is static, so other code can read it without
     * holding the service instance.
     */
    public static boolean connected = false;
    /**
     * onNotificationPosted drops notifications from these packages before any forwarding.
     */
    private static final String[] ignoredPackages = new String[]{"com.google.android.gms", "com.google.android.wearable.app"};
    /**
     * A list view over the array, so contains() can be used for the lookup.
     */
    private static final List<String> ignoredPackageList = Arrays.asList(ignoredPackages);
    /**
     * Order matters: isWeChatPackage tests index 0 and isQqPackage tests index 1.
     */
    private static final String[] messengerPackages = new String[]{"com.tencent.mm", "com.tencent.mobileqq"};
    /**
     * Large icons per conversation title, taken from the first non-summary notification of the
     * isQqPackage package. onNotificationRemoved removes an entry together with its bigTextCache
     * entry.
     */
    private static final HashMap<String, Bitmap> iconCache = new HashMap();
    /**
     * Accumulated message text per sender or group name, newest first and separated by blank lines
     * (see appendMessage). The key is also the tag of the reposted notification, and its hashCode
     * is that notification's id, which onNotificationRemoved uses to find the entry again.
     */
    private static final HashMap<String, String> bigTextCache = new HashMap();
    /**
     * Accumulated ticker texts per title for the isWeChatPackage package; they are written back
     * into android.text before forwarding and dropped when that package removes a notification
     * with the same title.
     */
    private static final HashMap<String, String> titleTexts = new HashMap();
    /**
     * Created and added to WatchListeners in onCreate, removed and nulled in onDestroy;
     * onNotificationRemoved calls ignoreDeletePath on it.
     */
    private static NotificationDataEventReceiver listener;
    /**
     * Non-null while a sync runs; startSync ignores requests until onSyncDone clears it, so two
     * syncs never overlap.
     */
    private NService.SyncTask syncTask;
    /**
     * Records the notification the watch just asked to cancel, so the removal callback for it can
     * be told apart from other removals. It is cleared at the start of every broadcast and every
     * posted notification.
     */
    private NotificationKey pendingDelete;
    /**
     * Handles requests sent from the watch side. Each request identifies its notification through
     * the extras key, tag, packageName and id, and each action branch returns, so only one branch
     * runs per broadcast.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint({"NewApi"})
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            String notificationKey = null;
            String notificationTag = null;
            String packageName = null;
            // Stays 0 when the request has no id extra.
            int notificationId = 0;

            if (data.containsKey("key")) {
                notificationKey = data.getString("key");
            }

            if (data.containsKey("tag")) {
                notificationTag = data.getString("tag");
            }

            if (data.containsKey("packageName")) {
                packageName = data.getString("packageName");
            }

            if (data.containsKey("id")) {
                notificationId = data.getInt("id");
            }

            // Any request clears an earlier pending cancel, so the value only ever describes the
            // cancel issued just below.
            NService.this.pendingDelete = null;
            if (action.equals("cancel.notification.from.wear")) {
                try {
                    // Recorded before cancelling so that onNotificationRemoved can match the
                    // resulting removal and return before calling ignoreDeletePath.
                    NService.this.pendingDelete = new NotificationKey(packageName, notificationId, notificationTag, notificationKey);
                    // Cancelling by key needs API 21; older systems and requests without a key
                    // fall back to package, tag and id.
                    if (Build.VERSION.SDK_INT < 21 || notificationKey == null) {
                        NService.this.cancelNotification(packageName, notificationTag, notificationId);
                        return;
                    }

                    NService.this.cancelNotification(notificationKey);
                } catch (Exception e) {
                    // A failed cancel is only logged, and pendingDelete stays set.
                    Logger.error("NCService", "Fail to cancel the notification in statusBar", e);
                }
                return;
            }

            if (action.equals("open.notification.from.wear")) {
                StatusBarNotification[] activeNotifications = NService.this.getActiveNotifications();
                if (activeNotifications == null) {
                    // With nothing active, the request extras go to
                    // StreamManagerReceiver.deleteDataFromBundle, which is the same step taken
                    // when no notification matches.
                    StreamManagerReceiver.deleteDataFromBundle(context, data);
                    return;
                }

                int count = activeNotifications.length;

                for(int i = 0; i < count; ++i) {
                    StatusBarNotification sbn = activeNotifications[i];
                    // With a key, only the key comparison counts; without one, package, id and tag
                    // must all match. The first match wins and the loop returns after handling it.
                    if ((notificationKey == null || !NotificationDataEventReceiver.isSameKey(sbn, notificationKey)) && (notificationKey != null || !NotificationDataEventReceiver.isSameNotification(packageName, notificationId, notificationTag, sbn))) {
                        continue;
                    }

                    Notification notification = sbn.getNotification();
                    // sendIntent calls WatchHelper.prepareForIntent even when contentIntent is
                    // null.
                    sendIntent(notification.contentIntent);
                    // 16 is Notification.FLAG_AUTO_CANCEL, so opening the notification from the
                    // watch also dismisses it, as a tap on the phone would.
                    if ((notification.flags & 16) == 16) {
                        if (Build.VERSION.SDK_INT >= 21 && notificationKey != null) {
                            NService.this.cancelNotification(notificationKey);
                        } else {
                            NService.this.cancelNotification(packageName, notificationTag, notificationId);
                        }
                    }

                    String senderPkg = sbn.getPackageName();
                    String myself = NService.this.getPackageName();

                    // Notifications posted by this app itself, such as the combined messenger
                    // notification, are also cancelled through NotificationManagerCompat using
                    // their own tag and id.
                    if (senderPkg.equals(myself)) {
                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(NService.this.getApplicationContext());
                        notificationManagerCompat.cancel(sbn.getTag(), sbn.getId());
                    }
                    return;
                }

                StreamManagerReceiver.deleteDataFromBundle(context, data);
                return;
            }

            if (action.equals("send.notification.action.from.wear")) {
                // Bundle.getInt returns 0 when action_index is missing, so the first action is
                // used. is_wearable chooses between the wearable action list and the main action
                // list.
                final int actionId = data.getInt("action_index");
                final boolean isWearableAction = data.getBoolean("is_wearable", false);
                StatusBarNotification[] activeNotifications = NService.this.getActiveNotifications();
                // Unlike the open branch, nothing is deleted when there are no active
                // notifications.
                if (activeNotifications == null) {
                    return;
                }

                // When present, these results are delivered as remote-input results, for example a
                // typed reply, through sendWithResults.
                Bundle results = data.getBundle("remote_input_results");
                int count = activeNotifications.length;

                for(int i = 0; i < count; ++i) {
                    StatusBarNotification sbn = activeNotifications[i];
                    if ((notificationKey == null || !NotificationDataEventReceiver.isSameKey(sbn, notificationKey)) && (notificationKey != null || !NotificationDataEventReceiver.isSameNotification(packageName, notificationId, notificationTag, sbn))) {
                        continue;
                    }

                    // Wearable actions are read through WearableExtender, so actionId indexes that
                    // list and not the main action list. An index past the end ends the request
                    // without sending anything.
                    if (isWearableAction) {
                        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(sbn.getNotification());
                        List<NotificationCompat.Action> actions = extender.getActions();
                        if (actions == null || actionId >= actions.size()) {
                            return;
                        }

                        NotificationCompat.Action notificationAction = actions.get(actionId);
                        PendingIntent pendingIntent = notificationAction.actionIntent;
                        if (results != null) {
                            this.sendWithResults(context, pendingIntent, notificationAction.getRemoteInputs(), results, packageName);
                        } else {
                            this.sendIntent(pendingIntent);
                        }

                        return;
                    }

                    // An index outside the main action list also ends the request silently.
                    if (actionId < NotificationCompat.getActionCount(sbn.getNotification())) {
                        NotificationCompat.Action notificationAction = NotificationCompat.getAction(sbn.getNotification(), actionId);
                        PendingIntent pendingIntent = notificationAction.actionIntent;
                        if (results != null) {
                            this.sendWithResults(context, pendingIntent, notificationAction.getRemoteInputs(), results, packageName);
                        } else {
                            this.sendIntent(pendingIntent);
                        }
                    }

                    return;
                }
                return;
            }

            String phoneNum;
            if (action.equals("sync.notification.action")) {
                // Starts SyncTask unless one is already running.
                NService.this.startSync();
            } else if (action.equals("open.notification.sms.with.phone.number")) {
                phoneNum = intent.getStringExtra("phone_num");
                String bodyText = intent.getStringExtra("sms_body");
                // A null or empty number skips the request; the body may be null.
                if (phoneNum != null && !phoneNum.equals("")) {
                    NService.this.sendSms(context, phoneNum, bodyText);
                }
            }

        }

        // Builds an empty fill-in Intent, places the results in it under the remote inputs' keys
        // with RemoteInput.addResultsToIntent, and sends the PendingIntent with it, so the
        // receiving app reads the reply from the delivered intent. For the package
        // com.google.android.gm, WearIntentUtil.addGmailExtras adds its extras first. A cancelled
        // PendingIntent is only printed.
        private void sendWithResults(Context context, PendingIntent pendingIntent, RemoteInput[] remoteInputs, Bundle results, String packageName) {
            try {
                if (results != null) {
                    Intent fillInIntent = new Intent();
                    if (packageName.equals("com.google.android.gm")) {
                        WearIntentUtil.addGmailExtras(fillInIntent, results);
                    }

                    RemoteInput.addResultsToIntent(remoteInputs, fillInIntent, results);
                    pendingIntent.send(context, 0, fillInIntent);
                } else {
                    pendingIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }

        }

        // prepareForIntent runs before the null check, so it is called even when there is no
        // intent to send.
        private void sendIntent(PendingIntent pendingIntent) {
            WatchHelper.prepareForIntent(NService.this);
            if (pendingIntent != null) {
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Registers the receiver for the five watch-side actions and creates the data-event listener.
     * Both are undone in onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        DebugLog.logFormatted("NCService", "onCreate ..................");
        IntentFilter filter = new IntentFilter();
        filter.addAction("cancel.notification.from.wear");
        filter.addAction("open.notification.from.wear");
        filter.addAction("send.notification.action.from.wear");
        filter.addAction("open.notification.sms.with.phone.number");
        filter.addAction("sync.notification.action");
        // Only this app sends these actions, so other apps may not reach the receiver where the
        // platform can refuse them (Android 13 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, filter);
        }
        // The listener is static, so each onCreate replaces the previous one.
        listener = new NotificationDataEventReceiver();
        WatchListeners.addListener(listener);
    }

    public IBinder onBind(Intent intent) {
        DebugLog.logFormatted("NCService", " onBind ..................");
        connected = true;
        return super.onBind(intent);
    }

    public boolean onUnbind(Intent intent) {
        DebugLog.logFormatted("NCService", " onUnbind ..................");
        connected = false;
        return super.onUnbind(intent);
    }

    /**
     * Reverses the registrations made in onCreate. After this, listener is null until the next
     * onCreate.
     */
    public void onDestroy() {
        DebugLog.logFormatted("NCService", " onDestroy ..................");
        this.unregisterReceiver(this.receiver);
        WatchListeners.removeListener(listener);
        listener = null;
    }

    /**
     * Runs a notification through the filters in order: screen-on skip, emptiness, default SMS
     * app, ignore list, ongoing flags and opt-out extra. Then the messenger-specific handling
     * runs, and the notification is forwarded. Each filter that matches only logs and stops.
     */
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn != null) {
            DebugLog.logFormatted("NCService", " post sbn %s", sbn.getNotification());
            // A new post clears any pending watch cancel, so a later removal is reported normally.
            this.pendingDelete = null;
            Context context = this.getApplicationContext();
            // When the screen-on skip setting is on and any display is on, nothing is forwarded,
            // because the user can see the phone.
            if (shouldSkipWhenAwake(this.getApplicationContext())) {
                DebugLog.logFormatted("NCService", " skipWhenScreenAwake ");
            } else {
                String otherPkgname = sbn.getPackageName();
                Notification notification = sbn.getNotification();
                Bundle extras = NotificationCompat.getExtras(notification);
                // This app's own notifications marked extra.sms or extras.qq skip the emptiness
                // check. For example, the combined notification built below carries extras.qq, so
                // it is still forwarded when message preview is off, even though
                // isEmptyNotification would call it empty.
                boolean bEmptyNoti = true;
                if (extras != null && otherPkgname.equals(this.getPackageName())) {
                    if (extras.getBoolean("extra.sms", false)) {
                        bEmptyNoti = false;
                    } else if (extras.getBoolean("extras.qq", false)) {
                        bEmptyNoti = false;
                    }
                }

                // isEmptyNotification is also true for blacklisted packages and whenever preview
                // is off, so those notifications stop here unless they were exempted above.
                if (bEmptyNoti && this.isEmptyNotification(sbn)) {
                    DebugLog.logFormatted("NCService", " filterBlacklist and notification is empty ");
                } else {
                    String smsApp = StreamManagerReceiver.getSmsPackageName(context);
                    // Notifications from the default SMS app are dropped when the SMS message
                    // setting is off.
                    if (!NotificationConfig.getMessageSms(context) && otherPkgname.equals(smsApp)) {
                        DebugLog.logFormatted("NCService", " is default sms noti ");
                    } else {
                        if (!ignoredPackageList.contains(otherPkgname)) {
                            // 34 combines FLAG_ONGOING_EVENT (2) and FLAG_NO_CLEAR (32). Flags 2
                            // give 2 & 34 = 2, so the notification is skipped, unless it comes
                            // from the calendar package or carries an android.mediaSession extra
                            // (media playback).
                            if ("com.android.calendar".equals(otherPkgname) || (notification.flags & 34) == 0 || extras != null && extras.containsKey("android.mediaSession")) {
                                // Any notification carrying the disallow.fitwear extra is kept off
                                // the watch.
                                if (extras != null && extras.containsKey("disallow.fitwear")) {
                                    DebugLog.logFormatted("NCService", " DISALLOW_FITWEAR noti ");
                                } else {
                                    DebugLog.logFormatted("NCService", " noti is group summary %s ", NotificationCompat.isGroupSummary(notification));
                                    // This setting gates both messenger paths below.
                                    boolean enableQqMsg = NotificationConfig.getMessageQq(context);
                                    // For the isWeChatPackage package, the ticker is prepended to
                                    // the per-title history, and android.text in the
                                    // notification's own extras is overwritten with the whole
                                    // history before forwarding, so the watch shows the
                                    // conversation so far.
                                    if (enableQqMsg && isWeChatPackage(sbn.getPackageName()) && notification.tickerText != null) {
                                        String tickerText = notification.tickerText.toString();
                                        CharSequence title = extras.getCharSequence("android.title");
                                        if (title != null) {
                                            String groupKey = title.toString();
                                            this.appendMessage(titleTexts, groupKey, tickerText);
                                            String newText = titleTexts.get(groupKey);
                                            extras.putCharSequence("android.text", newText);
                                        }
                                    }

                                    // When the setting is on, notifications from the isQqPackage
                                    // package are not forwarded as they are. The combined
                                    // notification posted below comes back through this method as
                                    // this app's own notification and is forwarded then.
                                    if (!enableQqMsg || !isQqPackage(sbn.getPackageName())) {
                                        StreamManagerReceiver.sendNotification(this, sbn);
                                    }

                                    if (enableQqMsg && isQqPackage(sbn.getPackageName())) {
                                        CharSequence title = extras.getCharSequence("android.title");
                                        CharSequence text = extras.getCharSequence("android.text");
                                        if (title != null && text != null) {
                                            String groupKey = title.toString();
                                            String newMessage = text.toString();
                                            // An icon is cached only from a notification whose
                                            // title and text are both free of the new-message
                                            // summary phrase, and only the first one seen for each
                                            // title is kept.
                                            if (this.isNotNewMessageSummary(groupKey, newMessage) && !iconCache.containsKey(groupKey)) {
                                                Object icon = extras.getParcelable("android.largeIcon");
                                                if (icon instanceof Bitmap) {
                                                    iconCache.put(groupKey, (Bitmap)icon);
                                                }
                                            }

                                            if (notification.tickerText != null) {
                                                String tickerText = notification.tickerText.toString();
                                                // The ticker is split at its first colon into sender
                                                // and message. For example, "S(G): hi" gives sender
                                                // "S(G)" and message "hi". The group rule below then
                                                // turns this into key "G" with message "S:hi".
                                                int tickerIndex = tickerText.indexOf(":");
                                                // A ticker without a colon produces no combined
                                                // notification.
                                                if (tickerIndex != -1) {
                                                    String sender = tickerText.substring(0, tickerIndex).trim();
                                                    String message = tickerText.substring(tickerIndex + 1).trim();
                                                    String gname;
                                                    // lastIndexOf("(") > 0 requires text before the
                                                    // parenthesis, so a name like "(G)" is kept whole.
                                                    if (sender.endsWith(")") && sender.lastIndexOf("(") > 0) {
                                                        gname = sender;
                                                        int namePos = sender.lastIndexOf("(");
                                                        sender = sender.substring(0, namePos);
                                                        String senderPrefix = gname.substring(namePos + 1, gname.length() - 1);
                                                        message = sender + ':' + message;
                                                        sender = senderPrefix;
                                                    }

                                                    // Newest message first; the big text then holds the
                                                    // whole history while the content text shows only
                                                    // the latest message.
                                                    this.appendMessage(bigTextCache, sender, message);
                                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                                    builder.setContentTitle(sender);
                                                    builder.setContentText(message);
                                                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                                                    bigTextStyle.bigText((CharSequence)bigTextCache.get(sender));
                                                    bigTextStyle.setBigContentTitle(sender);
                                                    builder.setStyle(bigTextStyle);
                                                    if (NotificationConfig.getMessageVibrate(context)) {
                                                        builder.setVibrate(new long[]{500L});
                                                    }

                                                    // Uses the cached icon for this key when one exists,
                                                    // and otherwise this notification's own large icon
                                                    // when it is a Bitmap.
                                                    Bitmap icon = iconCache.get(sender);
                                                    if (icon == null && extras.getParcelable("android.largeIcon") instanceof Bitmap) {
                                                        icon = (Bitmap)extras.getParcelable("android.largeIcon");
                                                    }

                                                    builder.setLargeIcon(icon);
                                                    // Tapping the combined notification fires the source
                                                    // app's content intent.
                                                    builder.setContentIntent(notification.contentIntent);
                                                    builder.setCategory("msg");
                                                    builder.setWhen(System.currentTimeMillis());
                                                    builder.setSmallIcon(R.drawable.fit);
                                                    builder.setAutoCancel(true);
                                                    Bundle bundle = new Bundle();
                                                    // Marks the notification so it passes the emptiness
                                                    // check when it returns through
                                                    // onNotificationPosted.
                                                    bundle.putBoolean("extras.qq", true);
                                                    builder.setExtras(bundle);
                                                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                                                    // The tag is the key and the id is the key's
                                                    // hashCode, so each sender or group keeps a single
                                                    // notification that is replaced on every message;
                                                    // onNotificationRemoved depends on this tag and id
                                                    // scheme.
                                                    notificationManager.notify(sender, sender.hashCode(), builder.build());
                                                }
                                            }
                                        }
                                    }

                                }
                            } else {
                                DebugLog.logFormatted("NCService", " skip ongoing noti ");
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Opens an SMS composer addressed through an smsto: URI with the body prefilled; nothing is
     * sent automatically. 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to start
     * an activity from a service context.
     */
    private void sendSms(Context context, String phoneNum, String bodyText) {
        Intent smsintent = new Intent("android.intent.action.SENDTO");
        smsintent.setData(Uri.parse("smsto:" + phoneNum));
        smsintent.putExtra("sms_body", bodyText);
        smsintent.setFlags(268435456);
        context.startActivity(smsintent);
    }

    @SuppressLint({"NewApi"})
    public static boolean isScreenAwake(Context context) {
        if (Build.VERSION.SDK_INT >= 20) {
            DisplayManager dm = (DisplayManager)context.getSystemService("display");
            Display[] displays = dm.getDisplays();
            int count = displays.length;

            for(int index = 0; index < count; ++index) {
                Display display = displays[index];
                if (display.getState() == 2) {
                    return true;
                }
            }

            return false;
        } else {
            PowerManager pm = (PowerManager)context.getSystemService("power");
            return pm.isScreenOn();
        }
    }

    /**
     * Both the setting and a lit screen are needed for a skip.
     */
    private boolean shouldSkipWhenAwake(Context context) {
        return NotificationConfig.getScreenOnSkip(context) && isScreenAwake(context);
    }

    @TargetApi(19)
    public boolean isEmptyNotification(StatusBarNotification sbn) {
        boolean bEmptyNoti = true;
        if (!this.isAllowedPackage(sbn.getPackageName())) {
            DebugLog.logFormatted("NCService", "noti in blacklist");
        } else {
            Notification notification = sbn.getNotification();
            boolean bHasTickerText = !TextUtils.isEmpty(notification.tickerText);
            boolean bContentViewEmpty = this.isRemoteViewsEmpty(this.getApplicationContext(), notification.contentView);
            boolean bNoContent = !bHasTickerText && bContentViewEmpty;
            Bundle extras = NotificationCompat.getExtras(notification);
            if (extras != null || !bNoContent) {
                CharSequence titleCs = extras.getCharSequence("android.title");
                String textStr = extras.getCharSequence("android.text") != null ? extras.getCharSequence("android.text").toString() : "";
                bEmptyNoti = TextUtils.isEmpty(titleCs) && TextUtils.isEmpty(textStr) && bNoContent;
            }
        }

        return bEmptyNoti;
    }

    /**
     * A null RemoteViews counts as empty; otherwise both texts returned by
     * RemoteViewsTextExtractor.extractTexts must be empty.
     */
    public boolean isRemoteViewsEmpty(Context context, RemoteViews rv) {
        if (rv != null) {
            Pair result = RemoteViewsTextExtractor.extractTexts(context, rv);
            return TextUtils.isEmpty((CharSequence)result.first) && TextUtils.isEmpty((CharSequence)result.second);
        } else {
            return true;
        }
    }

    /**
     * Prepends the new message to the stored text. For example, a stored "a" plus "b" becomes
     * "b\n\na", while a missing or empty entry stores just the message. Nothing trims the text;
     * entries go away only when onNotificationRemoved removes them.
     */
    public void appendMessage(HashMap<String, String> texts, String title, String message) {
        String curMessage = texts.get(title);
        if (!TextUtils.isEmpty(curMessage)) {
            message = message + "\n\n" + curMessage;
        }

        texts.put(title, message);
    }

    public static boolean isQqPackage(String packagename) {
        return messengerPackages[1].equals(packagename);
    }

    public static boolean isWeChatPackage(String packagename) {
        return messengerPackages[0].equals(packagename);
    }

    /**
     * True only when neither the title nor the body contains the phrase 条新消息, which marks a
     * summary of several new messages and not a single message.
     */
    public boolean isNotNewMessageSummary(String toUser, String messageBody) {
        boolean isCustomNewMsg = toUser.matches("(.*)条新消息(.*)");
        return !isCustomNewMsg && !messageBody.matches("(.*)条新消息(.*)");
    }

    @SuppressLint({"NewApi"})
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null) {
            String otherPkgname = sbn.getPackageName();
            String myPkgname = this.getApplicationContext().getPackageName();
            int notifyID = sbn.getId();
            if (myPkgname.equals(otherPkgname)) {
                String groupName = sbn.getTag();
                // The tag of the combined notification is its cache key; when the tag does not
                // find one, the search falls back to comparing the id with each key's hashCode,
                // matching the notify call, and stops at the first match.
                if (groupName != null && bigTextCache.containsKey(groupName)) {
                    bigTextCache.remove(groupName);
                    iconCache.remove(groupName);
                } else {
                    Iterator iterator = bigTextCache.keySet().iterator();

                    searchLoop:
                    while(true) {
                        String gName;
                        do {
                            if (!iterator.hasNext()) {
                                break searchLoop;
                            }

                            gName = (String)iterator.next();
                        } while(notifyID != gName.hashCode());

                        bigTextCache.remove(gName);
                        iconCache.remove(gName);
                        break;
                    }
                }
            } else if (isWeChatPackage(otherPkgname)) {
                Bundle extras = NotificationCompat.getExtras(sbn.getNotification());
                CharSequence title = extras.getCharSequence("android.title");
                if (title != null) {
                    String titleHash = title.toString();
                    titleTexts.remove(titleHash);
                }
            } else if (isQqPackage(otherPkgname)) {
            }

            // A removal matching the watch cancel stops here without calling ignoreDeletePath.
            // pendingDelete is not cleared here; the next broadcast or post clears it.
            if (this.pendingDelete != null) {
                String key = Build.VERSION.SDK_INT >= 21 ? sbn.getKey() : null;
                NotificationKey nk = new NotificationKey(sbn.getPackageName(), sbn.getId(), sbn.getTag(), key);
                if (this.pendingDelete.matches(nk)) {
                    DebugLog.logFormatted("NCService", "duplicate delete message");
                    return;
                }
            }

            // Computes the data path this notification was forwarded under and hands it to the
            // listener's ignoreDeletePath.
            String path = StreamManagerReceiver.buildNotificationPath(this, sbn);
            listener.ignoreDeletePath(path);
        }

    }

    /**
     * Requires the message preview setting to be on and the package to be absent from the
     * blacklist.
     */
    public boolean isAllowedPackage(String packageName) {
        boolean isFilterBlacklist = NotificationConfig.getMessagePreview(this.getApplicationContext()) && !NotificationConfig.getBlacklist(this.getApplicationContext()).contains(packageName);
        return isFilterBlacklist;
    }

    /**
     * The broadcast reaches this service's receiver, whose sync branch calls startSync. The
     * receiver reads the key extra as a notification key, but the sync branch does not use it.
     */
    public static void requestSync(Context context) {
        Intent intent = new Intent("sync.notification.action");
        intent.putExtra("key", "sync.notification.action");
        CompanionApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * getActiveNotifications runs on the calling thread; only the stale-notification cleanup moves
     * to SyncTask's worker thread.
     */
    protected void startSync() {
        if (this.syncTask == null) {
            try {
                StatusBarNotification[] activeNotifications = this.getActiveNotifications();
                this.syncTask = new SyncTask();
                this.syncTask.execute(activeNotifications);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends every active notification through onNotificationPosted again, so each one passes the
     * same filters as a fresh post and pendingDelete is cleared. A null or empty list returns at
     * once.
     */
    protected void repostActiveNotifications() {
        try {
            StatusBarNotification[] activeNotifications = this.getActiveNotifications();
            if (activeNotifications == null || activeNotifications.length == 0) {
                return;
            }

            int count = activeNotifications.length;

            for(int i = 0; i < count; ++i) {
                StatusBarNotification sbn = activeNotifications[i];
                this.onNotificationPosted(sbn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * doInBackground removes stale watch entries on a worker thread; onPostExecute then runs on
     * the main thread, reposts the active notifications and clears syncTask.
     */
    class SyncTask extends AsyncTask<StatusBarNotification, Void, Void> {
        SyncTask() {
        }

        protected Void doInBackground(StatusBarNotification... params) {
            return this.processNotifications(params);
        }

        protected void onPostExecute(Void aVoid) {
            this.onSyncDone(aVoid);
        }

        protected Void processNotifications(StatusBarNotification... params) {
            Context context = NService.this.getApplicationContext();
            StreamManagerReceiver.removeStaleNotifications(context, params);
            return null;
        }

        protected void onSyncDone(Void aVoid) {
            super.onPostExecute(aVoid);
            NService.this.repostActiveNotifications();
            // Clearing the field lets startSync accept the next request.
            NService.this.syncTask = null;
        }
    }
}
