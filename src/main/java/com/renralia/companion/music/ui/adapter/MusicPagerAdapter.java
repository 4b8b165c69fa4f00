/*
 * Supplies the music screen's pager with pages described by a list of NamedValue entries, mapping
 * each entry's id to one of two fragments built once in the constructor. The same fragment
 * instance is returned every time its id is asked for.
 */
package com.renralia.companion.music.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.music.ui.list.BaseListFragment;
import com.renralia.companion.music.ui.list.EmptyTouchListFragment;
import com.renralia.companion.music.ui.list.MusicListFragment;

import java.util.ArrayList;
import java.util.List;

public class MusicPagerAdapter extends FragmentStatePagerAdapter{
    private Context context;
    private Handler handler;

    private List<NamedValue> entities;
    private MusicListFragment localFragment;
    private EmptyTouchListFragment syncFragment;

    public MusicPagerAdapter(FragmentManager fm, Context context, Handler handler) {
        super(fm);
        this.context = context;
        this.handler = handler;

        entities = new ArrayList<NamedValue>();
        localFragment = new MusicListFragment(this.context, this.handler);
        syncFragment = new EmptyTouchListFragment();
    }

    /**
     * Copies the given entries into the adapter's own list; nothing here tells the pager that the
     * list changed.
     */
    public void setEntities(List<NamedValue> entities) {
        this.entities.clear();
        this.entities.addAll(entities);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentFor(entities.get(position));
    }

    @Override
    public int getCount() {
        return entities == null ? 0 : entities.size();
    }

    /**
     * Integer.MAX_VALUE, 2147483647, selects the local list fragment; Integer.MAX_VALUE - 1 and
     * every other id select the sync fragment.
     */
    BaseListFragment getFragmentFor(NamedValue namedValue) {
        switch (namedValue.getId()) {
            case 2147483646:
                return syncFragment;
            case 2147483647:
                return localFragment;
            default:
                return syncFragment;
        }
    }
}
