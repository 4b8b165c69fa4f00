/*
 * Download button that shows and acts on one DownloadEntry. setUpAppStatus stores the entry, picks
 * the text and background from its flag or downloadState, and wires clicks to onButtonClicked,
 * which maps the same state to an AppCallback call. In the cancel state it draws a filled progress
 * bar and a rounded outline beneath the text, and setProgress animates that bar. Clicks do nothing
 * until setUiCallBack has supplied a callback.
 */
package com.renralia.companion.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.renralia.companion.R;
import com.renralia.companion.appstore.controllers.AppMainController.AppCallback;
import com.renralia.companion.appstore.entity.DownloadEntry;
import com.renralia.companion.appstore.module.download.DownloadState;

/**
 * 应用下载按钮
 * 
 */
public class NetAppButton extends TextView {

	protected Context context;
	DownloadEntry appInfo;
	AppCallback uiCallback;
	/**
	 * Shared zero-size marker for nothing to draw; the pre-draw listener compares against it by
	 * identity.
	 */
	private static final RectF emptyRect = new RectF(0, 0, 0, 0);
	/**
	 * Fraction of the width last passed to setProgress.
	 */
	private float progress = 0;
	private ValueAnimator animator;
	protected RectF boundsRect;
	protected RectF progressRect;
	protected Paint strokePaint;
	protected Paint fillPaint;

	public NetAppButton(Context context, AttributeSet atts) {
		super(context, atts);
		Resources res = getResources();
		int bounderColor = res.getColor(R.color.net_app_btn_bound);
		int bgColor = res.getColor(R.color.title_bar_color);
		strokePaint = new Paint(0xFF000000);
		fillPaint = new Paint(0xFF000000);
		strokePaint.setColor(bounderColor);
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(bgColor);
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(true);
		progressRect = emptyRect;
		boundsRect = emptyRect;
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The progress fill is drawn first, then the outline, then the text on top through
		// super.onDraw.
		if (progressRect != null && progressRect.width() > 0) {
			canvas.drawRoundRect(progressRect, 4f, 4f, fillPaint);
		}
		if (boundsRect != null && boundsRect.width() > 0) {
			canvas.drawRoundRect(boundsRect, 4f, 4f, strokePaint);
		}
		super.onDraw(canvas);
	}

	public void setUpAppStatus(DownloadEntry appInfo) {
		this.appInfo = appInfo;
		refreshState();
		invalidate();
		// appInfo must not be null, since refreshState reads it right away.
		setOnClickListener(clickListener);
	}

	public void setUiCallBack(AppCallback uiCallback) {
		this.uiCallback = uiCallback;
	}

	private void refreshState() {
		// Re-enables the button and stops any running progress animation before restyling; the
		// installed state disables it again.
		setEnabled(true);
		if (animator != null) {
			animator.cancel();
		}
		// flag 1 wins over any downloadState. With no download state, flag 0 shows download and
		// flag 4 shows update; other flags leave the text and background as they were.
		if (appInfo.downloadState == null || appInfo.flag == 1) {
			if (appInfo.flag == 1) {
				// 已安装
				setText(getResources().getString(R.string.app_installed));
				showInstalledState();
			} else if (appInfo.flag == 0) {
				// 点击开始下载
				setText(getResources().getString(R.string.app_download));
				showDownloadState();
			} else if (appInfo.flag == 4) {
				// 点击更新
				setText(getResources().getString(R.string.app_update));
				showUpdateState();
			}
			return;
		} else {
			updateForState(appInfo.downloadState);
            // updateForState does nothing for Failed, so the download look is set here.
            if (appInfo.downloadState == DownloadState.Failed){
                setText(getResources().getString(R.string.app_download));
                showDownloadState();
            }
		}
	}

	private void updateForState(DownloadState state) {
		switch (state) {
		case Failed:
			break;
		case Finished:
			setText(getResources().getString(R.string.app_install));
			// A finished download shows the install text on the update background.
			showUpdateState();
			break;
		case Downloading:
			// 点击取消
			setText(getResources().getString(R.string.app_cancle));
			showCancelState();
			break;
		case Paused:
			// 点击重新下载
			setText(getResources().getString(R.string.app_download));
			showDownloadState();
			break;
		case Waiting:
			// 点击取消
			setText(getResources().getString(R.string.app_cancle));
			showCancelState();
			break;
		}
	}

	void showInstalledState() {
		int blue = getResources().getColor(R.color.text_white);
		setTextColor(blue);
		setBackground(getResources().getDrawable(R.drawable.net_app_btn_installed_rect));
		setEnabled(false);
		boundsRect = emptyRect;
		progressRect = emptyRect;
	}

	void showDownloadState() {
		int blue = getResources().getColor(R.color.text_white);
		setTextColor(blue);
		boundsRect = emptyRect;
		progressRect = emptyRect;
		setBackground(getResources().getDrawable(R.drawable.net_app_btn_down_selector));
	}

	void showUpdateState() {
		int blue = getResources().getColor(R.color.text_white);
		setTextColor(blue);
		boundsRect = emptyRect;
		progressRect = emptyRect;
		setBackground(getResources().getDrawable(R.drawable.net_app_btn_install_selector));
	}

	void showCancelState() {
		int red = getResources().getColor(R.color.text_white);
		setTextColor(red);
		// Before the first layout the width is 0, so the listener sets the real outline once the
		// size is known, unless a later state has reset it to emptyRect.
		if (getWidth() == 0) {
			getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							getViewTreeObserver().removeOnPreDrawListener(this);
							if (boundsRect != emptyRect) {
								boundsRect = new RectF(0, 0, getWidth(),getHeight());
								invalidate();
							}
							return true;
						}
					});
		}
		boundsRect = new RectF(0, 0, getWidth(), getHeight());
		// retryCount is read as a percentage of the width: 40 on a 200px button fills 80px.
		if (appInfo.retryCount > 0) {
			float left = getWidth() * ((appInfo.retryCount * 1.0f) / 100);
			progressRect = new RectF(0, 0, left, getHeight());
		} else {
			progressRect = emptyRect;
		}
		int progressColor = getResources().getColor(R.color.notification_title_normal);
		setBackgroundColor(progressColor);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onButtonClicked();
		}
	};

	public void onButtonClicked() {
		if (uiCallback == null) {
			return;
		}
        // Follows refreshState: an installed entry (flag 1) ignores clicks, flag 0 shows a tip and
        // starts the download, and flag 4 starts it with no tip. A Paused state also does nothing.
        if (appInfo.downloadState == null || appInfo.flag == 1){
            if (appInfo.flag != 1){
                if (appInfo.flag == 0){
                    Toast.makeText(context, R.string.app_download_tip, Toast.LENGTH_SHORT).show();
                    uiCallback.startDownload(appInfo);
                }else if (appInfo.flag == 4){
                    uiCallback.startDownload(appInfo);
                }
            }
        }else{
            switch (appInfo.downloadState) {
                case Finished:
                    uiCallback.installApp(appInfo);
                    break;
                case Downloading:
                    // 点击取消
                    uiCallback.cancelDownload(appInfo);
                    break;
                case Failed:
                    // 点击继续下载
                    uiCallback.startDownload(appInfo);
                    break;
                case Waiting:
                    uiCallback.cancelDownload(appInfo);
                    break;
                case Paused:
                    break;
            }
        }


	}

	/**
	 * f is a fraction of the width, so 0.5 on a 200px button targets a right edge of 100. Passing
	 * the current value again is ignored; otherwise any running animation is cancelled and
	 * progressRect animates linearly to the target over duration.
	 */
	public void setProgress(float f, long duration) {
		if (this.progress != f) {
			this.progress = f;
			if (animator != null) {
				animator.cancel();
			}
			float left = getWidth() * this.progress;
			RectF targetRect = new RectF(0, 0, left, getHeight());
			animator = ValueAnimator.ofObject(new RectFEvaluator(),
					this.progressRect, targetRect);
			animator.setDuration(duration);
			animator.setInterpolator(new LinearInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					// Each frame replaces progressRect and redraws.
					progressRect = ((RectF) animation.getAnimatedValue());
					invalidate();
				}
			});
			animator.start();
		}
	}
}
