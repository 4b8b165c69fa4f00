package com.renralia.wear.bundle;

import android.os.Bundle;
import android.text.Html;

import com.renralia.android.wearable.DataMap;

/**
 * Turns what the watch sends back as a DataMap of HTML texts (HtmlTextUtils' form) into a Bundle
 * of styled texts, as a notification's remote inputs take it.
 */
public class HtmlBundles {

    /**
     * Strings become styled text; nested maps become bundles; other values are kept. Null for null.
     */
    @SuppressWarnings("deprecation")
    public static Bundle toBundle(DataMap map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof String) {
                bundle.putCharSequence(key, Html.fromHtml((String) value));
            } else if (value instanceof DataMap) {
                bundle.putBundle(key, toBundle((DataMap) value));
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            }
        }
        return bundle;
    }
}
