/*
 * A ListFragment base whose lifecycle overrides only call through to ListFragment; its one change
 * lets setEmptyText work with custom layouts.
 */
package com.renralia.companion.music.ui.list;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 基类
 */
public class BaseListFragment extends ListFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setEmptyText(CharSequence text) {
        // ListFragment's own setEmptyText works only with its built-in layout. This version needs
        // the list's empty view to be a TextView, which ListFragment attaches from a view with id
        // android.R.id.empty.
        TextView emptyView = (TextView) getListView().getEmptyView();
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(text);
    }
}
