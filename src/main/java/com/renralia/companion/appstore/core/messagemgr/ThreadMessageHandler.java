/*
 * Starts one background HandlerThread per instance with a Handler on its looper, so work posted
 * through getHandler runs in order on that thread; nothing here quits it.
 */
package com.renralia.companion.appstore.core.messagemgr;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Description: 线程消息派发
 */
public final class ThreadMessageHandler {
    private HandlerThread thread = null;
    private Handler handler = null;

    public Handler getHandler()
    {
        return handler;
    }

    public ThreadMessageHandler() {
        thread = new HandlerThread("core.ThreadMessageHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
