/*
 * Shows search history strings, one text row each, reusing recycled rows through a holder kept in
 * each row's tag.
 */
package com.renralia.companion.appstore.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renralia.companion.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends BaseAdapter {
    Context context;
    /**
     * getCount treats null as empty, while getItem and getView index into it directly.
     */
    ArrayList<String> history;

    public SearchHistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return history == null ? 0 : history.size();
    }

    @Override
    public Object getItem(int i) {
        return history.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The row is inflated and its text view cached only when no recycled row is offered;
        // otherwise the existing holder is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.search_history_item, viewGroup, false);
            holder.textView = (TextView) view.findViewById(R.id.search_history_item);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();
        holder.textView.setText(history.get(i));
        return view;
    }

    public static class ViewHolder {
        public TextView textView;
    }
}
