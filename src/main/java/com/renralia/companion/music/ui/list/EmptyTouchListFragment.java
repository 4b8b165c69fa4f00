/*
 * Shows a list backed by SyncMusicAdapter and, when that list is empty, a message view whose top
 * drawable acts as a button. onCreateView inflates the layout and hooks touches on the empty view,
 * and onViewCreated attaches the adapter and runs updateEmptyView. onTouch forwards a release that
 * lands on the drawable to the OnDrawableClickListener the host has set.
 */
package com.renralia.companion.music.ui.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.music.ui.adapter.SyncMusicAdapter;

/**
 * 手表音乐列表
 */
public class EmptyTouchListFragment extends BaseListFragment implements View.OnTouchListener {

    private TextView emptyView;
    private ListView listView;
    private final int mode = 1;
    private SyncMusicAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves adding the view to the fragment manager. The
        // ids android.R.id.list and android.R.id.empty are the ones ListFragment looks for to bind
        // its list and empty view.
        View view = inflater.inflate(R.layout.my_music_view_list, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        emptyView.setOnTouchListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new SyncMusicAdapter(getActivity());
        setListAdapter(adapter);
        updateEmptyView();
    }

    /**
     * 更新提示视图
     */
    public void updateEmptyView() {
        // The adapter is null before onViewCreated, so early calls do nothing. refresh runs before
        // counting so the count reflects the adapter's latest data. isAdded guards getString and
        // getActivity, which need an attached host.
        if (adapter != null) {
            adapter.refresh();
            if (listView.getCount() <= 0 && isAdded()) {
                setEmptyText(getString(R.string.watch_sync_music_list_empty));
                // The cast requires the empty view's parent to be a LinearLayout.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) emptyView.getLayoutParams();
                params.topMargin = dpToPx(getActivity(), 100);
                emptyView.setLayoutParams(params);
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 100 dp at density 2.0 gives 200.5,
     * stored as 200, and at density 1.5 gives 150.5, stored as 150.
     */
    private int dpToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for ACTION_DOWN and every other action keeps the gesture's later events,
        // including ACTION_UP, coming to this listener.
        boolean flag = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Index 1 of getCompoundDrawables is the top drawable. Without one, the touch
                // stays consumed and nothing fires.
                final Drawable d = emptyView.getCompoundDrawables()[1];
                if (d != null) {
                    // The hit box treats the drawable as horizontally centred and starting at y 0.
                    // For a 400 px wide view and a 120 px drawable, x is 140, so a hit needs 140 <
                    // X < 260 and Y below 120.
                    int x = (emptyView.getWidth() - d.getIntrinsicWidth()) / 2;
                    if (event.getY() < d.getIntrinsicHeight() && event.getX() > x && event.getX() < d.getIntrinsicWidth() + x) {
                        // now we know that they have clicked the Drawable image
                        // handle what happens
                        if (listener != null) {
                            listener.onDrawableClick();
                        }
                    } else {
                        // A release outside the drawable returns false, so the touch is not
                        // reported as consumed.
                        flag = false;
                    }
                }
                break;
        }
        return flag;
    }

    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        this.listener = listener;
    }

    /**
     * This stays null until setOnDrawableClickListener is called. Until then a release on the
     * drawable is still consumed but has no effect.
     */
    OnDrawableClickListener listener;

    public interface OnDrawableClickListener {
        public void onDrawableClick();
    }

}
