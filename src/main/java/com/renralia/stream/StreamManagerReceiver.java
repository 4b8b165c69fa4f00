/*
 * Bridges phone notifications and a paired watch over a wearable data and message layer. On the
 * posting side, a NotificationListenerService calls sendNotification, which fills a DataMap with
 * text, images, actions and wearable hints and puts it as a data item at "/notify/<package>/<key
 * or id/tag>". Removal and the stale-item sweep rebuild that same path and delete the item under
 * the local node. On the receiving side, onMessageReceived routes watch messages by path to
 * broadcasts within this app, to sending an SMS, or to a blacklist update. onReceive answers a
 * time-change broadcast by sending the current time, zone and 24-hour setting.
 * buildNotificationKey, buildNotificationPath and buildPathFromBundle must build identical paths,
 * or deletes will miss the items that were put.
 */
package com.renralia.stream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.WearableExtender;
import android.support.v4.app.RemoteInput;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.ResultCallback;
import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.NodeApi;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.log.Logger;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.NotificationConfig;
import com.renralia.companion.R;
import com.renralia.companion.WatchApiClient;
import com.renralia.stream.sms.SMS;
import com.renralia.stream.sms.SmsUtils;
import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.common.JsonUtils;
import com.renralia.watch.timesync.TimeSyncInfo;
import com.renralia.wear.bundle.HtmlBundles;
import com.renralia.wear.util.BitmapUtils;
import com.renralia.wear.util.HtmlTextUtils;
import com.renralia.wear.util.ImageUtils;
import com.renralia.wear.util.WearIntentUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a broadcast receiver for time changes and as a message listener for watch messages.
 * All of the notification helpers are static, and the only state they share is the constants
 * below.
 */
public class StreamManagerReceiver extends BroadcastReceiver implements MessageListener {

  /**
   * Its single entry is written as the plain "label" of each remote-input map that
   * buildRemoteInput returns, next to the real label converted to HTML.
   */
  static final String[] DUMMY_LABELS = new String[]{"Dummy"};
  public static final long[] VIBRATE_PATTERN = new long[]{1000, 1000};

  @Override
  public void onReceive(Context context, Intent intent) {

    // Only the "wear.timechange.posted" action does anything here; a null intent or any other
    // action is ignored.
    if (intent != null && intent.getAction().equals("wear.timechange.posted")) {
      // Takes a snapshot of wall-clock millis, the default time-zone ID and the user's 24-hour
      // preference, serializes it with fastjson, and sends the JSON bytes on
      // "/datetime/time_changed".
      HllApiClient client = WatchApiClient.getOrInit(context);
      TimeSyncInfo timeSyncInfo = new TimeSyncInfo();
      timeSyncInfo.timeMillis = System.currentTimeMillis();
      timeSyncInfo.timeZone = TimeZone.getDefault().getID();
      timeSyncInfo.is24Hour = DateFormat.is24HourFormat(context);
      // getBytes() with no argument uses the platform default charset.
      String json = JSON.toJSONString(timeSyncInfo);
      Wearable.messageApi.sendMessage(client, "xxx", "/datetime/time_changed", json.getBytes());
    }
  }

  @Override
  public void onMessageReceived(final MessageRouter.MessageEvent event) {
    // Dispatches on the exact message path; a path that matches none of the branches is dropped
    // without logging.
    String path = event.getMessage().getPath();
    if (path.equals("/notify/notification_send_action")) {
      // Unlike the other branches, this one carries a serialized DataMap rather than a JSON
      // string.
      DataMap msgResult = DataMap.fromByteArray(event.getMessage().getData());
      String pkgName = msgResult.getString("hll_pkg");
      String tag = msgResult.getString("hll_tag");
      String key = msgResult.getString("hll_key");
      int id = msgResult.getInt("hll_id");
      int actionIndex = msgResult.getInt("action_index");
      boolean isWearable = msgResult.getBoolean("is_wearable_action");
      // A message without a package name produces no broadcast. The other identity fields are
      // forwarded as read.
      if (pkgName != null) {
        try {
          Intent openIntent = new Intent("send.notification.action.from.wear");
          openIntent.putExtra("packageName", pkgName);
          openIntent.putExtra("id", id);
          openIntent.putExtra("tag", tag);
          openIntent.putExtra("key", key);
          openIntent.putExtra("action_index", actionIndex);
          openIntent.putExtra("is_wearable", isWearable);
          // Remote input results are optional. When present, they are converted from a DataMap to
          // a Bundle so they can ride along as a Bundle extra; a null conversion simply leaves the
          // extra out.
          if (msgResult.containsKey("remote_input_results")) {
            Bundle remoteInputs = HtmlBundles.toBundle(msgResult.getDataMap(
                "remote_input_results"));
            if (remoteInputs != null) {
              openIntent.putExtra("remote_input_results", remoteInputs);
            }
          }
          // setPackage limits delivery of the broadcast to receivers inside the companion app
          // itself.
          openIntent.setPackage(CompanionApplication.getInstance().getPackageName());
          CompanionApplication.getInstance().sendBroadcast(openIntent);
        } catch (Exception e) {
          Logger.error("StreamManagerReceiver", "Fail to parse the content from message api: /notify/notification_open_on_phone");
        }
      }
    } else if (path.equals("/notify/notification_open_on_phone")) {
      byte[] msgData = event.getMessage().getData();
      // The bytes are decoded with the default charset and parsed key by key into a fresh holder.
      // Keys absent from the JSON keep Java defaults: null strings and id 0.
      String jsonData = new String(msgData);
      try {
        NotificationInfo info = new NotificationInfo();
        parseNotificationInfo(info, jsonData);
        if (info != null) {
          Intent openIntent = new Intent("open.notification.from.wear");
          openIntent.putExtra("packageName", info.packageName);
          openIntent.putExtra("id", info.id);
          openIntent.putExtra("tag", info.tag);
          openIntent.putExtra("key", info.key);
          openIntent.setPackage(CompanionApplication.getInstance().getPackageName());
          CompanionApplication.getInstance().sendBroadcast(openIntent);
        }
      } catch (Exception e) {
        Logger.error("StreamManagerReceiver", "Fail to parse the content from message api: /notify/notification_open_on_phone");
      }

    } else if (path.equals("/notify/notification_reply_sms")) {
      byte[] msgData = event.getMessage().getData();
      String jsonData = new String(msgData);
      try {
        SmsReply reply = new SmsReply();
        // number and body are taken from the JSON; a key missing from the JSON leaves its field
        // null.
        parseSmsReply(reply, jsonData);
        if (reply != null) {
          Context context = event.getContext();
          String number = reply.number;
          String body = reply.body;
          // From KitKat on, the KitKat helper is used with -1 as its last argument; older releases
          // go through the Jelly Bean helper.
          if (SmsUtils.hasKitKat()) {
            SmsUtils.sendSmsForKitkat(context, number, body, -1L);
          } else {
            SmsUtils.sendSmsForJellyBean(context, number, body);
          }
        }
      } catch (Exception e) {
        Logger.error("StreamManagerReceiver", "Fail to parse the content from message api: /notify/notification_reply_sms");
      }

    } else if (path.equals("/notify/notification_add_black_list")) {
      byte[] msgData = event.getMessage().getData();
      String jsonData = new String(msgData);
      try {
        // This branch maps the JSON onto NotificationInfo with JsonUtils.fromJson instead of the
        // manual parser.
        NotificationInfo info = JsonUtils.fromJson(jsonData, NotificationInfo.class);
        if (info != null) {
          // The generic "com.android.mms" name is replaced with the phone's actual default SMS
          // app, so the blacklist entry names the package that really posts SMS notifications on
          // this device.
          if (info.packageName.equals("com.android.mms")) {
            info.packageName = getSmsPackageName(event.getContext());
          }
          addToBlackList(event.getContext(), info.packageName);
        }
      } catch (Exception e) {
        Logger.error("StreamManagerReceiver", "Fail to parse the content from message api: /notify/notification_add_black_list");
      }
    } else if (path.equals("/notify/notification_open_sms_with_number")) {
      byte[] msgData = event.getMessage().getData();
      String jsonData = new String(msgData);
      try {
        NotificationInfo info = new NotificationInfo();
        parseNotificationInfo(info, jsonData);
        if (info != null) {
          // Works like open-on-phone, but also forwards the remote phone number and the SMS body
          // taken from the payload.
          Intent openIntent = new Intent("open.notification.sms.with.phone.number");
          openIntent.putExtra("packageName", info.packageName);
          openIntent.putExtra("id", info.id);
          openIntent.putExtra("tag", info.tag);
          openIntent.putExtra("key", info.key);
          openIntent.putExtra("phone_num", info.remotePhoneNumber);
          openIntent.putExtra("sms_body", info.smsBody);
          openIntent.setPackage(CompanionApplication.getInstance().getPackageName());
          CompanionApplication.getInstance().sendBroadcast(openIntent);
        }
      } catch (Exception e) {
        Logger.error("StreamManagerReceiver", "Fail to parse the content from message api: /notify/notification_open_sms_with_number");
      }
    }
  }

  /**
   * Sets only the fields whose keys appear in the JSON, so any other field keeps the value the
   * caller's object already held. A JSONException is printed here and does not reach the caller's
   * catch block, which can leave the object partly filled.
   */
  private void parseNotificationInfo(NotificationInfo info, String jsonData) {
    try {
      JSONObject json = new JSONObject(jsonData);
      if (json.has("packageName")) {
        info.packageName = json.getString("packageName");
      }
      if (json.has("id")) {
        info.id = json.getInt("id");
      }
      if (json.has("tag")) {
        info.tag = json.getString("tag");
      }
      if (json.has("key")) {
        info.key = json.getString("key");
      }
      if (json.has("remotePhoneNumber")) {
        info.remotePhoneNumber = json.getString("remotePhoneNumber");
      }
      if (json.has("smsBody")) {
        info.smsBody = json.getString("smsBody");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Same pattern as parseNotificationInfo, limited to "number" and "body". Parse errors are
   * printed and leave the fields as they were.
   */
  private void parseSmsReply(SmsReply reply, String jsonData) {
    try {
      JSONObject json = new JSONObject(jsonData);
      if (json.has("number")) {
        reply.number = json.getString("number");
      }
      if (json.has("body")) {
        reply.body = json.getString("body");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the message-vibrate setting from NotificationConfig, so the result depends only on the
   * context's configuration. postNotificationData uses it to decide whether a notification with no
   * pattern gets one.
   */
  public static boolean canAccessNotifications(Context context, String pkgName) {
    return NotificationConfig.getMessageVibrate(context);
  }

  /**
   * Delegates to NotificationConfig.rewriteBlacklist with the single package name.
   */
  private void addToBlackList(Context context, String pckgName) {
    NotificationConfig.rewriteBlacklist(context, pckgName);
  }

  /**
   * Builds the part of the path after "/notify/". With a key, the result is "pkg/<URL-encoded
   * key>"; without one, it is "pkg/id/tag", where a null tag becomes the text "null". Example:
   * package com.example with key "0|com.example|5|null|10" gives
   * "com.example/0%7Ccom.example%7C5%7Cnull%7C10". With no key, id 5 and tag "a b", the result is
   * "com.example/5/a+b".
   */
  public static String buildNotificationPath(NotificationData notifcationData) {
    try {
      if (notifcationData.getKey() != null) {
        return notifcationData.getPackageName() + "/" + URLEncoder.encode(notifcationData.getKey(),
            "UTF-8");
      } else {
        String tag = null;
        if (notifcationData.getTag() != null) {
          tag = URLEncoder.encode(notifcationData.getTag(), "UTF-8");
        }
        return notifcationData.getPackageName() + "/"
            + notifcationData.getId() + "/" + tag;
      }
    } catch (Exception e) {
      // Any exception leads to the empty string below, so a caller that prefixes "/notify/" ends
      // up with just "/notify/".
      Logger.debug("StreamManagerReceiver", "Fail to load UTF-8 charset", e);
    }
    return "";
  }

  /**
   * Uses the same path rule as buildNotificationPath, reading the Bundle keys "key", "tag",
   * "packageName" and "id". A missing package yields "null/…" and a missing id yields 0. Only an
   * encoding error returns the initial empty string.
   */
  public static String buildPathFromBundle(Bundle notifcationData) {
    String path = "";
    try {
      String key = null;
      String tag = null;
      String packgName = null;
      int id = 0;
      if (notifcationData.containsKey("key")) {
        key = notifcationData.getString("key");
      }

      if (notifcationData.containsKey("tag")) {
        tag = notifcationData.getString("tag");
      }

      if (notifcationData.containsKey("packageName")) {
        packgName = notifcationData.getString("packageName");
      }

      if (notifcationData.containsKey("id")) {
        id = notifcationData.getInt("id");
      }

      if (key != null) {
        return packgName + "/" + URLEncoder.encode(key, "UTF-8");
      } else {
        if (tag != null) {
          tag = URLEncoder.encode(tag, "UTF-8");
        }
        return packgName + "/" + id + "/" + tag;
      }

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return path;
  }

  /**
   * Besides returning the "/notify/…" path, this also requests deletion of the matching data item,
   * because it goes through removeNotificationData.
   */
  public static String buildNotificationPath(Context context,
                                             StatusBarNotification sbn) {
    NotificationData notifcationData = new NotificationData(context, sbn);
    return removeNotificationData(context, notifcationData);
  }

  public static void deleteDataFromBundle(Context context, Bundle notifcationData) {
    if (notifcationData == null) {
      return;
    }
    final HllApiClient client = WatchApiClient.getOrInit(context);
    // Computed before the async call and captured as final so that the callback can use it.
    final String path = "/notify/" + buildPathFromBundle(notifcationData);
    Wearable.nodeApi.getLocalNode(client).setResultCallback(
        new ResultCallback() {

          @Override
          public void onResult(Result result) {
            handleResult((NodeApi.GetLocalNodeResult) result);
          }

          public void handleResult(NodeApi.GetLocalNodeResult r) {
            if (r.getStatus().isSuccess()) {
              // The URI uses this device's node ID as its authority and the "/notify/…" path built
              // above.
              Uri uri = new Uri.Builder().scheme("wear")
                  .authority(r.getNode().getId()).path(path).build();
              Logger.debug("StreamManagerReceiver", "delete data request: " + uri);
              Wearable.dataApi.deleteDataItem(client, uri);
            }
          }
        });
  }

  /**
   * Performs the same asynchronous delete as deleteDataFromBundle, keyed by NotificationData
   * instead of a Bundle. It returns the path immediately, before the callback and the delete have
   * run.
   */
  public static String removeNotificationData(Context context, NotificationData notifcationData) {
    Logger.debug("StreamManagerReceiver", "/notification remove packagename="
        + notifcationData.getPackageName());
    final HllApiClient client = WatchApiClient.getOrInit(context);
    final String path = "/notify/" + buildNotificationPath(notifcationData);
    Wearable.nodeApi.getLocalNode(client).setResultCallback(
        new ResultCallback() {

          @Override
          public void onResult(Result result) {
            handleResult((NodeApi.GetLocalNodeResult) result);
          }

          public void handleResult(NodeApi.GetLocalNodeResult r) {
            if (r.getStatus().isSuccess()) {
              Uri uri = new Uri.Builder().scheme("wear")
                  .authority(r.getNode().getId()).path(path).build();
              Logger.debug("StreamManagerReceiver", "delete data request: " + uri);
              Wearable.dataApi.deleteDataItem(client, uri);
            }
          }
        });

    return path;
  }


  /**
   * Entry point called by the listener service; all of the work happens in postNotificationData.
   */
  public static void sendNotification(NotificationListenerService companion,
                                     StatusBarNotification sbn) {
    postNotificationData(companion, sbn);
  }

  /**
   * Queries the SMS inbox newest first and returns the sender address of the top row only when
   * that row is unread (read == 0). Returns null if the query gives no cursor, the inbox is empty,
   * or the newest message is already read.
   */
  private static String getLastUnreadSmsAddress(Context context) {

    String address = null;

    Uri inboxUri = SMS.INBOX_CONTENT_URI;
    Cursor c = context.getContentResolver().query(inboxUri, null, null, null,
        "date desc");
    if (c != null) {
      c.moveToFirst();
      if (c.getCount() > 0 && c.getInt(c.getColumnIndex("read")) == 0) {
        address = c.getString(c.getColumnIndex("address"));
      }

      c.close();
    }

    return address;
  }

  /**
   * Sweep that deletes every "/notify" data item not backed by one of the given active
   * notifications. It builds each active notification's path, lists all data items, and deletes
   * those whose path is not among them. A null or empty array therefore removes every notification
   * item. The call blocks the calling thread on await() until the item list arrives.
   */
  public static void removeStaleNotifications(final Context companion,
                                              final StatusBarNotification[] sbns) {
    int count = sbns == null ? 0 : sbns.length;
    ArrayList<String> paths = new ArrayList<String>(count);
    for (int i = 0; i < count; ++i) {
      // Paths are normalized through PutDataBuilder so that they compare equal to the paths of
      // stored item URIs.
      paths.add(getNotificationDataPath(sbns[i]));
    }

    HllApiClient client = WatchApiClient.getOrInit(companion);

    DataItemBuffer dataItems = Wearable.dataApi.getDataItems(client).await();

    if (dataItems != null) {
      for (int i = 0; i < dataItems.getCount(); ++i) {
        DataItem item = dataItems.get(i);
        // Data items outside the notification prefix are never touched.
        if (item.getUri().getPath().startsWith("/notify")) {
          if (!paths.contains(item.getUri().getPath())) {
            try {
              // A failure on one item is printed and the sweep continues with the rest.
              Wearable.dataApi.deleteDataItem(client, item.getUri());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }

      // The buffer is released after the loop, and only when getDataItems returned one.
      dataItems.release();
    }

  }

  private static String getNotificationDataPath(StatusBarNotification sbn) {
    // Round-trips the key through a put request, so the result has the same form as
    // item.getUri().getPath() in removeStaleNotifications.
    return PutDataBuilder.fromPath("/notify/" + buildNotificationKey(sbn)).asPutDataRequest()
        .getUri()
        .getPath();
  }

  /**
   * Puts the data item for the given notification into the data layer.
   */
  @SuppressLint("NewApi")
  private static void postNotificationData(NotificationListenerService companion,
                                           StatusBarNotification sbn) {
    // The item path comes from buildNotificationKey and is the identity that later deletes and the
    // stale sweep rely on.
    final PutDataBuilder builder = PutDataBuilder.fromPath("/notify/" + buildNotificationKey(sbn));

    final Notification notification = sbn.getNotification();

    // When message vibration is enabled and the notification has no pattern, a one-element pattern
    // {1L} is set so that the "vibrate" field is sent below. This modifies the notification object
    // passed in by the listener.
    if (canAccessNotifications(companion, sbn.getPackageName()) && notification.vibrate == null) {
      notification.vibrate = new long[]{1L};
    }

    final HllApiClient client = WatchApiClient.getOrInit(companion);
    final DataMap notificationData = builder.getDataMap();

    // Populate additional info
    notificationData.put("hll_pkg", sbn.getPackageName());
    notificationData.put("hll_tag", sbn.getTag());
    notificationData.put("hll_id", sbn.getId());
    // hll_is_sms and the newest unread sender are added only when the posting package is the
    // default SMS app.
    if (sbn.getPackageName().equals(getSmsPackageName(companion))) {
      notificationData.put("hll_is_sms", true);
      notificationData.put("hll_sms_address", getLastUnreadSmsAddress(companion));
    }

    // The app name comes from one of three sources: the SMS string resource for SMS notifications,
    // a fixed name for notifications whose extras.qq flag is set, or otherwise the installed app's
    // label. If the package cannot be found, hll_app_name is left out.
    if (SmsUtils.isSmsNotification(companion, notification)) {
      notificationData.put("hll_app_name", companion.getString(R.string.notification_sms));
    } else {
      PackageManager pm = companion.getPackageManager();
      try {
        if (sbn.getNotification().extras.getBoolean("extras.qq")) {
          notificationData.put("hll_app_name", "QQ");
        } else {
          notificationData.put("hll_app_name",
              pm.getApplicationLabel(pm.getApplicationInfo(sbn.getPackageName(), PackageManager.GET_META_DATA)).toString());
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    // Notification keys exist only from Lollipop on. Older releases send no hll_key, which matches
    // the id/tag fallback in buildNotificationKey.
    if (isLollipopOrLater()) {
      notificationData.put("hll_key", sbn.getKey());
    }

    // The main fields go into the item's own map. Each wearable page then gets its own DataMap,
    // filled by the same routine, and the maps are stored as a list under "pages".
    fillNotificationFields(companion, notificationData, notification, sbn);

    WearableExtender wearableExtender = new WearableExtender(notification);
    List<Notification> extraPages = wearableExtender.getPages();
    if (!extraPages.isEmpty()) {
      ArrayList<DataMap> pages = new ArrayList<>();
      for (Notification page : extraPages) {
        DataMap pageData = new DataMap();
        fillNotificationFields(companion, pageData, page, sbn);
        pages.add(pageData);
      }
      notificationData.put("pages", pages);
    }

    // The put is fire-and-forget; its result is not checked.
    Wearable.dataApi.putDataItem(client, builder.asPutDataRequest());
  }

  @SuppressLint("NewApi")
  private static void fillNotificationFields(NotificationListenerService companion,
                                             DataMap notificationData, Notification notification,
                                             StatusBarNotification statusBarNotification) {
    // Copies one notification's display data into the map. Text is read from the compat extras
    // first; only when the title, text and big text are all empty does it fall back to the custom
    // content view and then to tickerText.
    CharSequence title = null;
    CharSequence text = null;
    CharSequence bigText = null;

    WearableExtender wearableExtender = new WearableExtender(notification);
    Bundle extras = NotificationCompat.getExtras(notification);

    title = extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
    text = extras.getCharSequence(NotificationCompat.EXTRA_TEXT);

    bigText = BigTextCompat.getBigText(notification);
    if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)
        && TextUtils.isEmpty(bigText)) {

      if (notification.contentView != null) {
        // No text in the extras: read it from the custom content view
        Pair<CharSequence, CharSequence> extractTexts = RemoteViewsTextExtractor
            .extractTexts(companion, notification.contentView);
        title = extractTexts.first;
        text = extractTexts.second;

        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
          // When the content view gives no text either, the ticker becomes the title if
          // isShortText judges it short, and the body text otherwise.
          if (!TextUtils.isEmpty(notification.tickerText)) {
            if (RemoteViewsTextExtractor.isShortText(notification.tickerText)) {
              title = notification.tickerText;
            } else {
              text = notification.tickerText;
            }
          }
        }

      }
    }

    // title_html and text_html are always written, even when the text is null. Big text and sub
    // text below are written only when present.
    notificationData.put("title_html",
        HtmlTextUtils.toHtml(title, ""));

    notificationData.put("text_html",
        HtmlTextUtils.toHtml(text, ""));

    if (bigText != null) {
      notificationData.put("big_text_html",
          HtmlTextUtils.toHtml(bigText, ""));
    }

    CharSequence info = extras.getCharSequence(NotificationCompat.EXTRA_SUB_TEXT);
    if (info != null) {
      notificationData.put("sub_text_html",
          HtmlTextUtils.toHtml(info, ""));
    }

    // Timing, priority, defaults and whether a sound is set are copied as raw values for every
    // notification.
    notificationData.put("when", notification.when);
    notificationData.put("priority", notification.priority);
    notificationData.put("uses_chronometer",
        extras.getBoolean(NotificationCompat.EXTRA_SHOW_CHRONOMETER));
    notificationData.put("defaults", notification.defaults);
    notificationData.put("has_sound", notification.sound != null);

    // A pattern is sent only when one exists, including the {1L} added by postNotificationData.
    if (notification.vibrate != null) {
      notificationData.put("vibrate", notification.vibrate);
    }

    if ((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
      notificationData.put("only_alert_once", true);
    }

    // An icon value of 0 means no icon is set; in that case, or when loading fails, "icon" is left
    // out.
    if (notification.icon != 0) {
      Asset iconAsset = ImageUtils.loadIconAsset(companion,
          statusBarNotification.getPackageName(), notification.icon);
      if (iconAsset != null) {
        notificationData.put("icon", iconAsset);
      }
    }

    // The app icon can come from a package other than the poster. SMS-flagged notifications use
    // the default SMS app, and notifications flagged with extras.qq use a fixed package name.
    String packageName = statusBarNotification.getPackageName();
    if (extras.getBoolean("extra.sms", false)) {
      packageName = getSmsPackageName(companion);
    } else if (extras.getBoolean("extras.qq", false)) {
      packageName = "com.tencent.mobileqq";
    }
    putAppIcon(notificationData, companion, packageName);

    // The large icon may be a Bitmap or, from API 23 on, an Icon that is loaded into a drawable
    // and rasterized; anything else is ignored. It is scaled to 320 px wide before being sent as
    // an Asset.
    Object largeIconObj = extras.getParcelable(NotificationCompat.EXTRA_LARGE_ICON);
    Bitmap largeIcon = null;
    if (largeIconObj instanceof Bitmap) {
      largeIcon = (Bitmap) largeIconObj;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && largeIconObj instanceof Icon) {
      Drawable largeIconDrawable = ((Icon) largeIconObj).loadDrawable(companion);
      if (largeIconDrawable != null) {
        largeIcon = BitmapUtils.drawableToBitmap(largeIconDrawable);
      }
    }
    if (largeIcon != null) {
      largeIcon = BitmapUtils.scaleToWidth(320, largeIcon);
      notificationData.put("large_icon", ImageUtils.toAsset(largeIcon));
    }

    // The big picture goes through scaleToSize with 320 by 320 before it is converted to an Asset.
    Bitmap bigPicture = (Bitmap) extras.getParcelable(NotificationCompat.EXTRA_PICTURE);
    if (bigPicture != null) {
      bigPicture = BitmapUtils.scaleToSize(bigPicture, 320, 320);
      notificationData.put("big_picture", ImageUtils.toAsset(bigPicture));
    }

    // The wearable background gets the same 320 px width scaling as the large icon.
    Bitmap background = wearableExtender.getBackground();
    if (background != null) {
      background = BitmapUtils.scaleToWidth(320, background);
      notificationData.put("background", ImageUtils.toAsset(background));
    }

    if (wearableExtender.getContentIcon() != 0) {
      Asset contentIcon = ImageUtils.loadIconAsset(companion,
          statusBarNotification.getPackageName(),
          wearableExtender.getContentIcon());
      if (contentIcon != null) {
        notificationData.put("content_icon", contentIcon);
      }
    }

    // The wearable-extender hints are written only when they differ from their defaults: END
    // content-icon gravity, BOTTOM gravity, SIZE_DEFAULT, zero height or timeout, and false flags.
    if (wearableExtender.getContentIconGravity() != Gravity.END) {
      notificationData.put("content_icon_gravity",
          wearableExtender.getContentIconGravity());
    }

    if (wearableExtender.getContentAction() != WearableExtender.UNSET_ACTION_INDEX) {
      notificationData.put("content_action_index",
          wearableExtender.getContentAction());
    }

    if (wearableExtender.getGravity() != Gravity.BOTTOM) {
      notificationData.put("gravity", wearableExtender.getGravity());
    }

    if (wearableExtender.getCustomSizePreset() != WearableExtender.SIZE_DEFAULT) {
      notificationData.put("size_preset",
          wearableExtender.getCustomSizePreset());
    }

    if (wearableExtender.getCustomContentHeight() != 0) {
      notificationData.put("custom_content_height",
          wearableExtender.getCustomContentHeight());
    }

    if (wearableExtender.getStartScrollBottom()) {
      notificationData.put("start_scroll_bottom", true);
    }

    if (wearableExtender.getHintAvoidBackgroundClipping()) {
      notificationData.put("avoid_background_clipping", true);
    }

    if (wearableExtender.getHintScreenTimeout() != 0) {
      notificationData.put("screen_timeout",
          wearableExtender.getHintScreenTimeout());
    }

    // Inbox-style lines are each converted to HTML, keeping their order and count.
    CharSequence[] lines = extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
    if (lines != null) {
      String[] inboxLines = new String[lines.length];
      for (int i = 0; i < lines.length; ++i) {
        inboxLines[i] = HtmlTextUtils.toHtml(lines[i], "");
      }
      notificationData.put("inbox_lines", inboxLines);
    }

    // Wearable-only actions and the standard actions are built by the same routine and stored
    // separately, under "wearable_actions" and "actions".
    if (!wearableExtender.getActions().isEmpty()) {
      notificationData.put("wearable_actions",
          buildWearableActions(companion,
              statusBarNotification.getPackageName(),
              wearableExtender.getActions()));
    }

    // Standard actions are collected by index through NotificationCompat, which keeps them in the
    // notification's own order.
    int actionCount = NotificationCompat.getActionCount(notification);
    if (actionCount > 0) {
      ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
      for (int i = 0; i < actionCount; i++) {
        actions.add(NotificationCompat.getAction(notification, i));
      }
      notificationData.put("actions",
          buildWearableActions(companion,
              statusBarNotification.getPackageName(),
              actions));
    }

    // Only a flag is sent to show that a content intent exists; the intent itself is not put into
    // the map.
    if (notification.contentIntent != null) {
      notificationData.put("has_content_intent", true);
    }

    // The group summary flag is written only for grouped notifications.
    String groupKey = WearIntentUtil.getGroupKey(notification);
    if (groupKey != null) {
      notificationData.put("group_key", groupKey);
      boolean isGroupSummary = WearIntentUtil.isGroupSummary(notification);
      notificationData.put("is_group_summary", isGroupSummary);
    }

    String sortKey = WearIntentUtil.getSortKey(notification);
    if (sortKey != null) {
      notificationData.put("sort_key", sortKey);
    }

    if (wearableExtender.getHintHideIcon()) {
      notificationData.put("hint_hide_icon", true);
    }
    if (wearableExtender.getHintShowBackgroundOnly()) {
      notificationData.put("hint_show_background_only", true);
    }
    if (wearableExtender.getHintHideIcon()) {
      notificationData.put("", true);
    }

    // A ranking lookup needs Lollipop. The key is written, as false, only when a ranking is found
    // that does not match the current interruption filter.
    if (isLollipopOrLater()) {
      NotificationListenerService.Ranking ranking = new NotificationListenerService.Ranking();
      boolean foundRanking = companion.getCurrentRanking()
          .getRanking(statusBarNotification.getKey(), ranking);
      if (foundRanking) {
        if (!ranking.matchesInterruptionFilter()) {
          notificationData.put("matches_interruption_filter", false);
        }
      }
    }
  }

  /**
   * Produces one DataMap per action, in input order. Each map holds the HTML title, any remote
   * inputs and an icon; when the action has extras, it also holds its non-empty in-progress,
   * confirm and cancel labels.
   */
  private static ArrayList<DataMap> buildWearableActions(Context context,
                                                         String originPackage, List<NotificationCompat.Action> actions) {

    ArrayList<DataMap> actionsData = new ArrayList<DataMap>(actions.size());
    for (NotificationCompat.Action action : actions) {
      DataMap data = new DataMap();
      data.put("title_html", HtmlTextUtils.toHtml(action.title, ""));

      RemoteInput[] remoteInputs = action.getRemoteInputs();
      if (remoteInputs != null) {

        ArrayList<DataMap> remoteInputsList = new ArrayList<DataMap>(
            remoteInputs.length);
        for (int i = 0; i < remoteInputs.length; ++i) {
          remoteInputsList.add(buildRemoteInput(originPackage,
              remoteInputs[i]));
        }
        // An empty remote-input array adds no key.
        if (!remoteInputsList.isEmpty()) {
          data.put("remote_inputs", remoteInputsList);
        }
      }

      BitmapFactory.Options options = ImageUtils.defaultOptions();
      // Doubles the target density before decoding the action icon. For example, 320 becomes 640,
      // which asks BitmapFactory for a bitmap at twice the scale; a value of 0 stays 0.
      options.inTargetDensity = (int) (options.inTargetDensity * 2.0f);

      Asset iconAsset = ImageUtils.loadIconAsset(context,
          originPackage, action.icon, options);
      if (iconAsset != null) {
        data.put("icon", iconAsset);
      }

      // The action extender's labels are read only when the action carries extras.
      if (action.getExtras() != null) {
        NotificationCompat.Action.WearableExtender actionExtender = new NotificationCompat.Action.WearableExtender(
            action);
        if (!TextUtils.isEmpty(actionExtender.getInProgressLabel())) {
          data.put("inProgressLabelHtml",
              HtmlTextUtils.toHtml(actionExtender.getInProgressLabel()));
        }
        if (!TextUtils.isEmpty(actionExtender.getConfirmLabel())) {
          data.put("confirmLabelHtml",
              HtmlTextUtils.toHtml(actionExtender.getConfirmLabel()));
        }
        if (!TextUtils.isEmpty(actionExtender.getCancelLabel())) {
          data.put("cancelLabelHtml",
              HtmlTextUtils.toHtml(actionExtender.getCancelLabel()));
        }
      }

      actionsData.add(data);
    }

    return actionsData;
  }

  /**
   * Returns a map only for an input that offers choices or accepts free-form text; an input with
   * neither returns null. The HTML choices are written twice, under "choices_html" and "choices".
   */
  private static DataMap buildRemoteInput(String originPackage,
                                          RemoteInput remoteInput) {

    if ((remoteInput.getChoices() != null && remoteInput.getChoices().length != 0)
        || remoteInput.getAllowFreeFormInput()) {
      DataMap remoteInputData = new DataMap();
      remoteInputData.put("return_key", remoteInput.getResultKey());
      remoteInputData.put("label", DUMMY_LABELS[0]);

      remoteInputData.put("label_html",
          HtmlTextUtils.toHtml(remoteInput.getLabel()));

      CharSequence[] choices = remoteInput.getChoices();
      if (choices != null) {
        String[] labels = new String[choices.length];
        for (int i = 0; i < labels.length; ++i) {
          labels[i] = HtmlTextUtils.toHtml(choices[i]);
        }
        remoteInputData.put("choices_html", labels);
        remoteInputData.put("choices", labels);
      }

      remoteInputData.put("allowFreeFormInput",
          remoteInput.getAllowFreeFormInput());
      return remoteInputData;
    }

    return null;
  }

  /**
   * Decodes the app's icon resource through a package context. If that context cannot be created,
   * it falls back to PackageManager.getApplicationIcon. The bitmap is sent as hll_app_icon, along
   * with the Palette vibrant swatch color as appIconDominantColor when a swatch exists.
   */
  private static void putAppIcon(DataMap data, Context context, String pkgName) {

    Drawable appIcon = null;

    try {
      Context packageContext = context.createPackageContext(pkgName, 0);
      ApplicationInfo applicationInfo = packageContext.getApplicationInfo();

      // An icon ID of 0 means the app declares no icon. appIcon then stays null, and nothing is
      // written for this package.
      if (applicationInfo.icon != 0) {
        Bitmap appIconBitmap = BitmapFactory.decodeResource(packageContext.getResources(),
            applicationInfo.icon, ImageUtils.defaultOptions());
        appIcon = new BitmapDrawable(packageContext.getResources(), appIconBitmap);
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      try {
        appIcon = context.getPackageManager().getApplicationIcon(pkgName);
      } catch (PackageManager.NameNotFoundException e1) {
        e1.printStackTrace();
      }
    }

    if (appIcon != null) {
      Bitmap appIconBitmap = BitmapUtils.drawableToBitmap(appIcon);
      if (appIconBitmap != null) {
        data.put("hll_app_icon", ImageUtils.toAsset(appIconBitmap));
        Palette palette = Palette.from(appIconBitmap).generate();
        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
        if (vibrantSwatch != null) {
          data.put("appIconDominantColor", vibrantSwatch.getRgb());
        }
      }
    }
  }

  /**
   * Gates the use of StatusBarNotification.getKey and ranking lookups, which require API 21.
   */
  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Uses the same scheme as buildNotificationPath, but reads the StatusBarNotification directly
   * and uses the key only on Lollipop or later. For example, on KitKat, package com.example with
   * id 7 and no tag gives "com.example/7/null".
   */
  @SuppressLint("NewApi")
  public static String buildNotificationKey(StatusBarNotification sbn) {
    try {
      if (isLollipopOrLater() && sbn.getKey() != null) {
        return sbn.getPackageName() + "/" + URLEncoder.encode(sbn.getKey(), "UTF-8");
      } else {
        String tag = null;
        if (sbn.getTag() != null) {
          tag = URLEncoder.encode(sbn.getTag(), "UTF-8");
        }
        return sbn.getPackageName() + "/" + sbn.getId() + "/" + tag;
      }
    } catch (Exception e) {
      Logger.debug("StreamManagerReceiver", "Fail to load UTF-8 charset", e);
    }
    return "";
  }

  /**
   * From KitKat on, asks Telephony for the default SMS app. Before KitKat, when no default is set,
   * or on any exception, it returns "com.android.mms".
   */
  @TargetApi(19)
  public static String getSmsPackageName(Context context) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        String defaultPkgName = Telephony.Sms.getDefaultSmsPackage(context);
        if (defaultPkgName != null) {
          return defaultPkgName;
        }
      }
    } catch (Exception e) {
    }
    return "com.android.mms";
  }
  /**
   * Holder that parseSmsReply fills from the reply JSON; both fields stay null when their keys are
   * missing.
   */
  private static class SmsReply {
    public String number;
    public String body;
  }

  /**
   * Holder for the watch's JSON payload, filled either field by field by parseNotificationInfo or
   * in one step by JsonUtils.fromJson. remotePhoneNumber and smsBody are read only by the open-SMS
   * branch.
   */
  private static class NotificationInfo {
    public String packageName;
    public int id;
    public String tag;
    public String key;
    public String remotePhoneNumber;
    public String smsBody;
  }

}
