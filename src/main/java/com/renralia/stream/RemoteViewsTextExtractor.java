package com.renralia.stream;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

public final class RemoteViewsTextExtractor {

    /**
     * Extracts the texts and titles from remoteViews, which are from third-party notifications and may be the content
     * views, big views or head-up views.
     *
     * @param context the context to inflate the {@code remoteViews}
     * @param views the remoteViews
     * @return texts extracted from the {@code remoteViews}, where first element is short text and the second is longer text
     * of the most detailed
     */
    public static Pair<CharSequence, CharSequence> extractTexts(Context context, RemoteViews views) {
        TextHolder holder = new TextHolder();
        try {
            // The views are inflated into a throwaway FrameLayout parent. If inflation or the walk
            // fails, whatever text was collected before the failure is returned.
            View contentView = views.apply(context, new FrameLayout(context));
            collectFromView(contentView, holder);
        } catch (Exception e) {
            // Nothing, just return what we have found
        }
        return holder.toPair();
    }

    private static void collectFromGroup(ViewGroup group, TextHolder holder) {
        for (int i = 0, N = group.getChildCount(); i < N; i++) {
            View view = group.getChildAt(i);
            collectFromView(view, holder);
        }
    }

    private static void collectFromView(View view, TextHolder holder) {
        if (view instanceof ViewGroup) {
            collectFromGroup((ViewGroup) view, holder);
        } else if (isPlainTextView(view)) {
            String text = ((TextView) view).getText().toString();
            // Only a short text (under 20 characters) arriving while the title is still empty goes
            // into the title. A long text also appends a space to the title, so the title is no
            // longer empty and every later text goes to the body, one per line. Example: "Bob"
            // then "See you at the station tonight" gives title "Bob" and that sentence as the
            // body.
            if (!TextUtils.isEmpty(holder.title) || text.length() >= 20) {
                holder.title.append(" ");
                if (holder.body.length() != 0) {
                    holder.body.append("\n");
                }
                holder.body.append(text);
            } else {
                holder.title.append(text);
            }
        }
    }

    /**
     * Determine whether the view is a plain TextView and the content of it is text, not from a button or timer.
     *
     * @param view the view to determine
     * @return whether the view is a plain TextView
     */
    private static boolean isPlainTextView(View view) {
        // Button labels and DateTimeView timestamps are skipped. DateTimeView is matched by its
        // class name.
        return (view instanceof TextView)
                && !(view instanceof Button)
                && !"android.widget.DateTimeView".equals(view.getClass().getName());
    }

    /**
     * This uses the same 20-character threshold as collectFromView.
     */
    public static boolean isShortText(CharSequence text) {
        return text.length() < 20;
    }

    static class TextHolder {
        StringBuilder body = new StringBuilder();
        StringBuilder title = new StringBuilder();

        /**
         * Both parts are trimmed, which removes the separator spaces added to the title. When
         * nothing was found, both are empty strings.
         */
        public Pair<CharSequence, CharSequence> toPair() {
            return new Pair<CharSequence, CharSequence>(
                    title.toString().trim(),
                    new SpannableString(body.toString().trim()));
        }
    }

}
