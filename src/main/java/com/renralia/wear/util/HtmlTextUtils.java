/*
 * Turns notification text into an HTML string for the watch, choosing the route by whether the
 * text carries spans; the two-argument form only adds a fallback for null.
 */
package com.renralia.wear.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Notification texts as HTML for the watch, so styled text keeps its styles.
 */
public class HtmlTextUtils {

    /**
     * Styled text through Html.toHtml, plain text HTML-escaped; null for null.
     */
    @SuppressWarnings("deprecation")
    public static String toHtml(CharSequence text) {
        if (text == null) {
            return null;
        }
        if (text instanceof Spanned) {
            return Html.toHtml((Spanned) text);
        }
        // Plain text is escaped, so "a<b" becomes "a&lt;b" and never reads as markup.
        return TextUtils.htmlEncode(text.toString());
    }

    /**
     * As toHtml(text), with the default for null text.
     */
    public static String toHtml(CharSequence text, String defaultValue) {
        // The default is returned exactly as given, without escaping.
        return text == null ? defaultValue : toHtml(text);
    }
}
