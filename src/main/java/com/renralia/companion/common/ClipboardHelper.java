/*
 * Puts plain text on the system clipboard under a label; copyText is the shorthand that always
 * uses the default label.
 */
package com.renralia.companion.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class ClipboardHelper {

    public static boolean copyText(Context context, String text) {
        return copyLabeledText(context, "FitWearClipboard", text);
    }

    public static boolean copyLabeledText(Context context, String label, String text) {
        // Null or empty text returns false and leaves the current clip in place; an empty label
        // falls back to the default instead.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        String clipLabel = label;
        if (TextUtils.isEmpty(clipLabel)) {
            clipLabel = "FitWearClipboard";
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText(clipLabel, text));
        return true;
    }
}
