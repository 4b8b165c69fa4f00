/*
 * Custom view that draws either a filled disc or a stroked arc inside its padding, using one paint
 * whose style onDraw sets each frame. The setters store or clamp state and invalidate. While
 * indeterminate and spinning, onDraw advances the start angle and schedules the next frame itself,
 * so the spin goes on as long as both flags hold.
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
 * A round progress mark: a filled disc (setFill), or a ring arc for the progress, 0 to 100. While
 * indeterminate and spinning, the arc, a quarter short so that the turn shows, goes round.
 */
public class CircleProgressView extends View {
    /**
     * At 6 degrees per frame, one turn takes 60 frames, about one second at 60 frames per second.
     */
    private static final float SPIN_DEGREES_PER_FRAME = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean fill;
    private float progress;
    private boolean indeterminate;
    private boolean spinning;
    private float angle;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.circle_progress_color));
        // The stroke is 3 dp converted to pixels, so 9 px at density 3.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setFill(boolean fill) {
        this.fill = fill;
        invalidate();
    }

    public void setProgress(float progress) {
        // Clamped to 0–100: 120 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (!indeterminate) {
            // Leaving indeterminate mode also stops the spin, so startSpinning must be called
            // again after entering it anew.
            spinning = false;
        }
        invalidate();
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = paint.getStrokeWidth() / 2;
        // Inset by half the stroke width, so the stroke's outer edge stays inside the padding
        // instead of being clipped.
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(oval, paint);
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        // 3.6 degrees per percent: 50 gives 180, then 135 when indeterminate.
        float sweep = progress * 3.6f;
        if (indeterminate) {
            sweep *= 0.75f;
        }
        // Starts at angle − 90 so the arc begins at twelve o'clock, since 0 degrees on the canvas
        // points right.
        canvas.drawArc(oval, angle - 90, sweep, false, paint);
        if (indeterminate && spinning) {
            angle = (angle + SPIN_DEGREES_PER_FRAME) % 360;
            // Schedules the next frame; the % 360 keeps the angle between 0 and 360.
            postInvalidateOnAnimation();
        }
    }
}
