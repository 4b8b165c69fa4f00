/*
 * A horizontal ProgressBar whose minimum height and indeterminate tint can be taken from a style
 * resource after it is built.
 */
package com.renralia.companion.appstore.ui.view.smoothprogressbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A thin bar running while a list refreshes, styled by a style resource.
 */
public class SmoothProgressBar extends ProgressBar {

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyle) {
        // The platform's horizontal bar style is always the default attribute, and the caller's
        // defStyle goes in as the default style resource.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal, defStyle);
    }

    /**
     * Takes the bar's colour and height from the style.
     */
    public void applyStyle(int styleRes) {
        TypedArray a = getContext().obtainStyledAttributes(styleRes,
                new int[] { android.R.attr.minHeight, android.R.attr.colorAccent });
        // Index 0 is minHeight; when the style lacks it, the current minimum height is kept.
        setMinimumHeight(a.getDimensionPixelSize(0, getMinimumHeight()));
        // The tint changes only when the style sets colorAccent (index 1); otherwise the existing
        // tint stays.
        if (a.hasValue(1)) {
            setIndeterminateTintList(ColorStateList.valueOf(a.getColor(1, 0)));
        }
        a.recycle();
    }
}
