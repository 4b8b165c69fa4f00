/*
 * A RelativeLayout that inflates store_info_layout into itself and exposes setters for its text,
 * its progress bar and the colour of its split view. Every constructor runs init, which inflates
 * the children and keeps references to them. onFinishInflate looks them up again once XML
 * inflation of this view finishes.
 */
package com.renralia.companion.music.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralia.companion.R;

/**
 * 封装的组件，状态显示
 */
public class StoreInfoView extends RelativeLayout {
    private TextView storeInfoText;
    private ProgressBar progressBar;
    private View splitView;
    private Context context;
 
    public StoreInfoView(Context context) {
        super(context);
        init(context);
    }
 
    public StoreInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
 
    public StoreInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
 
    private void init(Context context) {
        this.context = context;
        // Passing this as the root attaches the inflated children directly, so the findViewById
        // lookups below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.store_info_layout, this);
        storeInfoText = (TextView) findViewById(R.id.storeInfoId);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        splitView = findViewById(R.id.splitView);
    }
 
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Repeats the lookups from init, so the fields refer to whichever views carry these ids
        // after any children declared in XML have been added.
        storeInfoText = (TextView) findViewById(R.id.storeInfoId);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        splitView = findViewById(R.id.splitView);
    }
 
    /**
     * 设置TextView内容
     *
     * @param cs
     */
    public void setStoreInfo(CharSequence cs) {
        storeInfoText.setText(cs);
    }
 
    /**
     * 设置分割线颜色
     *
     * @param color
     */
    public void setSplitViewColor(int color) {
        // color is a colour resource id, not a colour value; it is resolved through the stored
        // context.
        splitView.setBackgroundColor(context.getResources().getColor(color));
    }
 
    /**
     * 设置进度条
     */
    public void setProgress(int progress){
        // The value is taken relative to the bar's maximum.
        progressBar.setProgress(progress);
    }
}
