/*
 * Shows the store's main screen, with a tab strip over a ViewPager holding one page per category
 * the controller delivers. Its content view comes from getLayoutId. The controller drives three
 * mutually exclusive states. setLoading(true) shows the progress bar, setCategories shows the tabs
 * and pages, and showMessage shows a tappable error page that calls loadChannel. The activity is
 * registered with the controller between onResume and onPause, and the pager position saved at
 * pause is restored when categories next arrive. setHasDownloading toggles the tip on the "my
 * apps" button.
 */
package com.renralia.companion.appstore;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.ui.adapter.AppPagerAdapter;
import com.renralia.companion.appstore.ui.view.SlidingTabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AppStoreActivity extends AppBaseActivity implements AppMainController.DiscoverView {

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private ProgressBar progressBar;
    private TextView errorView;

    private View myAppsButton;
    private AppMainController.AppCallback controller;
    private TextView titleView;
    private View mineAppTip;
    private View tabsPanel;
    private AppPagerAdapter pagerAdapter;
    /**
     * Pager index saved in onPause and reapplied in setCategories; it starts at 0 for the first
     * load.
     */
    private int currentTab = 0;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens MineAppActivity on top of this screen.
                case R.id.my_apps:
                    Intent intent = new Intent();
                    intent.setClass(AppStoreActivity.this, MineAppActivity.class);
                    startActivity(intent);
                    break;

                case R.id.app_store_title:
                    finish();
                    break;

                case R.id.btn_search:
                    controller.openSearch();
                    break;

                // Tapping the error page calls controller.loadChannel to try again.
                case R.id.error_page:
                    controller.loadChannel();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.app_store_app_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = (TextView) findViewById(R.id.app_store_title);
        titleView.setText(R.string.app_store_title);
        findViewById(R.id.app_store_title).setOnClickListener(clickListener);
        findViewById(R.id.btn_search).setOnClickListener(clickListener);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        myAppsButton = findViewById(R.id.my_apps);
        myAppsButton.setOnClickListener(clickListener);
        errorView = (TextView) findViewById(R.id.error_page);
        errorView.setOnClickListener(clickListener);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        mineAppTip = findViewById(R.id.mine_app_tip);
        tabsPanel = findViewById(R.id.tabs_panel);

        // Starts with no categories; pages appear only after setCategories fills the adapter.
        pagerAdapter = new AppPagerAdapter(
                getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) findViewById(R.id.viewpager_tabs);
        tabLayout.setViewPager(viewPager);

        tabLayout.setTabListener(new SlidingTabLayout.TabSelectionListener() {

            @Override
            public void onTabSelected(int position) {
            }

            @Override
            public void onTabReselected(int position) {

            }
        });
        // Builds tabs from the still-empty adapter. setCategories calls it again once data exists.
        tabLayout.refreshTabs();
        // Extend the touch area of the "my apps" button to the full height of its parent.
        myAppsButton.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The parent must be a RelativeLayout, or this cast throws. The rectangle is in
                // the parent's coordinates, running from its left edge for the button's width and
                // its full height. With a 48 px button in a 56 px parent, touches in (0,0)-(48,56)
                // go to the button.
                RelativeLayout parent = (RelativeLayout) myAppsButton.getParent();
                // Runs 500 ms after creation, when layout has usually given the views their sizes.
                // Before layout, getWidth and getHeight return 0 and the area would be empty.
                TouchDelegate expandTouchDelegate = new TouchDelegate(new Rect(0, 0, myAppsButton
                        .getWidth(), parent.getHeight()), myAppsButton);

                parent.setTouchDelegate(expandTouchDelegate);
            }
        }, 500);

    }

    @Override
    protected void handleIntent(Intent intent, AppNavigator navigator) {
        // Only an "entry_key" extra equal to "nav_mine" acts; it opens MineAppActivity over this
        // screen.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("entry_key")
                && "nav_mine".equals(intent.getExtras().getString("entry_key"))) {
            Intent i = new Intent();
            i.setClass(this, MineAppActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the tab strip background to full opacity (255 of 255) on each resume.
        tabLayout.getBackground().setAlpha(255);
        getController().register(this);
        // Umeng analytics session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        getController().unregister(this);
        super.onPause();
        // Saved here and applied in setCategories, after the adapter has the new categories.
        currentTab = viewPager.getCurrentItem();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setCategories(List<NamedValue> data) {
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        tabsPanel.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        // The adapter gets its own copy, so later changes to the caller's list do not alter the
        // pages. A null list throws here.
        ArrayList<NamedValue> categories = new ArrayList<NamedValue>(data);
        pagerAdapter.setCategories(categories);
        // The pager rebuilds first, the tabs then match the new count, and the saved tab is
        // applied last. ViewPager clamps an index past the end, so a saved tab 5 with 3 categories
        // selects page 2.
        pagerAdapter.notifyDataSetChanged();
        tabLayout.refreshTabs();
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        tabsPanel.setVisibility(View.GONE);
    }

    @Override
    public void setLoading(boolean loading) {
        // setLoading(false) does nothing. The progress bar is hidden only by setCategories or
        // showMessage.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            tabsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_DISCOVER;
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void setPresenter(AppMainController.AppCallback presenter) {
        this.controller = presenter;
    }

    public boolean needsLogin() {
        return false;
    }

    @Override
    public void setHasDownloading(boolean visible) {
        // Shows the tip on the "my apps" button when true and removes it from layout when false.
        mineAppTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
