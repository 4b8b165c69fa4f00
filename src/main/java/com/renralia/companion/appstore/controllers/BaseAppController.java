/*
 * Base of the store controllers: it keeps the registered views in a SparseArray keyed by identity
 * hash, gives each one a callback from createCallback, and leaves loading to findRequest and
 * delivery to dispatchResult. It also holds the single navigator that the active screen lends it.
 */
package com.renralia.companion.appstore.controllers;

import android.util.SparseArray;

import com.renralia.companion.appstore.AppNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the views registered with a controller, each under a stable key. The first view starts
 * the controller and the last one to leave stops it; each view gets its callback, then its data.
 */
public abstract class BaseAppController<CB> {

    public interface QueryRequest<CB> {
        void setPresenter(CB presenter);
    }

    private final SparseArray<AppMainController.AppRequest> requests = new SparseArray<AppMainController.AppRequest>();
    private AppNavigator navigator;

    protected abstract CB createCallback(AppMainController.AppRequest request);

    protected abstract void findRequest(AppMainController.AppRequest request);

    protected void dispatchResult(AppMainController.AppRequest request) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    @SuppressWarnings("unchecked")
    public void register(AppMainController.AppRequest view) {
        // The view must implement QueryRequest; the double cast compiles for any view, so a view
        // that does not throws ClassCastException here.
        requests.put(createController(view), view);
        ((QueryRequest<CB>) (QueryRequest<?>) view).setPresenter(createCallback(view));
        // Registering the same view again leaves the size unchanged, so onStart runs only once,
        // though the view gets a new callback and a new load.
        if (requests.size() == 1) {
            onStart();
        }
        findRequest(view);
        dispatchResult(view);
    }

    public void unregister(AppMainController.AppRequest view) {
        int key = createController(view);
        // A view that was never registered is ignored, so an extra unregister cannot stop the
        // controller early.
        if (requests.get(key) != null) {
            requests.remove(key);
            if (requests.size() == 0) {
                onStop();
            }
        }
    }

    /**
     * The view's key: the same for one view as long as it lives; -1 for none.
     */
    public int createController(AppMainController.AppRequest request) {
        // identityHashCode ignores equals, so two equal views get separate entries.
        return request == null ? -1 : System.identityHashCode(request);
    }

    public AppMainController.AppRequest findRequestByKey(int key) {
        return requests.get(key);
    }

    /**
     * A copy, so that views may register or leave while the caller walks it.
     */
    protected Iterable<AppMainController.AppRequest> getRequests() {
        List<AppMainController.AppRequest> list = new ArrayList<AppMainController.AppRequest>();
        for (int i = 0; i < requests.size(); i++) {
            list.add(requests.valueAt(i));
        }
        return list;
    }

    public AppNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(AppNavigator navigator) {
        this.navigator = navigator;
    }
}
