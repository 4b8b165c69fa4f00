/*
 * Read-only adapter for the main recording list. Each row shows the name and a line built from the
 * name's first eight characters plus recorderTime. setBeans lets the activity swap in a new list,
 * after which the caller must call notifyDataSetChanged.
 */
package com.renralia.companion.record;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renralia.companion.R;

import java.io.File;
import java.util.List;

/**
 * 录音数据适配器
 */
public class RecorderListAdapter extends BaseAdapter {
    private List<RecorderBean> beans;
    private Context context;

    public RecorderListAdapter(Context context, List<RecorderBean> beans) {
        this.context = context;
        this.beans = beans;
    }

    /**
     * Only swaps the reference; the view is not refreshed until notifyDataSetChanged.
     */
    public void setBeans(List<RecorderBean> beans) {
        this.beans = beans;
    }

    @Override
    public int getCount() {
        return beans.size();
    }

    @Override
    public Object getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecorderBean recorderBean = beans.get(position);
        RecorderViewHolder holder;
        if (convertView == null) {
            holder = new RecorderViewHolder();
            convertView = View.inflate(context, R.layout.list_item_recorder, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_recorder_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_recorder_time);
            convertView.setTag(holder);
        } else {
            holder = (RecorderViewHolder) convertView.getTag();
        }
        // Names need at least eight characters; "ABCDEFGHIJ" with time T shows "ABCD/EF/GH   T".
        String time = recorderBean.recorderName.substring(0, 4) + File.separator
                + recorderBean.recorderName.substring(4, 6) + File.separator
                + recorderBean.recorderName.substring(6, 8) + "   " + recorderBean.recorderTime;
        holder.timeView.setText(time);
        holder.titleView.setText(recorderBean.recorderName);
        return convertView;
    }

    private class RecorderViewHolder {
        public TextView titleView, timeView;
    }
}
