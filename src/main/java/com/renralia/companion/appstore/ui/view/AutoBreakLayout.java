/*
 * Flows children left to right into rows, wrapping to a new row when the next child would not fit,
 * with fixed dp spacing between items and rows and padding above and below. onMeasure groups the
 * children into Row records and sums their heights, caching the last width and child sizes so an
 * unchanged pass reuses the rows. onLayout walks the children again, takes each row's height from
 * those records and centres every child vertically in its row, so it relies on the rows from the
 * latest measure.
 */
package com.renralia.companion.appstore.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renralia.companion.appstore.util.AppStoreDeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class AutoBreakLayout extends FrameLayout {
    /**
     * The three spacing values are set once in initSpacing: 15dp between items and at the left
     * edge, 10dp between rows, and 15dp added both above the first row and below the last.
     */
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private int paddingTop = 0;

    /**
     * Cache key for the last measure; the width starts at 0 and the sizes array starts empty.
     */
    private int lastChildCount = 0;
    private int lastMeasuredWidth = 0;
    private int[] lastChildSizes = new int[0];

    /**
     * Filled by onMeasure, then read by onLayout and getRowTotalHeight.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    public AutoBreakLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSpacing(context);
    }

    public AutoBreakLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSpacing(context);
    }

    public AutoBreakLayout(Context context) {
        super(context);
        initSpacing(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int maxWidth = getMeasuredWidth();
        // Rows start one horizontalSpacing in from the left edge.
        int startX = horizontalSpacing;
        int startY = paddingTop;
        int rowHeight = 0, itemCountInRow = 1, rowNum = 0;

        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Once rowNum passes the recorded rows, the last height and item count read are kept.
            if (rowNum < rows.size()) {
                rowHeight = rows.get(rowNum).rowHeight;
                itemCountInRow = rows.get(rowNum).itemCount;
            }
            // A child overflows when its right edge plus a trailing spacing would pass the
            // measured width.
            if (startX + childWidth + horizontalSpacing > maxWidth) {
                // A first child that is too wide is still placed on the current row, and that row
                // is closed right after it.
                if (itemCountInRow == 1 && index == 0) {
                    child.layout(startX, startY + (rowHeight - childHeight) / 2, startX + childWidth + 0, startY + childHeight + (rowHeight - childHeight) / 2);
                    startX = horizontalSpacing;
                    startY += verticalSpacing + rowHeight;
                    rowNum++;
                } else {
                    // Any other overflowing child wraps to the next row; if it is still too wide
                    // there, it is placed alone and that row is closed as well.
                    startX = horizontalSpacing;
                    startY += verticalSpacing + rowHeight;
                    rowNum++;
                    if (rowNum < rows.size()) {
                        rowHeight = rows.get(rowNum).rowHeight;
                        itemCountInRow = rows.get(rowNum).itemCount;
                    }
                    if (startX + childWidth + horizontalSpacing > maxWidth) {
                        child.layout(startX, startY + (rowHeight - childHeight) / 2, startX + childWidth + 0, startY + childHeight + (rowHeight - childHeight) / 2);
                        startX = horizontalSpacing;
                        startY += verticalSpacing + rowHeight;
                        rowNum++;
                    } else {
                        child.layout(startX, startY + (rowHeight - childHeight) / 2, startX + childWidth + 0, startY + childHeight + (rowHeight - childHeight) / 2);
                        startX = startX + childWidth + 0;
                        startX = startX + horizontalSpacing;
                    }
                }
            } else {
                // Vertical centring example: with a row height of 60 and a child height of 40, the
                // top is startY + 10.
                child.layout(startX, startY + (rowHeight - childHeight) / 2, startX + childWidth + 0, startY + childHeight + (rowHeight - childHeight) / 2);
                startX = startX + childWidth + 0;
                startX = startX + horizontalSpacing;
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the children, so their measured sizes are ready for the cache
        // check and the row pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = getMeasuredWidth();
        int childCount = getChildCount();
        // No other changes from previous measurement, doesn't need to be measured again
        int[] childSizes = collectChildSizes(childCount);
        // On a cache hit the row list is kept and only the height is rebuilt from it.
        if (lastChildCount == childCount && maxWidth == lastMeasuredWidth && Arrays.equals(childSizes, lastChildSizes)) {
            int rowTotalHeight = getRowTotalHeight();
            setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(rowTotalHeight, heightMeasureSpec));
            return;
        }
        lastChildCount = childCount;
        lastMeasuredWidth = maxWidth;
        lastChildSizes = childSizes;

        rows.clear();
        int usedWidth = horizontalSpacing;
        int usedHeight = paddingTop;
        int rowMaxHeight = 0, rowItemCount = 0;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // usedWidth counts each child plus the spacing after it; reaching maxWidth exactly
            // already counts as overflow.
            usedWidth += childWidth + horizontalSpacing;
            rowItemCount++;
            if (usedWidth >= maxWidth) {
                // A child that overflows on its own becomes a one-item row with its own height,
                // and the counters reset for an empty row.
                if (rowItemCount < 2) {
                    rows.add(new Row(rowItemCount, maxWidth - horizontalSpacing - childWidth - horizontalSpacing, childHeight));
                    rowItemCount = 0;
                    rowMaxHeight = 0;
                    usedWidth = horizontalSpacing;
                } else {
                    // The overflowing child starts the next row instead. Example: width 300,
                    // spacing 15 and children 100 wide give usedWidth 130, 245 and then 360, so a
                    // two-item row closes with leftover 300 - (360 - 100 - 15) = 55, and usedWidth
                    // restarts at 130.
                    rows.add(new Row(rowItemCount - 1, maxWidth - (usedWidth - childWidth - horizontalSpacing), rowMaxHeight));
                    rowItemCount = 1;
                    rowMaxHeight = childHeight;
                    usedWidth = horizontalSpacing + childWidth + horizontalSpacing;
                }
                usedHeight += rows.get(rows.size() - 1).rowHeight + verticalSpacing;
            } else {
                rowMaxHeight = Math.max(rowMaxHeight, childHeight);
            }
        }
        // Closes the last, partly filled row.
        if (rowItemCount > 0) {
            rows.add(new Row(rowItemCount, maxWidth - usedWidth, rowMaxHeight));
            usedHeight += rowMaxHeight + verticalSpacing;
        }
        // Adds bottom padding equal to the top padding and drops the vertical spacing counted
        // after the last row. With no children the height is paddingTop * 2 - verticalSpacing.
        usedHeight += paddingTop - verticalSpacing;
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(usedHeight, heightMeasureSpec));
    }

    private int[] collectChildSizes(int childCount) {
        // Width and height pairs per child, compared with Arrays.equals against the last measure.
        int[] sizes = new int[childCount * 2];
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            sizes[2 * i] = child.getMeasuredWidth();
            sizes[2 * i + 1] = child.getMeasuredHeight();
        }
        return sizes;
    }

    /**
     * Rebuilds the same height that onMeasure computed, using the cached rows.
     */
    private int getRowTotalHeight() {
        int totalHeight = paddingTop;
        for(Row row : rows) {
            totalHeight += row.rowHeight + verticalSpacing;
        }
        return totalHeight + (paddingTop - verticalSpacing);
    }

    private void initSpacing(Context ctx) {
        horizontalSpacing = AppStoreDeviceInfo.dpToPx(ctx, 15.0F);
        verticalSpacing = AppStoreDeviceInfo.dpToPx(ctx, 10.0F);
        paddingTop = AppStoreDeviceInfo.dpToPx(ctx, 15.0F);
    }

    /**
     * Row values are stored as shorts, so values outside the short range wrap when they are cast.
     */
    private class Row {
        public short itemCount;
        public short leftoverWidth;
        public short rowHeight;

        private Row(int itemCount, int leftoverWidth, int rowHeight) {
            this.itemCount = (short) itemCount;
            this.leftoverWidth = (short) leftoverWidth;
            this.rowHeight = (short) rowHeight;
        }
    }
}
