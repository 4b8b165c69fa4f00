/*
 * Shows a single app list whose title and category come from the intent extras "list_name" and
 * "list_type". handleIntent stores them, and onCreate puts the name in the title and gives the
 * type to the AppListFragment found by tag. If the fields are still unset when onCreate runs, both
 * are null. The activity is registered with the controller while resumed, for the APP_MINE_TIP
 * query. setHasDownloading is its only controller callback that changes the screen.
 */
package com.renralia.companion.appstore;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.ui.fragment.AppListFragment;

public class AppStoreListActivity extends AppBaseActivity implements AppMainController.DownloadView {

    private TextView titleView;
    private View mineAppTip;
    private View tabsPanel;
    private View myAppsButton;
    private AppMainController.AppCallback controller;
    private AppListFragment listFragment;
    /**
     * Set together in handleIntent and only when both extras are present; otherwise they stay
     * null.
     */
    private String listName;
    private String listType;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_apps:
                    Intent intent = new Intent();
                    intent.setClass(AppStoreListActivity.this, MineAppActivity.class);
                    startActivity(intent);
                    break;

                case R.id.app_store_title:
                    finish();
                    break;

                case R.id.btn_search:
                    controller.openSearch();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.app_store_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView = (TextView) findViewById(R.id.app_store_title);
        // A null listName shows an empty title.
        titleView.setText(listName);
        findViewById(R.id.app_store_title).setOnClickListener(clickListener);
        findViewById(R.id.btn_search).setOnClickListener(clickListener);
        myAppsButton = findViewById(R.id.my_apps);
        myAppsButton.setOnClickListener(clickListener);
        mineAppTip = findViewById(R.id.mine_app_tip);
        tabsPanel = findViewById(R.id.tabs_panel);
        // Extend the touch area of the "my apps" button to the full height of its parent.
        myAppsButton.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Same extension as on the main store screen: the parent must be a RelativeLayout,
                // and the 500 ms delay lets layout size both views first.
                RelativeLayout parent = (RelativeLayout) myAppsButton.getParent();
                TouchDelegate expandTouchDelegate = new TouchDelegate(new Rect(0, 0, myAppsButton
                        .getWidth(), parent.getHeight()), myAppsButton);

                parent.setTouchDelegate(expandTouchDelegate);
            }
        }, 500);
        // A missing fragment with this tag makes the setCategory call below throw
        // NullPointerException.
        listFragment = (AppListFragment) getSupportFragmentManager().findFragmentByTag(
                "com.renralia.companion.appstore.fragment.AppListFragment");
        listFragment.setCategory(listType);
    }

    @Override
    protected void handleIntent(Intent intent, AppNavigator navigator) {
        // If either key is missing, both fields keep their previous values.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("list_name")
                && intent.getExtras().containsKey("list_type")) {
            listName = intent.getStringExtra("list_name");
            listType = intent.getStringExtra("list_type");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so setHasDownloading only reaches this view while it
        // is resumed.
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
        mineAppTip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public AppQueryType getQueryType() {
        // This screen only asks the controller for the mine-app tip state, which setHasDownloading
        // applies.
        return AppQueryType.APP_MINE_TIP;
    }

    /**
     * Message, loading and refresh callbacks have no effect on this screen.
     */
    @Override
    public void showMessage(String message) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setRefreshing(boolean refreshing) {
    }

}
