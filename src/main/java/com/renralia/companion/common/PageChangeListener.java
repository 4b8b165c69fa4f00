/*
 * Gives the ViewPager page-change callbacks a local type name.
 */
package com.renralia.companion.common;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
