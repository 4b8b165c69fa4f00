package com.renralia.companion;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.companion.base.BaseActivity;

/**
 * Shows the legal statement from an HTML file bundled in the app's assets, inside a WebView with
 * JavaScript enabled.
 */
public class LegalActivity extends BaseActivity {
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legel);
		getActionBar().setTitle(getString(R.string.legalStatementTitle));
		
		webView = (WebView) findViewById(R.id.legelwebview);   
        webView.loadUrl("file:///android_asset/legal.htm");
        // With a plain WebViewClient set, links in the page open inside this WebView instead of
        // being handed to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
	}
}
