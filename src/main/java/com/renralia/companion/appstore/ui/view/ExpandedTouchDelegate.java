/*
 * Lets one parent view route touches to several TouchDelegates, tried in the order they were
 * added.
 */
package com.renralia.companion.appstore.ui.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;

/**
 * Several touch delegates for one view: a touch goes to the first that takes it.
 */
public class ExpandedTouchDelegate extends TouchDelegate {
    private final ArrayList<TouchDelegate> delegates = new ArrayList<TouchDelegate>();

    public ExpandedTouchDelegate(View view) {
        // The empty bounds leave the base class's own routing unused, so only the delegates list
        // decides where a touch goes.
        super(new Rect(), view);
    }

    public void addDelegate(TouchDelegate delegate) {
        delegates.add(delegate);
    }

    public void clearDelegates() {
        delegates.clear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (TouchDelegate delegate : delegates) {
            // Each delegate gets its own copy, because TouchDelegate moves the event's location
            // when it forwards it, which would skew the next delegate's bounds check.
            MotionEvent copy = MotionEvent.obtain(event);
            boolean handled = delegate.onTouchEvent(copy);
            copy.recycle();
            if (handled) {
                return true;
            }
        }
        return false;
    }
}
