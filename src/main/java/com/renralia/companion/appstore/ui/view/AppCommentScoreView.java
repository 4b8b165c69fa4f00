/*
 * Shows a rating as a row of star images inflated from a layout, using full, empty and half star
 * drawables that can be overridden by styled attributes. setScore fills the whole stars first and
 * then restyles the one star after them from the fractional part of the score.
 */
package com.renralia.companion.appstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renralia.companion.R;
import com.renralia.companion.StyleableRes;

/**
 * 评分View
 */
public class AppCommentScoreView extends LinearLayout {

	/**
	 * Drawable ids for the three star looks, read from attribute indexes 0, 1 and 2 with the
	 * bundled stars as defaults; without an AttributeSet they stay 0.
	 */
	int fullStarRes, emptyStarRes, halfStarRes;

	public AppCommentScoreView(Context context) {
		this(context, null);
	}

	public AppCommentScoreView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppCommentScoreView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.app_comment_score_star, this);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					StyleableRes.Styleable.AppCommentScoreView, defStyle, 0);
			fullStarRes = a.getResourceId(0, R.drawable.item_star_1);
			emptyStarRes = a.getResourceId(1, R.drawable.item_star_0);
			halfStarRes = a.getResourceId(2, R.drawable.item_star_half);
			a.recycle();
		}
	}

	/**
	 * 设置评分
	 * 
	 * @param score
	 *            0-5 分值
	 */
	public void setScore(float score) {
		// Example: 3.4 gives full 3 and left about 0.4, so stars 0-2 are full, stars 3-4 are
		// empty, and then star 3 becomes half.
		int full = (int) score;
		float left = score - full;
		for (int i = 0; i < 5; ++i) {
			// Expects the inflated layout to hold at least five ImageView children in star order.
			ImageView imageView = (ImageView) getChildAt(i);
			if (i < full) {
				imageView.setImageResource(fullStarRes);
			} else {
				imageView.setImageResource(emptyStarRes);
			}
		}
		// full <= 4 keeps getChildAt(full) within the five stars; a fraction below 0.3 leaves that
		// star empty, and 0.6 or more rounds it up to a full star.
		if (full <= 4 && left > 0) {
			ImageView imageView = (ImageView) getChildAt(full);
			if (left >= 0.6) {
				imageView.setImageResource(fullStarRes);
			} else if (left >= 0.3) {
				imageView.setImageResource(halfStarRes);
			}
		}
	}
}
