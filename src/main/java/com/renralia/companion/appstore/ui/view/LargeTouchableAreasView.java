/*
 * Gives each child of a horizontal LinearLayout a touch area as wide as the child and as tall as
 * this view, grouping them in one ExpandedTouchDelegate installed as this view's touch delegate.
 * The areas are rebuilt in onLayout only when this view's size changes, and descendants are kept
 * from taking focus.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.LinearLayout;

public class LargeTouchableAreasView extends LinearLayout{

	private ExpandedTouchDelegate touchDelegates;
	/**
	 * -1 forces the areas to be built on the first layout.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;

	public LargeTouchableAreasView(Context context) {
		super(context);
		init(context);
	}
	
	public LargeTouchableAreasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		touchDelegates = new ExpandedTouchDelegate(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = r - l;
        int height = b - t;
        // Areas are rebuilt only on a size change; children that move while the size stays the
        // same keep their earlier areas.
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            touchDelegates.clearDelegates();
            // add a full-height touch area for each child, replacing the previous ones
            for (int i = 0; i < getChildCount(); i++) {
                // Each area is the child's width by this view's full height, anchored at the
                // child's horizontal position.
                addTouchArea(new Rect(getChildAt(i).getLeft(), 0, getChildAt(i).getRight(), height), getChildAt(i));
            }
            // set the touch delegate
            setTouchDelegate(touchDelegates);
        }
	}
	
	/**
	 * Wraps one area and its target child in a TouchDelegate and adds it to the shared delegate
	 * group.
	 */
	private void addTouchArea(Rect bounds, View delegate) {
        touchDelegates.addDelegate(new TouchDelegate(bounds, delegate));
    }
}
