/*
 * TextView that reports touches on its left or right compound drawable to optional listeners and
 * consumes those touches; all other touches keep the default behaviour.
 */
package com.renralia.companion.more;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class XTextView extends TextView {

	public XTextView(Context context) {
		super(context);
	}

	public XTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Positions in the array returned by getCompoundDrawables, which is ordered left, top, right,
	 * bottom.
	 */
	final int indexLeft = 0;

	final int indexTop = 1;

	final int indexRight = 2;

	final int indexBottom = 3;

	private OnDrawableLeftClickListener leftListener;

	private OnDrawableRightClickListener rightListener;

	public void setDrawableLeftListener(OnDrawableLeftClickListener listener) {
		this.leftListener = listener;
	}

	public void setDrawableRightListener(OnDrawableRightClickListener listener) {
		this.rightListener = listener;
	}
 

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only ACTION_DOWN is tested, and the right drawable wins if both could match. Hit areas
		// are measured from the view edges using the drawable's bounds width, ignoring padding:
		// with a width of 300 and a 40-pixel drawable, an x of 260 or more hits the right
		// drawable.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Drawable rightDrawable;
			if (rightListener != null
					&& (rightDrawable = getCompoundDrawables()[indexRight]) != null
					&& event.getX() >= (getWidth() - rightDrawable
							.getBounds().width())) {
				rightListener.onDrawableClick(this);
				return true;
			}
			Drawable leftDrawable;
			if (leftListener != null
					&& (leftDrawable = getCompoundDrawables()[indexLeft]) != null
					&& event.getX() <= (leftDrawable.getBounds()
							.width())) {
				leftListener.onDrawableClick(this);
				return true;
			} else {
				break;
			}
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public interface OnDrawableRightClickListener {

		void onDrawableClick(View v);

	}

	public interface OnDrawableLeftClickListener {
		void onDrawableClick(View v);
	}

}
