/*
 * Base fragment for app-store lists that acts as an AppRequest view for the controller. As a
 * scroll listener it tracks whether the list sits at its end, and asks the subclass's ensureList
 * for more data once scrolling stops there. It saves the first visible position on pause and
 * offers restoreScrollPosition to subclasses. Loading and error callbacks switch between the
 * progress and list display and set the empty text. It holds the AppCallback passed to
 * setPresenter, and registers or unregisters itself with the application's AppMainController on
 * request.
 */
package com.renralia.companion.appstore.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.renralia.companion.CompanionApplication;
import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController;
import com.renralia.companion.appstore.controllers.AppMainController.AppCallback;
import com.renralia.companion.appstore.controllers.AppMainController.AppRequest;

public abstract class AbsListFragment<E extends AbsListView> extends BaseListFragment<E> implements AppRequest, OnScrollListener{

	private AppCallback controller;
	private boolean atListEnd;
	private int savedFirstPosition;
	private int savedTopOffset;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The fragment itself receives scroll events, which drive atListEnd and the load-more
		// request.
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		saveScrollPosition();
		super.onPause();
	}

	/**
	 * 保存列表位置相关参数
	 */
	private void saveScrollPosition() {
		E view = getListView();
		// savedTopOffset is recorded alongside, but restoreScrollPosition uses only the position.
		savedFirstPosition = ((AbsListView) view).getFirstVisiblePosition();
		if (savedFirstPosition != -1 && ((AbsListView) view).getChildCount() > 0) {
			savedTopOffset = ((AbsListView) view).getChildAt(0).getTop();
		}
	}

	/**
	 * 恢复列表位置
	 */
	protected void restoreScrollPosition() {
		// check first if already scrolled and abort if that is true
		final E listView = getListView();
		// Restores only while the list is still at its top, so a list the user has already
		// scrolled is not moved. post runs setSelection later on the UI thread, after the current
		// data change is handled. savedFirstPosition is 0 before any pause.
		if (savedFirstPosition != -1 && listView.getFirstVisiblePosition() <= 0) {
			listView.post(new Runnable() {
				public void run() {
					listView.setSelection(savedFirstPosition);
				}
			});
		}
	}

	/**
	 * Returns true when a load-more request was made; onScrollStateChanged then clears atListEnd
	 * so the next idle event does not repeat the request until onScroll sets it again.
	 */
	protected abstract boolean ensureList();

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void setLoading(boolean active) {
		if (active) {
			setListShown(false);
		} else {
			setListShown(true);
		}
	}

	@Override
	public void setRefreshing(boolean active) {
		// subclasses can implement this
	}

	@Override
	public void showMessage(String errorMessage) {
		setListShown(true);
		// errorMessage is not shown; the empty text is always the network error string.
		setEmptyText(getString(R.string.store_network_error));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && atListEnd) {
			if (ensureList()) {
				atListEnd = false;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// True when the last item is visible and not every item fits on screen. Example: first 10,
		// visible 5, total 15, count 15 gives true. First 0, visible 8, count 8 gives false,
		// because everything fits.
		atListEnd = firstVisibleItem + visibleItemCount == totalItemCount
				&& visibleItemCount < view.getCount();
	}

	public void registerController() {
		getAppController().register(this);
	}

	public void unregisterController() {
		getAppController().unregister(this);
	}

	/**
	 * False until setPresenter receives a non-null controller.
	 */
	protected final boolean hasController() {
		return controller != null;
	}

	protected final AppCallback getController() {
		return controller;
	}

	@Override
	public void setPresenter(AppCallback controller) {
		this.controller = controller;
	}

	protected AppMainController getAppController() {
		return CompanionApplication.getInstance().getAppController();
	}
}
