/*
 * Shows a web store page in a WebView with JavaScript enabled, plus a tip banner that appears
 * once, after the first page finishes loading. Tapping the banner's right drawable hides it.
 */
package com.renralia.companion.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.companion.R;
import com.renralia.companion.base.BaseActivity;

public class LianluoStore extends BaseActivity {
    private WebView webView;
    /**
     * Set to false after the first onPageFinished, so later page loads do not show the tip again
     * after the user has closed it.
     */
    private boolean firstPageLoad = true;
    private XTextView tipText;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lianluo_store);
        webView = (WebView) findViewById(R.id.store);
        tipText = (XTextView) findViewById(R.id.tip_text);
        // Stays hidden until the first load finishes, so the tip never shows over an empty page.
        findViewById(R.id.tip_layout).setVisibility(View.GONE);
        if(webView != null) {
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    if(firstPageLoad){
                        findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
                        firstPageLoad = false;
                    }
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("http://store.example/index.php/wap/");
        }

        // XTextView calls this only for touches that land on its right compound drawable.
        tipText.setDrawableRightListener(new XTextView.OnDrawableRightClickListener() {
            @Override
            public void onDrawableClick(View v) {
                findViewById(R.id.tip_layout).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
