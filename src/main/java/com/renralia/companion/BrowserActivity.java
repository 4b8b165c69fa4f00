/*
 * Shows one web page whose URL comes from the launching intent. The intent can also set a title,
 * allow Back to move through page history, and add a share menu item. setupWebView reads these
 * extras once into canGoBack and showShare, which later control onBackPressed and menu creation.
 * ChromeClient drives the progress bar and records each page's title by URL. PageClient reapplies
 * that title when a page finishes loading, so the action bar matches the page shown.
 */
package com.renralia.companion;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renralia.companion.base.BaseActivity;
import com.renralia.watch.common.NetworkUtils;

import java.util.HashMap;

public class BrowserActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set from the can_goback extra, default false; when false, Back always closes the activity.
     */
    private boolean canGoBack;

    private boolean showShare;

    /**
     * Maps a page URL to the title reported for it. ChromeClient fills it and PageClient reads it.
     */
    private HashMap<String, String> pageTitles = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        setupWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is built after onCreate, so showShare already holds the extra's value
        // here.
        if (showShare) {
            getMenuInflater().inflate(R.menu.menu_share, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        Intent txtIntent = new Intent(Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        txtIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        // The shared text is a fixed link, not the URL of the page currently shown.
        txtIntent.putExtra(Intent.EXTRA_TEXT, "http://help.example//page/help-android.html");
        txtIntent = Intent.createChooser(txtIntent, "Share via");
        startActivity(txtIntent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.pgb);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String title = intent.getStringExtra("key_title");
        // mActionBar comes from BaseActivity and may be null; a missing or empty title extra keeps
        // the default title.
        if (!TextUtils.isEmpty(title) && mActionBar != null) {
            mActionBar.setTitle(title);
        }
        canGoBack = intent.getBooleanExtra("can_goback", false);
        showShare = intent.getBooleanExtra("key_show_share", false);

        webView.requestFocus();
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Cache and history are wiped on every open, so each launch starts with an empty cache and
        // Back cannot reach pages from earlier launches.
        webView.clearCache(true);
        webView.clearHistory();
        // Online, normal cache rules apply; offline, cached copies are preferred over the network.
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history only when the caller asked for it; otherwise it closes
        // the activity straight away.
        if (canGoBack && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }

    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress);
            progressBar.postInvalidate();
            // The bar hides at 100 and shows again for any lower value, for example when the next
            // page starts loading.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Stored under the view's current URL so onPageFinished can look it up, and shown
            // immediately as well.
            pageTitles.put(view.getUrl(), title);
            if (mActionBar != null) {
                mActionBar.setTitle(title);
            }
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mActionBar != null) {
                // Only a non-empty title recorded for this exact URL replaces the current one;
                // otherwise the action bar keeps its title.
                String title = pageTitles.get(url);
                if (!TextUtils.isEmpty(title)) {
                    mActionBar.setTitle(title);
                }
            }
        }
    }
}
