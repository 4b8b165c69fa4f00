/*
 * An ImageView with no behaviour of its own: its two constructors let it be made in code or
 * inflated from layout XML, and PreviewImageLoader fills it.
 */
package com.renralia.companion.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The preview of a watch face in the watch-face grid.
 */
public class WatchFacePreviewImageView extends ImageView {

    public WatchFacePreviewImageView(Context context) {
        super(context);
    }

    public WatchFacePreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
