/*
 * Builds the in-between rect for a RectF animation by blending each edge on its own from start to
 * end.
 */
package com.renralia.companion.appstore.ui.view;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * Moves each edge of a rect in a straight line from the start rect to the end rect.
 */
public class RectFEvaluator implements TypeEvaluator<RectF> {
    @Override
    public RectF evaluate(float fraction, RectF start, RectF end) {
        // A new rect is made on every call, so start and end are never changed. At fraction 0.5
        // with start left 0 and end left 100 the left edge is 50, and fractions outside 0 to 1 go
        // past the ends.
        return new RectF(start.left + (end.left - start.left) * fraction,
                start.top + (end.top - start.top) * fraction,
                start.right + (end.right - start.right) * fraction,
                start.bottom + (end.bottom - start.bottom) * fraction);
    }
}
