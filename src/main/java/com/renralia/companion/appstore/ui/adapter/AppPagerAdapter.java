/*
 * Supplies one fragment page per category to a ViewPager and tracks which page is marked visible
 * to the user. getItem builds a fragment from the category at that position: id 2147483645 gives
 * the download list fragment, 2147483646 gives the local list fragment, and any other id gives a
 * list fragment for that category. instantiateItem marks each page hidden as it is attached, and
 * setPrimaryItem later moves the visible flag to the selected page.
 */
package com.renralia.companion.appstore.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.renralia.companion.appstore.entity.NamedValue;
import com.renralia.companion.appstore.ui.fragment.AppDownloadListFragment;
import com.renralia.companion.appstore.ui.fragment.AppLocalListFragment;
import com.renralia.companion.appstore.ui.fragment.LazyLoadFragment;
import com.renralia.companion.appstore.ui.fragment.ReFlashListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * App category ViewPager Adapter
 */
public class AppPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Non-null from construction on; setCategories refills it in place.
     */
    List<NamedValue> categories;
    private final FragmentManager fragmentManager;

    /**
     * The page last marked visible, or null before the first selection.
     */
    private LazyLoadFragment currentFragment;

    public AppPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager = fm;
        categories = new ArrayList<NamedValue>();
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(categories.get(position));
    }

    @Override
    public int getCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getName();
    }

    /**
     * Replaces the contents in place, and a null list throws in addAll. It does not call
     * notifyDataSetChanged.
     */
    public void setCategories(List<NamedValue> categories) {
        this.categories.clear();
        this.categories.addAll(categories);
    }

    /**
     * Marks every newly instantiated fragment as not visible to the user
     *
     * @param container the ViewPager
     * @param position  the position of the item to be instantiated
     * @return the instantiate object
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // The cast holds because createFragment returns only LazyLoadFragment subclasses. Pages
        // the pager restores from saved state also pass through here and start hidden until
        // selected.
        final LazyLoadFragment fragment = (LazyLoadFragment) super.instantiateItem(container, position);
        if (fragment != null) {
            fragment.setUserVisible(false);
        }
        return fragment;
    }

    /**
     * Moves the user visibility from the previous primary fragment to the selected one
     *
     * @param container the ViewPager
     * @param position  the position of the selected tab
     * @param object    the selected object
     */
    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        super.setPrimaryItem(container, position, object);
        final LazyLoadFragment selectedFragment = (LazyLoadFragment) object;
        // The pager calls this repeatedly for the same page, so the flag moves only when the
        // selection changes: swiping from page 0 to page 1 hides page 0 and shows page 1 once.
        if (selectedFragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setUserVisible(false);
            }

            if (selectedFragment != null) {
                selectedFragment.setUserVisible(true);
            }

            currentFragment = selectedFragment;
        }
    }

    LazyLoadFragment createFragment(NamedValue category) {

        LazyLoadFragment result;
        switch (category.getId()) {
            case 2147483645:
                result = new AppDownloadListFragment();
                break;
            case 2147483646:
                result = new AppLocalListFragment();
                break;
            default:
                result = createListFragment(category);
                break;
        }

        return result;

    }

    private ReFlashListFragment createListFragment(NamedValue category) {
        ReFlashListFragment listFragment = new ReFlashListFragment();
        // The id is passed as text, so id 7 becomes "7".
        listFragment.setCategory(String.valueOf(category.getId()));
        return listFragment;
    }
}
