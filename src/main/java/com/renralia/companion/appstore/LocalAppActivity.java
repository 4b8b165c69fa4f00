/*
 * Shows the app list for the APP_LIST query with key "fitwear_version", and is registered with the
 * controller only while resumed. A presenter arrives through setPresenter, and lists and
 * single-item changes arrive through setApps, addApp and removeApp. Row clicks and the bulk button
 * go back to that presenter. setApps switches between the list with its bottom bar and an empty
 * view, and labels the button with the summed size of all entries. A toggle shows and writes the
 * check-fitwear setting in UpdatePrefs.
 */
package com.renralia.companion.appstore;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.AppCallback;
import com.renralia.companion.appstore.controllers.AppMainController.AppListView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppListAdapter;
import com.renralia.companion.appstore.util.UpdatePrefs;
import com.renralia.companion.view.ToggleButton;

import java.util.List;

public class LocalAppActivity extends AppBaseActivity implements OnScrollListener, OnItemClickListener,
        AppListView {

    private ToggleButton fitwearSwitch;
    private TextView emptyView;
    private View bottomBar;
    private TextView optButton;
    private ListView listView;
    private ProgressBar loadingBar;

    private AppListAdapter adapter;
    /**
     * Set by setPresenter and null until then; onItemClick skips its call while this is null.
     */
    private AppCallback presenter;
    /**
     * Last non-empty list passed to setApps; a null or empty call leaves it unchanged.
     */
    private List<DownloadEntry> apps;
    private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
            case R.id.app_detail_back: {
                finish();
                break;
            }
            // "Replace all" asks the presenter to update every entry from the last non-empty
            // setApps call. Before such a call it does nothing.
            case R.id.app_opt:
            	if(apps != null && apps.size() > 0) {
            		for(DownloadEntry download : apps) {
            			presenter.startDownload(download);
            		}
            	}
            	break;
            }
		}
	};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.app_detail_back).setOnClickListener(clickListener);
        
        fitwearSwitch = (ToggleButton) findViewById(R.id.switch_check_fitwear);
        emptyView = (TextView) findViewById(R.id.list_empty_view);
        bottomBar = findViewById(R.id.local_app_bottom);
        optButton = (TextView) findViewById(R.id.app_opt);
        listView = (ListView) findViewById(R.id.lv_main_items);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        optButton.setOnClickListener(clickListener);
        
        listView.setOnScrollListener(this);
        adapter = new AppListAdapter(this, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // The switch takes its state from the stored setting before its listener is attached, so
        // this initial turnOn or turnOff is not written back.
        if (UpdatePrefs.getInstance().isCheckFitwearVersion()) {
            fitwearSwitch.turnOn();
        } else {
            fitwearSwitch.turnOff();
        }
        fitwearSwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggleChanged(boolean on) {
                UpdatePrefs.getInstance().setCheckFitwearVersion(on);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.appstore_local_app;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume and unregistering on pause limit controller callbacks to the time
        // this screen is in the foreground.
        getController().register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, the reverse of the order used in onResume.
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
        if (isLoading) {
            loadingBar.setVisibility(View.VISIBLE);
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_LIST;
    }

    @Override
    public String getKey() {
        return "fitwear_version";
    }

    @Override
    public void setPresenter(AppCallback presenter) {
        this.presenter = presenter;
    }

    public boolean needsLogin() {
        return false;
    }

    @Override
    public void addApp(DownloadEntry item) {
        // Item updates that arrive before onCreate has built the adapter are dropped.
        if (adapter != null) {
            adapter.refreshItem(item);
        }
    }

    @Override
    public void removeApp(DownloadEntry item) {
        if (adapter != null) {
            adapter.updateProgress(item);
        }
    }

    @Override
    public void setApps(List<DownloadEntry> items) {
        // Null or empty hides the list and bottom bar and shows the empty view, but the adapter
        // keeps its earlier items.
        if (items == null || items.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        } else {
        	listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            apps = items;
            // The current presenter is passed on every update, so a presenter set after an earlier
            // call still reaches the adapter.
            adapter.setActionListener(presenter);
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            // Sums info.getDownloadedBytes over every entry, so each entry needs non-null info
            // here. Example: entries of 3 MB and 1.5 MB give 4.5 MB, and Formatter renders it for
            // the label as something like "4.50 MB".
            long totalSize = 0l;
            for(DownloadEntry download : items) {
            	totalSize += download.info.getDownloadedBytes();
            }
            String sizeStr = Formatter.formatFileSize(this, totalSize);
            optButton.setText("全部替换 ("+sizeStr+")");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null) {
            // Gives the adapter the visible range: selectedPosition is the first visible row and
            // focusedPosition is one past the last. For example, visible rows 10 to 14 give 10 and
            // 15.
            adapter.selectedPosition = firstVisibleItem;
            adapter.focusedPosition = firstVisibleItem + visibleItemCount;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row object comes from the adapter through the list and must be a DownloadEntry for
        // this cast.
        DownloadEntry download = (DownloadEntry) parent.getItemAtPosition(position);
        if (presenter != null) {
            presenter.openAppDetail(download, null);
        }
    }

}
