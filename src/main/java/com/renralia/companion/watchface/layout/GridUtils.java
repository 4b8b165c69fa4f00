/*
 * This always returns two columns, and the context is not read.
 */
package com.renralia.companion.watchface.layout;

import android.content.Context;

/**
 * Layout of the watch-face grid.
 */
public class GridUtils {

    /**
     * The grid's columns.
     */
    public static int getColumnCount(Context context) {
        return 2;
    }
}
