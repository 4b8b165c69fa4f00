/*
 * Backs the delete list. Each row shows the name, a line made from the name's first eight
 * characters plus the stored time, and a checkbox tied to the bean's isDeleteSelect. Toggling a
 * checkbox writes the flag and recounts the selected beans across the whole list. The count goes
 * to the DeleteSelectionListener, which the activity uses for its title.
 */
package com.renralia.companion.record;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renralia.companion.R;

import java.io.File;
import java.util.List;

/**
 * 选择删除录音数据适配器
 */
public class RecorderDeleteAdapter extends BaseAdapter {
    /**
     * This is the same list instance the activity mutates, so the activity's notifyDataSetChanged
     * calls show its edits.
     */
    private List<RecorderBean> beans;
    private Context context;
    private DeleteSelectionListener listener;

    public RecorderDeleteAdapter(Context context, List<RecorderBean> beans, DeleteSelectionListener listener) {
        this.context = context;
        this.beans = beans;
        this.listener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecorderBean recorderBean = beans.get(position);
        DeleteViewHolder holder;
        if (convertView == null) {
            holder = new DeleteViewHolder();
            convertView = View.inflate(context, R.layout.list_item_recorder_delete, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_recorder_title);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_recorder_time);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_recorder_check);

            convertView.setTag(holder);
        } else {
            holder = (DeleteViewHolder) convertView.getTag();
        }

        // Names need at least eight characters, or substring throws. Example: "ABCDEFGHIJ" with
        // time T gives "ABCD/EF/GH   T", with File.separator between the parts.
        String time = recorderBean.recorderName.substring(0, 4) + File.separator
                + recorderBean.recorderName.substring(4, 6) + File.separator
                + recorderBean.recorderName.substring(6, 8) + "   " + recorderBean.recorderTime;
        holder.timeView.setText(time);
        holder.titleView.setText(recorderBean.recorderName);
        // A fresh listener is set before setChecked. That way, the checkbox change on a recycled
        // view fires this row's listener rather than a stale one tied to another row's bean.
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener(recorderBean, position));

        if (beans.get(position).isDeleteSelect) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
        return convertView;
    }

    private class DeleteViewHolder {
        public TextView titleView, timeView;
        public CheckBox checkBox;
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private RecorderBean bean;
        private int position;

        public CheckedChangeListener(RecorderBean bean, int position) {
            this.bean = bean;
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                bean.isDeleteSelect = true;
            } else {
                bean.isDeleteSelect = false;
            }
            // A full recount, rather than adding or subtracting one, keeps the number right even
            // when the same state is applied twice.
            int selectCount = 0;
            for (int i = 0; i < beans.size(); i++) {
                if (beans.get(i).isDeleteSelect) {
                    selectCount++;
                }
            }
            if (listener != null) {
                listener.onSelectionChanged(position, selectCount);
            }
        }
    }

    public interface DeleteSelectionListener {
        void onSelectionChanged(int position, int selectedCount);
    }
}
