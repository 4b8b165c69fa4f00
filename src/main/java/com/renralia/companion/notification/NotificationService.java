/*
 * Turns a JSON payload passed in the start intent into a notification, then stops itself.
 * onStartCommand parses the notificationObj extra into notificationData. If an icon is wanted it
 * is downloaded on the executor and handed back to the main thread through handler.
 * showNotification then posts the notification under id 100001 and calls stopSelf, reading
 * notificationData again at that point.
 */
package com.renralia.companion.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.companion.MessageActivity;
import com.renralia.companion.R;
import com.renralia.companion.push.NotificationData;
import com.renralia.watch.common.JsonUtils;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationService extends Service {
    private NotificationData notificationData;

    /**
     * Created when the service is constructed on the main thread, so posted runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Up to five icon downloads may run at once.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void loadIconAndNotify(final String url) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final URL in = new URL(url);
                    // Decodes whatever image the URL returns; the name argument is only a source
                    // label.
                    final Drawable draw = Drawable.createFromStream(in.openStream(), "image.png");
                    // Hands the drawable back to the main thread, where the notification is built
                    // and the service stopped.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(draw);
                        }
                    });
                } catch (Exception e) {
                    // On a download or decoding error only this log line is written. No
                    // notification is posted, and this path does not reach stopSelf.
                    Log.e("NotificationService", e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showNotification(Drawable largeIcon) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        //先设定Intent 用于点进去的页面
        //创建一个Intent 对象
        Intent notificationIntent = new Intent(this, MessageActivity.class);
        notificationIntent.putExtra("title", notificationData.title);
        notificationIntent.putExtra("content", notificationData.content);

        //创建一个PendingIntent 对象
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        //创建一个Noitifcation
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setContentTitle(notificationData.title)
                .setSmallIcon(R.drawable.bg_notification)
                .setContentText(notificationData.content)
                .setTicker(notificationData.title).setContentInfo(notificationData.contentInfo);

        Log.d("NotificationService", "pushNotification.msg_id -> " + notificationData.msgId);

        if (largeIcon != null) {
            // The cast requires the decoded drawable to be a BitmapDrawable.
            mBuilder.setLargeIcon(((BitmapDrawable) largeIcon).getBitmap());
        }

        // The PendingIntent above uses request code 0 with FLAG_UPDATE_CURRENT, so a later
        // notification replaces its title and content extras.
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);


        if (notificationData.playSound == true) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (notificationData.vibrate == false) {
            // A one-element pattern is a zero delay with no vibration step, so the notification
            // does not vibrate.
            mBuilder.setVibrate(new long[]{0L});
        }

        Log.d("NotificationService", "notificationManager.notify");
        // The fixed id makes each new push replace the previous one.
        notificationManager.notify(100001, mBuilder.build());
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("NotificationService", "start NotficationService");
        // The intent can be null when the system restarts the service after killing it.
        String notificationObj = intent != null ? intent.getStringExtra("notificationObj") : null;
        // With no payload nothing is shown and the service keeps running.
        if (!TextUtils.isEmpty(notificationObj)) {
            notificationData = JsonUtils.fromJson(notificationObj, NotificationData.class);
            // The icon is fetched only when a URL is present and showIcon is true. Otherwise the
            // notification is posted at once without a large icon.
            if (!TextUtils.isEmpty(notificationData.iconUrl) && notificationData.showIcon) {
                loadIconAndNotify(notificationData.iconUrl);
            } else {
                showNotification(null);
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
