/*
 * Reports a tap on the pager, together with the current page, by comparing where the finger came
 * up with where it went down. Every event is still passed to ViewPager so swiping works as usual.
 */
package com.renralia.companion.appstore.ui.view.touchgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

/**
 * A pager of images that tells its listener of a tap on the current page.
 */
public class GalleryViewPager extends ViewPager {

    public interface OnGalleryItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Handed to the listener as it stands; this class never assigns it, so the caller keeps it
     * matched to the current page.
     */
    public GalleryImageView currentView;
    private OnGalleryItemClickListener itemClickListener;
    private float downX, downY;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnGalleryItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && itemClickListener != null) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // A tap is a release within touch slop of the press on both axes. With a slop of 16
            // px, ending 10 px right and 3 px down still counts, while 20 px right does not.
            if (Math.abs(ev.getX() - downX) < slop && Math.abs(ev.getY() - downY) < slop) {
                itemClickListener.onItemClick(currentView, getCurrentItem());
            }
        }
        super.onTouchEvent(ev);
        // Always claims the event, so the rest of the gesture keeps arriving here even when
        // ViewPager's handler declines it.
        return true;
    }
}
