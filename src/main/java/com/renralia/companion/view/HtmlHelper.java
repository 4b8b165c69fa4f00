/*
 * processLinks changes the text in place and returns nothing, and input that is not Spannable is
 * left untouched.
 */
package com.renralia.companion.view;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;

import java.util.regex.Matcher;

/**
 * Makes every link of a text from Html.fromHtml open: its <a> spans stay, and each bare web
 * address that no span covers yet gets a URLSpan.
 */
public class HtmlHelper {

    public static void processLinks(Spanned spanned) {
        if (!(spanned instanceof Spannable)) {
            return;
        }
        Spannable text = (Spannable) spanned;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // An existing URLSpan in the match's range wins, such as an <a> whose text is itself
            // an address, so its own link target stays.
            if (text.getSpans(start, end, URLSpan.class).length > 0) {
                continue;
            }
            String url = matcher.group();
            if (!url.regionMatches(true, 0, "http://", 0, 7) && !url.regionMatches(true, 0, "https://", 0, 8)) {
                url = "http://" + url;
            }
            text.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
