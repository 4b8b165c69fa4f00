/*
 * Shows search results in a plain ListView with a non-selectable header row at position 0.
 * submitQuery stores the query and asks the controller for the first page. When scrolling stops at
 * the end, ensureList requests the next page for the same query. setApps replaces the adapter
 * items and restores the scroll position. The query serves as the request key, and the fragment is
 * registered with the app controller only while resumed.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.SearchView;
import com.renralia.companion.appstore.controllers.AppQueryType;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.ui.adapter.AppListAdapter;

import java.util.List;

public class SearchFragment extends AbsListFragment<AbsListView> implements SearchView {
	boolean searchPending = false;
	private String query;
	private AppListAdapter appListAdapter;

	@Override
	protected AbsListView createListView(Context context, LayoutInflater inflater) {
		return createSearchListView(context, inflater);
	}

	public void submitQuery(String query) {
		// The query is stored before the request so that getKey and later load-more calls use it;
		// a controller must already be set.
		this.query = query;
		getController().loadSearch(query, this);
	}

	@Override
	public void setApps(List<DownloadEntry> items) {
		
		// An empty result sets the empty text but still replaces the adapter items; no
		// pull-to-refresh state exists here to end.
		if (items == null || items.size() == 0) {
			setEmptyText(getString(R.string.result_is_empty));
		}
		appListAdapter.setActionListener(getController());
		appListAdapter.setItems(items);
		appListAdapter.notifyDataSetChanged();
		restoreScrollPosition();
	}
	
	@Override
	public AppQueryType getQueryType() {
		return AppQueryType.APP_SEARCH_RESULT;
	}

	@Override
	public void setLoading(boolean active) {
		if (active) {
			setListShown(false);
		} else {
			setListShown(true);
		}

	}

	public boolean isForceRefresh() {
		return false;
	}

	@Override
	public String getKey() {
		return query;
	}

	@Override
	public void onListItemClick(AbsListView l, View v, int position, long id) {
		// The list comes from createSearchListView, so the cast to ListView holds.
		openAppDetail((ListView) l, v, position, id);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerController();
		// The adapter is created in onViewCreated, which runs before onResume, so it is not null
		// here; notifying it rebinds the visible rows.
		appListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		unregisterController();
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean ensureList() {
		boolean attempted = false;
		if (hasController()) {
			// The next page uses the stored query, so submitQuery must have run first.
			getController().loadMoreSearch(query, this);
			attempted = true;
		}
		return attempted;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The header is added before the adapter is set, and marked not selectable. It takes
		// position 0, so every result's list position is one above its adapter index.
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.list_head, null);
		((ListView) getListView()).addHeaderView(headView, null, false);
		
		appListAdapter = new AppListAdapter(getActivity(),this);
		setListAdapter(appListAdapter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	protected ListView createSearchListView(Context context, LayoutInflater inflater) {
		ListView listView= (ListView) inflater.inflate(R.layout.appstore_view_list, null);
		return listView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void openAppDetail(ListView l, View v, int position, long id) {
		DownloadEntry item = (DownloadEntry) l.getItemAtPosition(position);
		// Only entries with info open the detail screen.
		if (hasController() && item.info != null){
			getController().openAppDetail(item, null);
		}
	}

	@Override
	public void showMessage(String errorMessage) {
		super.showMessage(errorMessage);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		
		// The first visible index is moved back by one when above 0. Example: firstVisibleItem 1
		// and visibleItemCount 7 give selectedPosition 0 and focusedPosition 7.
		if(firstVisibleItem>0){
			firstVisibleItem--;
		}
		if(appListAdapter!=null){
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
