/*
 * Base adapter for gallery pages that keeps a Context for subclasses to build page views with.
 */
package com.renralia.companion.appstore.ui.view.touchgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of a GalleryViewPager: each page's object is its view.
 */
public abstract class GalleryPagerAdapter extends PagerAdapter {
    protected final Context context;

    public GalleryPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This relies on the object made for each page being the View added to the container, so
        // removing that view drops the page.
        container.removeView((View) object);
    }
}
