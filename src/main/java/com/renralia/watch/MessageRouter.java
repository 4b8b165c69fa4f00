/*
 * Routes each message from the watch to the listeners keyed on its path or on a segment prefix of
 * it. The routing table is static and shared by all callers, so registration can happen from
 * anywhere before a message arrives. dispatch wraps the data-layer event once with the context,
 * tests every key with matches, and calls each matching listener in turn on the caller's thread.
 * Several listeners can get one message, e.g. one on "/log" and one on "/log/upload_log_file".
 */
package com.renralia.watch;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes the messages the watch sends to the listeners registered on their path. A listener is
 * registered on a full path or on a path prefix: one on "/log" also gets "/log/upload_log_file".
 * DataLayerListenerService feeds it with every message the data layer receives.
 */
public class MessageRouter {

    /**
     * One listener per key. ConcurrentHashMap's iteration is weakly consistent, so register or
     * unregister during a dispatch does not throw. The order in which matching listeners are
     * called is not defined.
     */
    private static final Map<String, MessageListener> listeners = new ConcurrentHashMap<String, MessageListener>();

    /**
     * Registers the listener on a path or path prefix; it replaces any listener on the same one.
     */
    public static void register(String path, MessageListener listener) {
        listeners.put(path, listener);
    }

    public static void unregister(String path) {
        listeners.remove(path);
    }

    /**
     * Hands the message to every listener registered on its path or on a prefix of it.
     */
    public static void dispatch(Context context, com.renralia.android.wearable.MessageEvent message) {
        // One wrapper is built per message and shared by every matching listener.
        MessageEvent event = new MessageEvent(context, message);
        for (Map.Entry<String, MessageListener> entry : listeners.entrySet()) {
            // Every key is tested, so the cost grows with the number of registrations, not with
            // path depth.
            if (matches(entry.getKey(), message.getPath())) {
                entry.getValue().onMessageReceived(event);
            }
        }
    }

    /**
     * A prefix matches whole path segments only: "/log" matches "/log" and "/log/x", not "/logs".
     */
    private static boolean matches(String prefix, String path) {
        // A prefix without a trailing slash gets one added, so "/log" tests "/log/". A prefix that
        // already ends in "/" is used as is. The empty key becomes "/", which matches every path
        // that starts with a slash.
        return path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/");
    }

    /**
     * A message from the watch as a listener gets it: the data layer's event and the app's context.
     */
    public static class MessageEvent {

        private final Context context;
        private final com.renralia.android.wearable.MessageEvent message;

        public MessageEvent(Context context, com.renralia.android.wearable.MessageEvent message) {
            this.context = context;
            this.message = message;
        }

        /**
         * The message itself: path, data and source node.
         */
        public com.renralia.android.wearable.MessageEvent getMessage() {
            return message;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Answers the watch on the path of the message it sent.
         */
        public static void sendReply(MessageEvent event, byte[] data) {
            // The reply goes out through the shared WatchMessenger on the same path the watch
            // used, so the watch-side listener of that path receives it.
            WatchMessenger.getInstance().sendMessage(event.getMessage().getPath(), data);
        }
    }
}
