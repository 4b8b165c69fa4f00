/*
 * Converts a DataMap into a Bundle key by key, parsing each string value as HTML, so the bundle
 * holds Spanned text under the same keys.
 */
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
     * Each result key's HTML becomes styled text. Null for null.
     */
    @SuppressWarnings("deprecation")
    public static Bundle toBundle(DataMap map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : map.keySet()) {
            // The one-argument fromHtml is deprecated on newer platforms, hence the warning
            // suppression on the method.
            bundle.putCharSequence(key, Html.fromHtml(map.getString(key)));
        }
        return bundle;
    }
}
