/*
 * Title-less dialog that lists strings and reports the tapped row's position to an
 * OnChooseListener, then closes itself. setItems feeds the private ChoiceAdapter, which keeps its
 * own list and refreshes the ListView; the item click listener notifies first and dismisses
 * afterwards.
 */
package com.renralia.companion.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.R;

import java.util.ArrayList;
import java.util.List;

public class ChooserDialog extends Dialog {
    private ListView listView;
    private ChoiceAdapter adapter;
    private OnChooseListener listener;

    public ChooserDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_info_chooser);
        listView = (ListView) findViewById(R.id.list);
        adapter = new ChoiceAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Appends rather than replaces: calling it twice shows both lists one after the other, and a
     * null list is ignored by the adapter.
     */
    public void setItems(List<String> items) {
        adapter.addItems(items);
    }

    public void setOnChooseListener(OnChooseListener listener) {
        this.listener = listener;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (listener != null) {
                listener.onChoose(i);
            }
            dismiss();
        }
    };

    /**
     * Package-private, so only classes in this package can supply a chooser listener.
     */
    interface OnChooseListener {
        void onChoose(int position);
    }

    private static class ChoiceAdapter extends BaseAdapter {
        Context context;
        LayoutInflater inflater;
        /**
         * Owned by the adapter: addItems copies the elements in with addAll, so later changes to
         * the caller's list do not show up.
         */
        List<String> items = new ArrayList<String>();

        public ChoiceAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItems(List<String> newItems) {
            if (newItems != null) {
                items.addAll(newItems);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row index doubles as the id since the strings carry no id of their own.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they come; only new rows are inflated from the
            // platform's single-line layout, and the text colour is forced to black on every bind.
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
            }
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setText(items.get(i));
            textView.setTextColor(Color.BLACK);
            return view;
        }
    }
}
