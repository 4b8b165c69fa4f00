/*
 * Caps a TextView at two lines until expand lifts the cap; collapse puts it back.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text that shows its first lines until expanded.
 */
public class TextEllipse extends TextView {
    /**
     * Shared by the constructor and collapse, and also the threshold that isOverflowing compares
     * against.
     */
    private static final int COLLAPSED_LINES = 2;

    public TextEllipse(Context context) {
        this(context, null);
    }

    public TextEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
    }

    /**
     * Whether the text has more lines than the collapsed view shows.
     */
    public boolean isOverflowing() {
        // Gives false while getLayout is null, that is, before the first layout pass.
        return getLayout() != null && getLayout().getLineCount() > COLLAPSED_LINES;
    }

    public void expand() {
        setMaxLines(Integer.MAX_VALUE);
    }

    public void collapse() {
        setMaxLines(COLLAPSED_LINES);
    }
}
