/*
 * Hosts two pager pages, "我的应用" and "下载列表", under a tab strip whose indicator follows the pager
 * while it scrolls. A single click listener wires up the back title, the two tab headers and a
 * settings button. While resumed, the activity is registered with the controller as the APP_MINE
 * view and receives counts through setDownloadingCount and setMineCount, which it shows as badges.
 * The other view callbacks do nothing, and the presenter is not kept.
 */
package com.renralia.companion.appstore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.ui.adapter.AppPagerAdapter;
import com.renralia.companion.appstore.ui.view.PageTabStrip;

import java.util.ArrayList;

public class MineAppActivity extends AppBaseActivity implements AppMainController.MineView {

    private ViewPager viewPager;
    private AppPagerAdapter pagerAdapter;

    private TextView downloadTabText;
    private TextView downloadCountView;
    private PageTabStrip tabStrip;

    private TextView localTabText;
    private TextView localCountView;
    /**
     * Handles every clickable on this screen. The title finishes the activity, the tab headers
     * select pager pages 0 and 1, and settings opens AppStoreSettingActivity.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.app_store_title:
                    finish();
                    break;
                case R.id.tab_local_app:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tab_downlaod_app:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.setting: {
                    Intent intent = new Intent(MineAppActivity.this, AppStoreSettingActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.app_store_title).setOnClickListener(clickListener);

        localTabText = (TextView) findViewById(R.id.tab_local_app_text);
        downloadTabText = (TextView) findViewById(R.id.tab_downlaod_app_text);

        localCountView = (TextView) findViewById(R.id.tab_local_app_count);
        downloadCountView = (TextView) findViewById(R.id.tab_downlaod_app_count);

        findViewById(R.id.tab_local_app).setOnClickListener(clickListener);
        findViewById(R.id.tab_downlaod_app).setOnClickListener(clickListener);

        findViewById(R.id.setting).setOnClickListener(clickListener);

        tabStrip = (PageTabStrip) findViewById(R.id.tab_panel);
        tabStrip.setSelectedIndicatorColor(getResources().getColor(R.color.record_select));
        // The indicator is 2dp converted to pixels, for example 4 px at density 2.0. Dividers are
        // made transparent so only the indicator shows.
        tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, this.getResources().getDisplayMetrics()));
        tabStrip.setDividerColor(getResources().getColor(R.color.transparent));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
        // Page order follows this list: index 0 is "我的应用" and index 1 is "下载列表". The tab click
        // handler relies on this order.
        ArrayList<NamedValue> items = new ArrayList<NamedValue>();
        items.add(new NamedValue(2147483646, "我的应用"));
        items.add(new NamedValue(2147483645, "下载列表"));
        pagerAdapter.setCategories(items);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passes the fractional position so the indicator slides between tabs during a
                // drag. For example, position 0 with offset 0.5 puts it halfway to tab 1.
                tabStrip.setSelectionOffset(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Snaps the indicator onto the selected page, including a page chosen by a tab
                // click.
                tabStrip.setSelectionOffset(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.app_store_mine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getController().register(this);
    }

    @Override
    protected void onPause() {
        getController().unregister(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_MINE;
    }

    @Override
    public String getKey() {
        // No key goes with the APP_MINE query.
        return null;
    }

    /**
     * The presenter is ignored; this screen sends no actions back.
     */
    @Override
    public void setPresenter(AppMainController.AppCallback presenter) {
    }

    public boolean needsLogin() {
        return false;
    }

    @Override
    public void setDownloadingCount(int count) {
        // A count of zero or less hides the badge rather than showing 0.
        if (count > 0) {
            localCountView.setVisibility(View.VISIBLE);
            localCountView.setText(String.valueOf(count));
        } else {
            localCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMineCount(int count) {
        // Uses the same show-only-if-positive rule, applied to the badge in the second tab header.
        if (count > 0) {
            downloadCountView.setVisibility(View.VISIBLE);
            downloadCountView.setText(String.valueOf(count));
        } else {
            downloadCountView.setVisibility(View.GONE);
        }
    }

}
