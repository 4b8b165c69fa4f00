/*
 * Draws a foreground drawable over this RelativeLayout's content and children, taken from styled
 * attribute index 0 or from setForeground. The drawable is registered as a callback and receives
 * this view's drawable state, jump requests and touch hotspot. Its bounds are worked out lazily in
 * draw, only after onLayout or onSizeChanged has set boundsChanged, and fill the whole view.
 * gatherTransparentRegion also passes the foreground to a hidden View method through reflection.
 */
package com.renralia.companion.appstore.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.renralia.companion.StyleableRes;

import java.lang.reflect.Method;

public class ForegroundRelativeLayout extends RelativeLayout {
	private Drawable foreground;
	private final Rect selfBounds = new Rect();
	private final Rect overlayBounds = new Rect();
	/**
	 * Set by onLayout and onSizeChanged, and cleared once drawForeground has resized the drawable.
	 */
	private boolean boundsChanged;
	/**
	 * Reflective handle shared by every instance and looked up on first use.
	 */
	private static Method applyTransparentRegionMethod;

	public ForegroundRelativeLayout(Context context) {
		this(context, null);
	}

	public ForegroundRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForegroundRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				StyleableRes.Styleable.ForegroundRelativeLayout, defStyle, 0);
		final Drawable d = a.getDrawable(0);
		if (d != null) {
			setForeground(d);
		}
		a.recycle();
	}

	@Override
	public void setForeground(Drawable d) {
		// Setting the same drawable again does nothing.
		if (foreground != d) {
			if (foreground != null) {
				// Detaches the old drawable so its invalidations and scheduled frames no longer
				// reach this view.
				foreground.setCallback(null);
				unscheduleDrawable(foreground);
			}
			foreground = d;
			if (d != null) {
				// Lets the framework call draw, where the foreground is painted.
				setWillNotDraw(false);
				d.setCallback(this);
				if (d.isStateful()) {
					d.setState(getDrawableState());
				}
			} else {
				setWillNotDraw(true);
			}
			requestLayout();
			invalidate();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepts the foreground so its invalidate and scheduling calls are honoured.
		return super.verifyDrawable(who) || who == foreground;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (foreground != null && foreground.isStateful()) {
			foreground.setState(getDrawableState());
		}
	}

	@Override
	@TargetApi(11)
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null) {
			foreground.jumpToCurrentState();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Marked before the children are laid out so the next draw resizes the foreground.
		boundsChanged = true;
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boundsChanged = true;
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first, so the foreground covers them.
		super.draw(canvas);
		drawForeground(canvas);
	}

	private void drawForeground(Canvas canvas) {
		if (foreground != null) {
			final Drawable foreground = this.foreground;
			if (boundsChanged) {
				boundsChanged = false;
				final Rect selfBounds = this.selfBounds;
				final Rect overlayBounds = this.overlayBounds;
				final int w = getRight() - getLeft();
				final int h = getBottom() - getTop();
				selfBounds.set(0, 0, w, h);
				// With Gravity.FILL the overlay bounds take the whole view, whatever the
				// drawable's intrinsic size.
				GravityCompat.apply(Gravity.FILL, foreground.getIntrinsicWidth(),
						foreground.getIntrinsicHeight(), selfBounds,
						overlayBounds, getLayoutDirectionCompat());
				foreground.setBounds(overlayBounds);
			}
			foreground.draw(canvas);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public int getLayoutDirectionCompat() {
		try {
			// Below API 17, or if the method is missing, this returns 0, treated as left-to-right.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				return getLayoutDirection();
		} catch (NoSuchMethodError ignored) {
		}
		return 0;
	}

	@Override
	public boolean gatherTransparentRegion(Region region) {
		boolean opaque = super.gatherTransparentRegion(region);
		if (region != null && foreground != null) {
			applyForegroundRegion(foreground, region);
		}
		return opaque;
	}

	private void applyForegroundRegion(Drawable drawable, Region region) {
		try {
			// Any reflection failure is swallowed, leaving the region as super computed it.
			if (applyTransparentRegionMethod == null) {
				applyTransparentRegionMethod = View.class.getDeclaredMethod(
						"applyDrawableToTransparentRegion", Drawable.class,
						Region.class);
			}
			applyTransparentRegionMethod.invoke(this, drawable, region);
		} catch (Exception ignored) {
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		// Drawable.setHotspot only exists from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (foreground != null) {
				foreground.setHotspot(x, y);
			}
		}
	}
}
