/*
 * Shows one category's app list in a ReFlashListView on top of LazyLoadFragment; pull-down and
 * pull-up gestures call the controller's refreshList and loadMore. setApps and showMessage both
 * end the refresh state and the load-more footer before updating the adapter or the empty text.
 * setRefreshing shows or hides the load-more footer directly. The category serves as the request
 * key and is kept across recreation in the saved state bundle. addApp and removeApp pass
 * single-entry updates to the adapter.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.AppListView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppListAdapter;
import com.renralia.companion.appstore.ui.view.ReFlashListView;
import com.renralia.companion.appstore.ui.view.ReFlashListView.OnRefreshListener;

import java.util.List;

public class ReFlashListFragment extends LazyLoadFragment implements AppListView {
	private AppListAdapter appListAdapter;
	protected String category;
	ReFlashListView refreshListView;
	boolean loading = false;

	@Override
	protected ListView createListView(Context context, LayoutInflater inflater) {
		return createRefreshListView(context, inflater);
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A category given through setCategory before onCreate takes precedence over the one in
		// the saved bundle.
		if (category == null && savedInstanceState != null) {
			category = savedInstanceState.getString("category");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appListAdapter = new AppListAdapter(getActivity(), this);
		setListAdapter(appListAdapter);
	}

	protected ReFlashListView createRefreshListView(Context context, LayoutInflater inflater) {
		ReFlashListView listView = (ReFlashListView) inflater.inflate(R.layout.view_list, null);
		// The gesture callbacks call getController without a hasController check, so a controller
		// must already be set.
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 下拉顶部刷新
				getController().refreshList(ReFlashListFragment.this);
			}

			@Override
			public void onLoadMore() {
				// 上拉底部刷新
				getController().loadMore(ReFlashListFragment.this);
			}
		});
		// Kept so results, errors and setRefreshing can end the refresh and footer states.
		refreshListView = listView;
		return listView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-null category is written, matching the lookup in onCreate.
		if (category != null) {
			outState.putString("category", category);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the detail screen for the clicked entry, and only when a controller is present.
		DownloadEntry item = (DownloadEntry) l.getItemAtPosition(position);
		if (hasController()) {
			getController().openAppDetail(item, null);
		}
	}

	@Override
	public void showMessage(String errorMessage) {
		super.showMessage(errorMessage);
		if (refreshListView != null) {
			refreshListView.onRefreshComplete();
			refreshListView.onLoadMoreComplete();
		}
	}

	@Override
	public void setApps(List<DownloadEntry> items) {
		if (refreshListView != null) {
			// Both pull states end, whichever gesture started the request.
			refreshListView.onRefreshComplete();
			refreshListView.onLoadMoreComplete();
		}

		if (items == null || items.size() == 0) {
			setEmptyText(getString(R.string.result_is_empty));
		}
		// Unlike AppListFragment, no scroll position is restored after new items are set.
		appListAdapter.setActionListener(getController());
		appListAdapter.setItems(items);
		appListAdapter.notifyDataSetChanged();
	}

	@Override
	public AppQueryType getQueryType() {
		return AppQueryType.APP_LIST;
	}

	public boolean isForceRefresh() {
		return false;
	}

	@Override
	public String getKey() {
		return category;
	}

	@Override
	protected boolean ensureList() {
		// Reports true only when a loadMore request was actually sent, so the base class keeps
		// atListEnd set while no controller exists.
		boolean attempted = false;
		if (hasController()) {
			getController().loadMore(this);
			attempted = true;
		}
		return attempted;
	}

	@Override
	public void addApp(DownloadEntry item) {
		if (appListAdapter != null) {
			appListAdapter.refreshItem(item);
		}
	}

	@Override
	public void removeApp(DownloadEntry item) {
		if (appListAdapter != null) {
			// removeApp hands the entry to the adapter's updateProgress; no row is removed here.
			appListAdapter.updateProgress(item);
		}
	}

	@Override
	public void setRefreshing(boolean active) {
		// refreshListView must already exist; it is set when createRefreshListView runs.
		super.setRefreshing(active);
		// true shows the load-more footer; false ends it through the same call used when a result
		// arrives.
		if (active) {
			refreshListView.showLoadMoreFooter();
		} else {
			refreshListView.onLoadMoreComplete();
		}

	}
}
