/*
 * Tab container that draws a selection indicator along the bottom of the selected child and thin
 * vertical dividers between children. setSelectionOffset updates the position and paging offset,
 * and onDraw slides the indicator toward the next tab in proportion to the offset. Defaults are a
 * 4dp indicator, a 1dp divider stroke and dividers at half the strip's height; the setters change
 * the colours and indicator height and redraw.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PageTabStrip extends LinearLayout {
	private int indicatorHeight;
	private Paint indicatorPaint;
	private float dividerHeightRatio;
	private Paint dividerPaint;
	private int selectedPosition;
	private float selectedOffset;

	public PageTabStrip(Context context) {
		this(context, null);
		init();
	}

	public PageTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		init();
	}

	public PageTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		this.indicatorHeight = ((int) (4.0F * density));
		this.indicatorPaint = new Paint();
		this.dividerHeightRatio = 0.5F;
		this.dividerPaint = new Paint();
		this.dividerPaint.setStrokeWidth((int) (density * 1.0F));
	}

	public void setSelectedIndicatorColor(int color) {
		this.indicatorPaint.setColor(color);
		invalidate();
	}

	public void setSelectedIndicatorHeight(int height) {
		this.indicatorHeight = height;
		invalidate();
	}

	public void setDividerColor(int color) {
		this.dividerPaint.setColor(color);
		invalidate();
	}

	/**
	 * position must be a valid child index whenever children exist; offset is the fraction moved
	 * toward the next tab.
	 */
	public void setSelectionOffset(int position, float offset) {
		this.selectedPosition = position;
		this.selectedOffset = offset;
		invalidate();
	}

	protected void onDraw(Canvas canvas) {
		int height = getHeight();
		int childCount = getChildCount();
		// Clamps the ratio to 0-1; 0.5 on a 48px strip gives 24px dividers.
		int dividerHeight = (int) (Math.min(Math.max(0.0F, this.dividerHeightRatio), 1.0F) * height);
		if (childCount > 0) {
			View selectedChild = getChildAt(this.selectedPosition);
			int left = selectedChild.getLeft();
			int right = selectedChild.getRight();
			// slide the indicator towards the next tab while paging
			if ((this.selectedOffset > 0.0F)
					&& (this.selectedPosition < -1 + getChildCount())) {
				View nextChild = getChildAt(this.selectedPosition + 1);
				// Linear blend: offset 0.25 between lefts 0 and 100 gives 25.
				left = (int) (this.selectedOffset * nextChild.getLeft() + (1.0F -
						this.selectedOffset) * selectedChild.getLeft());
				right = (int) (this.selectedOffset * nextChild.getRight() + (1.0F -
						this.selectedOffset) * selectedChild.getRight());
			}
			canvas.drawRect(left, height - this.indicatorHeight, right, height, this.indicatorPaint);
		}
		// Centres the dividers vertically: (48 - 24) / 2 = 12.
		int dividerTop = (height - dividerHeight) / 2;
		for(int index=0;index<childCount;index++) {
			View child = getChildAt(index);
			if (index + 1 < childCount) {
				View nextChild = getChildAt(index + 1);
				// Each divider sits in the middle of the gap; with no gap it falls on the child's
				// right edge.
				int halfGap = (nextChild.getLeft() - child.getRight()) / 2;
				canvas.drawLine(halfGap + child.getRight(), dividerTop, halfGap + child.getRight(), dividerTop + dividerHeight,
						this.dividerPaint);
			}
		}
	}
}
