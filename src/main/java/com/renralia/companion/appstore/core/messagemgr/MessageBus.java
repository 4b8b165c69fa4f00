/*
 * Process-wide singleton. A post keeps its index and count in a MessageManager node rather than in
 * locals, so register and unregister during a callback can adjust them. Tasks, by contrast, are
 * queued to a Handler and run later.
 */
package com.renralia.companion.appstore.core.messagemgr;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Description: 消息总线. Listeners register per message id; post(id, callback) calls the callback
 * once for each listener of that id, on the caller's thread. MessageManager keeps each post's
 * position, so listeners added or removed while a post runs are counted in.
 */
public final class MessageBus {
    private static MessageBus instance;

    private final SparseArray<ArrayList<MessageMarker>> listeners = new SparseArray<ArrayList<MessageMarker>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MessageBus getInstance() {
        if (instance == null) {
            instance = new MessageBus();
        }
        return instance;
    }

    public void register(int id, MessageMarker listener) {
        ArrayList<MessageMarker> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<MessageMarker>();
            listeners.put(id, list);
        }
        // A listener registered twice for one id is kept once and counted once.
        if (!list.contains(listener)) {
            list.add(listener);
            MessageManager.bumpCount(id);
        }
    }

    public void unregister(int id, MessageMarker listener) {
        ArrayList<MessageMarker> list = listeners.get(id);
        int index = list == null ? -1 : list.indexOf(listener);
        if (index >= 0) {
            list.remove(index);
            // The removed position is passed on because MessageManager keeps the positions of
            // running posts.
            MessageManager.decrementCount(id, index);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> void post(int id, MessageCallback<T> callback) {
        ArrayList<MessageMarker> list = listeners.get(id);
        if (list == null || list.isEmpty()) {
            return;
        }
        MessageManager.MessageNode node = MessageManager.push(id, list.size());
        try {
            for (; node.index < node.count; ++node.index) {
                // The cast is unchecked: a listener of the wrong type fails only when onNotify
                // calls it.
                callback.listener = (T) list.get(node.index);
                callback.onNotify();
            }
        } finally {
            // Runs even if a callback throws, so the callback drops its last listener and the node
            // is always popped.
            callback.listener = null;
            MessageManager.pop();
        }
    }

    /**
     * Runs the task on the main thread.
     */
    public void post(MessageTask task) {
        post(mainHandler, task);
    }

    public void post(Handler handler, MessageTask task) {
        handler.post(task);
    }

    public abstract static class MessageTask implements Runnable {
    }

    public abstract static class MessageCallback<T> {
        public T listener;

        public abstract void onNotify();
    }
}
