/*
 * The view keeps no state field of its own: isActivated drives onDraw, and performClick flips it.
 * performClick is reached from View's tap handling because the constructor makes the view
 * clickable. The size defaults to 52 by 30 dp unless the parent's measure spec dictates otherwise.
 */
package com.renralia.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renralia.companion.R;

/**
 * An on/off switch: a rounded track, coloured by its state, with a knob at the on or the off end.
 * A tap flips it and tells the listener; turnOn and turnOff only set what shows. The state is the
 * view's activated state.
 */
public class ToggleButton extends View {
    /**
     * This is called only from performClick, after the state has flipped, with the new state.
     */
    public interface OnToggleChangedListener {
        void onToggleChanged(boolean on);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnToggleChangedListener listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }

    /**
     * turnOn and turnOff set the state without calling the listener, for showing a stored value.
     */
    public void turnOn() {
        setActivated(true);
    }

    public void turnOff() {
        setActivated(false);
    }

    @Override
    public boolean performClick() {
        // The state flips first so that both the listener and the click listeners run by super see
        // the new state.
        setActivated(!isActivated());
        if (listener != null) {
            listener.onToggleChanged(isActivated());
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // Half the height makes the track's ends semicircles and puts the knob's centre on the
        // middle line.
        float radius = height / 2;
        boolean on = isActivated();
        paint.setColor(getResources().getColor(on ? R.color.toggle_on : R.color.toggle_off));
        track.set(0, 0, width, height);
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(getResources().getColor(R.color.toggle_knob));
        // With a 60 px height the radius is 30, the inset 6 and the knob's radius 24.
        float inset = height / 10;
        canvas.drawCircle(on ? width - radius : radius, radius, radius - inset, paint);
    }
}
