/*
 * offset is the single source of truth. Drags move it directly, a fling hands it to the
 * OverScroller and flingStep copies the scroller back each frame, and settle snaps it to the
 * nearest tick when a gesture ends. onDraw turns offset into tick positions, and getValue rounds
 * it to a unit.
 */
package com.renralia.companion.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.renralia.companion.R;

/**
 * A horizontal ruler from 0 to max: one tick per unit, and every marks units a longer tick with
 * its number. Dragging or flinging moves it; the whole value under the centre line is the value.
 */
public class WheelPicker extends View {
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the number of pixels between neighbouring ticks. A unit sits at unit * spacing, so 0
     * to max spans max * spacing pixels.
     */
    private final float spacing;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private int max;
    /**
     * marks is at least 1, since onDraw takes unit % marks.
     */
    private int marks = 1;
    /** The distance of the centre line from 0, in pixels. */
    private float offset;

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            // This runs each frame while the scroller moves, then snaps once it stops.
            if (scroller.computeScrollOffset()) {
                offset = scroller.getCurrX();
                invalidate();
                postOnAnimation(this);
            } else {
                settle();
            }
        }
    };

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spacing = getResources().getDimension(R.dimen.wheel_picker_tick_spacing);
        tickPaint.setColor(getResources().getColor(R.color.wheel_picker_tick));
        tickPaint.setStrokeWidth(density);
        textPaint.setColor(getResources().getColor(R.color.wheel_picker_text));
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        indicatorPaint.setColor(getResources().getColor(R.color.wheel_picker_indicator));
        indicatorPaint.setStrokeWidth(2 * density);
        setBackgroundColor(getResources().getColor(R.color.wheel_picker_bg));
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching the ruler stops a fling where it is, and returning true lets the
                // detector see the rest of the gesture.
                scroller.forceFinished(true);
                removeCallbacks(flingStep);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the old finger x minus the new one, so dragging left raises the
                // offset and brings higher values to the centre.
                offset = clamp(offset + distanceX);
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated for the same reason as in onScroll, and the bounds 0 and
                // max * spacing keep the fling on the ruler.
                scroller.fling((int) offset, 0, (int) -velocityX, 0, 0, (int) (max * spacing), 0, 0);
                postOnAnimation(flingStep);
                return true;
            }
        });
        // A finger held still before it drags still moves the ruler.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /** Shows the ruler from 0 to max, with a number every marks units, and value under the centre. */
    public void setup(int value, int max, int marks) {
        // max is set before clamp runs, because clamp reads it.
        this.max = max;
        this.marks = Math.max(1, marks);
        offset = clamp(value * spacing);
        invalidate();
    }

    public int getValue() {
        // This rounds to the nearest unit: with spacing 10, an offset of 247 gives 25.
        return Math.round(offset / spacing);
    }

    private float clamp(float position) {
        return Math.max(0, Math.min(max * spacing, position));
    }

    /** Puts the nearest tick under the centre line. */
    private void settle() {
        offset = getValue() * spacing;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first, so onFling on ACTION_UP has already started the scroller by
        // this check. Only a drag without a fling settles here; flingStep settles a fling when it
        // ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This stops flingStep from posting itself again after the view is gone.
        removeCallbacks(flingStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        float height = getHeight();
        // Only units whose ticks fall within half a width either side of the centre are drawn.
        // With centre 100, spacing 10 and offset 250 that is units 15 to 35, clamped to 0 and max.
        int first = Math.max(0, (int) Math.floor((offset - centre) / spacing));
        int last = Math.min(max, (int) Math.ceil((offset + centre) / spacing));
        for (int unit = first; unit <= last; unit++) {
            // At offset 250, unit 25 lands at x = 100, which is the centre line.
            float x = centre + unit * spacing - offset;
            boolean major = unit % marks == 0;
            canvas.drawLine(x, 0, x, height * (major ? 0.45f : 0.25f), tickPaint);
            if (major) {
                canvas.drawText(String.valueOf(unit), x, height * 0.45f + textPaint.getTextSize() * 1.2f, textPaint);
            }
        }
        canvas.drawLine(centre, 0, centre, height * 0.6f, indicatorPaint);
    }
}
