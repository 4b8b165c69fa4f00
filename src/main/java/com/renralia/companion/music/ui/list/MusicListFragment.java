/*
 * Shows a list backed by LocalMusicAdapter, which receives the Handler given to the two-argument
 * constructor. When the list has no rows, the shared empty view becomes a plain centred message.
 * Setup runs in order: inflate in onCreateView, attach the adapter in onViewCreated, then
 * updateEmptyView.
 */
package com.renralia.companion.music.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renralia.companion.R;
import com.renralia.companion.music.ui.adapter.LocalMusicAdapter;

/**
 * 音乐列表
 */
@SuppressLint("ValidFragment")
public class MusicListFragment extends BaseListFragment {

    private ListView listView;
    private TextView emptyView;
    private LocalMusicAdapter adapter;
    private Context context;
    private Handler handler;

    /**
     * Used by the framework when it recreates this fragment from saved state.
     */
    public MusicListFragment() {
    }

    /**
     * When the framework recreates the fragment it uses the no-argument constructor. context and
     * handler then stay null, and the adapter is given a null handler.
     */
    public MusicListFragment(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_music_view_list, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        emptyView = (TextView) view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new LocalMusicAdapter(getActivity(), handler);
        setListAdapter(adapter);
        updateEmptyView();
    }


    /**
     * 更新提示视图
     */
    public void updateEmptyView() {
        // This does nothing until onViewCreated has created the adapter. refresh comes first so
        // the count is current, and isAdded guards getString, which needs an attached host.
        if (adapter != null) {
            adapter.refresh();
            if (listView.getCount() <= 0 && isAdded()) {
                setEmptyText(getString(R.string.music_list_empty));
                // Clears any compound drawables the layout gives the empty view, so only the text
                // shows, and then centres that text.
                emptyView.setCompoundDrawables(null, null, null, null);
                emptyView.setGravity(Gravity.CENTER);
            }
        }
    }

}
