/*
 * Each static method turns one kind of report into a string and passes it, with its own fixed
 * path, to the shared WatchMessenger, so the path alone tells reports apart. Nothing is kept
 * between calls, and no reply is awaited here.
 */
package com.renralia.companion.message;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.renralia.watch.WatchMessenger;
import com.renralia.wear.watchface.WatchFaceInfo;

/**
 * Sends the phone app's reports to the watch, each as a message on a path under
 * "/companion/report/": log lines, caught errors, and what the user did on the watch-face screen.
 */
public class MessageSender {

    private static final String PATH_LOG = "/companion/report/log";
    private static final String PATH_ERROR = "/companion/report/error";
    private static final String PATH_WATCHFACE_CURRENT = "/companion/report/watchface_current";
    private static final String PATH_WATCHFACE_SELECTED = "/companion/report/watchface_selected";
    private static final String PATH_WATCHFACE_REMOVED = "/companion/report/watchface_removed";
    private static final String PATH_WATCHFACE_VISIBILITY = "/companion/report/watchface_visibility";

    /**
     * A log line or JSON text, sent as it is.
     */
    public static void send(Context context, String content) {
        WatchMessenger.getInstance().sendMessage(PATH_LOG, content);
    }

    /**
     * The exception's stack trace followed by a line of extra information.
     */
    public static void sendError(Context context, Exception e, String extra) {
        // The trace and the extra text are joined by one newline; a null extra appears as the text
        // null, since string concatenation renders null that way.
        WatchMessenger.getInstance().sendMessage(PATH_ERROR, Log.getStackTraceString(e) + "\n" + extra);
    }

    /**
     * The key of the face current when the user leaves the screen; "" when none is known.
     */
    public static void sendCurrent(Context context, String key) {
        // A null key is sent as the empty string, so this path always carries text.
        WatchMessenger.getInstance().sendMessage(PATH_WATCHFACE_CURRENT, key == null ? "" : key);
    }

    public static void sendSelected(Context context, WatchFaceInfo info) {
        // Only the face's key is sent, not the rest of its info.
        WatchMessenger.getInstance().sendMessage(PATH_WATCHFACE_SELECTED, info.getKey());
    }

    public static void sendRemoved(Context context, WatchFaceInfo info) {
        WatchMessenger.getInstance().sendMessage(PATH_WATCHFACE_REMOVED, info.getKey());
    }

    /**
     * JSON {"key": face key, "visibility": View.VISIBLE, INVISIBLE or GONE}.
     */
    public static void sendVisibilityChanged(Context context, WatchFaceInfo info, int visibility) {
        // Visibility goes in as a JSON number, so View.GONE arrives as 8, INVISIBLE as 4 and
        // VISIBLE as 0.
        JSONObject json = new JSONObject();
        json.put("key", info.getKey());
        json.put("visibility", visibility);
        WatchMessenger.getInstance().sendMessage(PATH_WATCHFACE_VISIBILITY, json.toJSONString());
    }
}
