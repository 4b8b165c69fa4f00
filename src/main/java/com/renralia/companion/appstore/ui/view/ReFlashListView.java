/*
 * Measures each gesture's vertical distance from down to up and, past 48 dp, triggers a refresh at
 * the top or a load-more at the end through one listener. Two flags block repeats until the owner
 * calls onRefreshComplete or onLoadMoreComplete. The footer is added and removed together with the
 * load-more flag.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that asks for a refresh when pulled down at its top, and for more rows when pulled up at
 * its end, showing a footer while they load.
 */
public class ReFlashListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private OnRefreshListener refreshListener;
    private final TextView footer;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * NaN means no down was seen, so an up without a matching down is ignored.
     */
    private float downY = Float.NaN;

    public ReFlashListView(Context context) {
        this(context, null);
    }

    public ReFlashListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setText("…");
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footer.setPadding(0, padding, 0, padding);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!Float.isNaN(downY)) {
                    float pulled = ev.getY() - downY;
                    // At density 2 the threshold is 96 px: a 100 px pull down at the top
                    // refreshes, and a 100 px push up at the end loads more.
                    float threshold = 48 * getResources().getDisplayMetrics().density;
                    if (pulled > threshold && isAtTop()) {
                        startRefresh();
                    } else if (-pulled > threshold && isAtEnd()) {
                        startLoadMore();
                    }
                }
                downY = Float.NaN;
                break;
            default:
                break;
        }
        // The list still scrolls normally, since the gesture check never consumes the event.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // An empty list counts as being at the top; otherwise the first row must be fully shown
        // below the top padding.
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isAtEnd() {
        // Needs at least one item; getCount includes header and footer views, and the end means
        // the last of them is visible.
        return getCount() > 0 && getLastVisiblePosition() >= getCount() - 1;
    }

    private void startRefresh() {
        if (!refreshing && refreshListener != null) {
            refreshing = true;
            refreshListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!loadingMore && refreshListener != null) {
            showLoadMoreFooter();
            refreshListener.onLoadMore();
        }
    }

    public void showLoadMoreFooter() {
        if (!loadingMore) {
            loadingMore = true;
            // Added only once, guarded by loadingMore, and as a row that cannot be selected.
            addFooterView(footer, null, false);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
    }

    public void onLoadMoreComplete() {
        if (loadingMore) {
            loadingMore = false;
            removeFooterView(footer);
        }
    }
}
