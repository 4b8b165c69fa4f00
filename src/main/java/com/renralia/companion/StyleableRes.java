/*
 * Attribute arrays for obtainStyledAttributes: a view reads value i of the result for the
 * attribute at position i of the array it passed.
 */
package com.renralia.companion;

/**
 * The custom attributes two store views read, as R.styleable would give them: attr ids from
 * res/values/attrs.xml, in ascending order, indexed as the views read them.
 */
public final class StyleableRes {
    public static final class Styleable {
        /** Full, empty and half star drawables. */
        public static final int[] AppCommentScoreView = {
                R.attr.star1Full, R.attr.star2Empty, R.attr.star3Half };
        /** The drawable drawn over the layout. */
        public static final int[] ForegroundRelativeLayout = { R.attr.layoutForeground };
    }
}
