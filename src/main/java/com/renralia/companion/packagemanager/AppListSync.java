/*
 * Asks the watch for its installed app list and hands the reply to PackageUpdateService.
 * requestAppList sends the request, and the instance, registered for the reply path when it is
 * constructed, starts the service with a SYNC_PACKAGE intent carrying the reply text.
 */
package com.renralia.companion.packagemanager;

import android.content.Intent;

import com.renralia.watch.MessageListener;
import com.renralia.watch.MessageRouter;
import com.renralia.watch.WatchMessenger;

public class AppListSync implements MessageListener {
    private static AppListSync instance;

    public static synchronized AppListSync getInstance() {//创建同步执行的单例
        if (instance == null) {
            instance = new AppListSync();
        }
        return instance;
    }

    /**
     * Registration happens here, so replies are handled only once an instance exists; getInstance
     * gives one shared instance.
     */
    public AppListSync() {
        MessageRouter.register("/apks/sendapplist", this);
    }

    public void requestAppList() {
        WatchMessenger.getInstance().sendMessage("/apks/getapplist", "ss");
    }

    @Override
    public void onMessageReceived(MessageRouter.MessageEvent messageEvent) {
        String msgPath = messageEvent.getMessage().getPath();
        // Decodes the payload with the platform default charset and forwards the text unparsed.
        String msg = new String(messageEvent.getMessage().getData());
        if ("/apks/sendapplist".equals(msgPath)) {
            Intent intent = new Intent("com.renralia.companion.SYNC_PACKAGE");
            intent.setClass(messageEvent.getContext(), PackageUpdateService.class);
            intent.putExtra("watch_app_list", msg);
            messageEvent.getContext().startService(intent);
        }
    }
}
