/*
 * Shows one category's app list in a ReFlashListView, whose pull-down refresh and pull-up
 * load-more gestures call the controller's refreshList and loadMore. The fragment is registered
 * with the app controller only while resumed. setApps ends the refresh state, replaces the adapter
 * items and restores the scroll position. addApp and removeApp hand single-entry updates to the
 * adapter. The category serves as the request key and is kept across recreation in the saved state
 * bundle. Scroll events also copy a shifted visible range into the adapter's selectedPosition and
 * focusedPosition.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.AppListView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppListAdapter;
import com.renralia.companion.appstore.ui.view.ReFlashListView;
import com.renralia.companion.appstore.ui.view.ReFlashListView.OnRefreshListener;

import java.util.List;

/**
 * app列表界面<br>
 * 使用 ReFlashListView，支持刷新顶部、尾部
 */
public class AppListFragment extends AbsListFragment<AbsListView> implements AppListView{
	private AppListAdapter appListAdapter;
	protected String category;
	private ReFlashListView refreshListView;

	boolean loading = false;

	@Override
	protected AbsListView createListView(Context context, LayoutInflater inflater) {
		return createRefreshListView(context, inflater);
	}

	protected ReFlashListView createRefreshListView(Context context, LayoutInflater inflater) {
		
		ReFlashListView listView= (ReFlashListView) inflater.inflate(R.layout.view_list, null);
		
		// These callbacks call getController without checking hasController, so they rely on
		// setPresenter having supplied a controller.
		listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				//下拉顶部刷新
				 getController().refreshList(AppListFragment.this);
			}
			@Override
			public void onLoadMore() {
				//上拉底部刷新
				 getController().loadMore(AppListFragment.this);
			}
		});
		// Kept so that setApps and showMessage can end the pull-to-refresh state.
		refreshListView = listView;
		return listView;
	}

	/**
	 * 点击进入应用详情 
	 */
	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		openAppDetail((ReFlashListView) l, v, position, id);
	}

	/**
	 * The clicked row's DownloadEntry opens the detail screen; nothing happens without a
	 * controller.
	 */
	public void openAppDetail(ReFlashListView l, View v, int position, long id) {
		DownloadEntry item = (DownloadEntry) l.getItemAtPosition(position);
		if (hasController()){
			getController().openAppDetail(item , null);
		}
	}

	public void setCategory(String category) {
		this.category = category;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A category given through setCategory before onCreate takes precedence over the saved
		// one.
		if (category == null && savedInstanceState != null) {
			category = savedInstanceState.getString("category");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appListAdapter = new AppListAdapter(getActivity(),this);
		setListAdapter(appListAdapter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so the controller delivers results only
		// while this fragment is in the foreground.
		registerController();
	}
	@Override
	public void onPause() {
		unregisterController();
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-null category is saved, matching the lookup in onCreate.
		if (category != null){
			outState.putString("category", category);
		}
	}

	@Override
	public void showMessage(String errorMessage) {
		super.showMessage(errorMessage);
		if (refreshListView!=null) {
			refreshListView.onRefreshComplete();
		}
	}
	
	@Override
	public void setApps(List<DownloadEntry> items) {
		// The pull-to-refresh state ends first. An empty or null result sets the empty text but
		// still replaces the adapter items.
		if (refreshListView!=null) {
		refreshListView.onRefreshComplete();
		}
		if (items == null || items.size() == 0) {
			setEmptyText(getString(R.string.result_is_empty));
		}
		// The adapter's button actions always go to the current controller, which is set again on
		// every result.
		appListAdapter.setActionListener(getController());
		appListAdapter.setItems(items);
		appListAdapter.notifyDataSetChanged();
		restoreScrollPosition();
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
		boolean attempted = false;
		if (hasController()) {
			getController().loadMore(this);
			attempted = true;
		}
		return attempted;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// The first visible index is moved back by one when above 0. Example: firstVisibleItem 3
		// and visibleItemCount 6 give selectedPosition 2 and focusedPosition 8.
		if(firstVisibleItem>0){
			firstVisibleItem--;
		}
		if(appListAdapter != null){
			appListAdapter.selectedPosition = firstVisibleItem;
			appListAdapter.focusedPosition = firstVisibleItem + visibleItemCount;
		}
	}
	
	@Override
	public void addApp(DownloadEntry item){
		if(appListAdapter!=null){
			appListAdapter.refreshItem(item);
		}
	}
	
	@Override
	public void removeApp(DownloadEntry item){
		if(appListAdapter!=null){
			// removeApp hands the entry to the adapter's updateProgress; no row is removed here.
			appListAdapter.updateProgress(item);
		}
	}
}
