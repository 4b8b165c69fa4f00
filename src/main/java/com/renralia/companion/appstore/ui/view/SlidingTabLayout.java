/*
 * Builds a scrolling row of text tabs from a ViewPager's adapter and keeps the marked tab in step
 * with the pager. setViewPager registers a page-change listener and then builds the tabs. Tapping
 * a tab either moves the pager, whose page change then marks the tab and tells the listener, or
 * reports a reselection when the tab's page is already current. The tabs copy the adapter's count
 * and titles only when built, so refreshTabs has to run again after they change.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled with the adapter's page titles. A tap selects
 * the page; the selected tab is marked.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Selections reach this listener from the pager's page changes, whether they come from a tap
     * or a swipe; reselection reaches it only from a tap on the current tab.
     */
    public interface TabSelectionListener {
        void onTabSelected(int position);

        void onTabReselected(int position);
    }

    private final LinearLayout tabStrip;
    private ViewPager viewPager;
    private TabSelectionListener tabListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the scroll view's width so the equally weighted
        // tabs share it. A white background is set only when the layout gave none.
        setFillViewport(true);
        if (getBackground() == null) {
            setBackground(new ColorDrawable(Color.WHITE));
        }
        tabStrip = new LinearLayout(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setTabListener(TabSelectionListener listener) {
        this.tabListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // The pager's own page changes drive the marking and the listener, so swipes and code
        // calls to setCurrentItem are reported just like tab taps.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
                if (tabListener != null) {
                    tabListener.onTabSelected(position);
                }
            }
        });
        refreshTabs();
    }

    /**
     * Builds the tabs again from the adapter's pages.
     */
    public void refreshTabs() {
        // Old tabs are cleared first, so with no pager or no adapter the row ends up empty.
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // 12 dp of side padding in pixels; at density 2.0 that is 24 px.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the current tab leaves the pager as it is and only reports a
                    // reselection. Any other tap only moves the pager, and onPageSelected does the
                    // marking and notifying.
                    if (viewPager.getCurrentItem() == position) {
                        if (tabListener != null) {
                            tabListener.onTabReselected(position);
                        }
                    } else {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Width 0 with weight 1 gives each tab an equal share; with four pages each tab gets a
            // quarter of the strip.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marked here because no page-change event fires for the page that is already current.
        markSelected(viewPager.getCurrentItem());
    }

    /**
     * Every child of the strip is taken to be a TextView built by refreshTabs. A position past the
     * last tab leaves every tab unmarked.
     */
    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView tab = (TextView) tabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(i == position ? 0xFF1E88E5 : Color.DKGRAY);
        }
    }
}
