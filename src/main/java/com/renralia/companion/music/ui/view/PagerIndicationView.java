/*
 * Draws, over a horizontal row of child views, a bar under the selected child and a vertical
 * divider between each pair of neighbours. setScrollPosition stores a child index and a fraction
 * toward the next child, and onDraw slides the bar between the two by linear interpolation. The
 * setters only change paints or sizes, then call invalidate to redraw.
 */
package com.renralia.companion.music.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 封装的组件，类似TableLayout的底部指示条
 */
public class PagerIndicationView extends LinearLayout {
    private int indicatorHeight;
    private Paint selectedPaint;
    private Paint dividerPaint;
    private float indicatorRatio;
    private int selectedPosition;
    private float positionOffset;

    public PagerIndicationView(Context context) {
        this(context, null);
        init();
    }

    public PagerIndicationView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public PagerIndicationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default. Without this call neither the bar nor the dividers
        // would be drawn.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        // The bar height defaults to 4 dp and the divider stroke to 1 dp, converted to pixels and
        // truncated: at density 3.0 that is 12 px and 3 px.
        this.indicatorHeight = (int) (4.0F * density);
        this.selectedPaint = new Paint();
        // Dividers cover this share of the view height, centred vertically.
        this.indicatorRatio = 0.5F;
        this.dividerPaint = new Paint();
        int dividerWidth = (int) (1.0F * density);
        this.dividerPaint.setStrokeWidth(dividerWidth);
    }


    /**
     * 设置选中状态下的颜色
     *
     * @param color
     */
    public void setSelectedIndicatorColor(int color) {
        this.selectedPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置选中状态下的高度
     *
     * @param height
     */
    public void setSelectedIndicatorHeight(int height) {
        // The height is in pixels and is used directly as the bar's thickness measured up from the
        // bottom edge.
        this.indicatorHeight = height;
        invalidate();
    }

    /**
     * 设置分割线的颜色
     *
     * @param color
     */
    public void setDividerColor(int color) {
        this.dividerPaint.setColor(color);
        invalidate();
    }

    /**
     * 设置当前选择项
     *
     * @param position 选择的位置
     * @param offset   偏移的位置
     */
    public void setScrollPosition(int position, float offset) {
        this.selectedPosition = position;
        this.positionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();

        // The ratio is clamped to 0..1. With 0.5 and a 48 px height, drawY is 24.
        int drawY = (int) (Math.min(Math.max(0.0F, this.indicatorRatio), 1.0F) * height);
        if (childCount > 0) {
            // selectedPosition must be a valid child index whenever there are children.
            View selectedTitle = getChildAt(this.selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int selectWidth = right - left;
            // The margin resizes the bar to 300 px centred on the child: a 400 px child gives a
            // margin of 50. A child narrower than 300 px gives a negative margin and a bar wider
            // than the child.
            int margin = (selectWidth - 300) / 2;
            // Interpolation happens only for a positive offset when a next child exists. Children
            // at 0–400 and 400–800 with offset 0.5 give left 200 and right 600, drawn as 250–550
            // after the margin.
            if ((this.positionOffset > 0.0F) && ((this.selectedPosition < getChildCount() - 1))) {
                View nextTitle = getChildAt(this.selectedPosition + 1);
                left = (int) (this.positionOffset * nextTitle.getLeft() +
                        (1.0F - this.positionOffset) * left);
                right = (int) (this.positionOffset * nextTitle.getRight() +
                        (1.0F - this.positionOffset) * right);
            }

            canvas.drawRect(left + margin, height - this.indicatorHeight, right - margin, height, this.selectedPaint);
        }
        // With drawY 24 and height 48, each divider runs from y 12 to y 36.
        int dividerTop = (height - drawY) / 2;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (i + 1 < childCount) {
                View nextTitle = getChildAt(i + 1);
                // Each divider sits at the middle of the gap between a child's right edge and the
                // next child's left edge, so there are childCount − 1 dividers.
                int margin = (nextTitle.getLeft() - child.getRight()) / 2;
                canvas.drawLine(child.getRight() + margin, dividerTop, child.getRight() + margin, dividerTop + drawY, this.dividerPaint);
            }
        }
    }

}
