/*
 * Runs AppListener.process on the looper's thread for messages with code 1. Once shutdown has
 * stopped the handler and quit its looper, every message is dropped.
 */
package com.renralia.android.wearable;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 把消息交给消息中的 AppListener 处理
 */
public class WearableHandler extends Handler {

    private boolean stopped = false;

    public WearableHandler(WearableService wearableService, Looper looper) {
        super(looper);
    }

    public void shutdown() {
        stopped = true;
        Looper looper = getLooper();
        looper.quit();
    }

    @Override
    public void handleMessage(Message msg) {
        if (stopped) {
            return;
        }

        // msg.obj must be an AppListener or null, because the cast happens before the switch.
        AppListener listener = (AppListener) msg.obj;
        switch (msg.what) {
            case 1:
                listener.process();
        }
    }

}
