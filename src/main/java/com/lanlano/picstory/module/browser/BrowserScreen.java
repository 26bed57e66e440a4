/*
 * Shows a web page in a WebView under a header bar. onCreate reads the extras, wires the back
 * icon, and installs two clients. The view client keeps navigation inside this view and shows or
 * hides the progress bar; the chrome client feeds it the load percentage. The back key steps
 * through the page history, while the header icon closes the screen at once. onDestroy releases
 * the WebView.
 */
package com.lanlano.picstory.module.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.module.common.BetterFragment;

/**
 * In-app browser. The intent carries the page address in "url" and the header text in "title".
 * Links open in the same view; back goes back through the visited pages, then closes the screen.
 */
public class BrowserScreen extends BetterFragment {
	private WebView mWebView;
	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is created with it.
		setTheme(R.style.Theme_Sherlock_NoActionBar);
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which fixes the order of
		// these calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_screen);

		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		AllTextView txtTitle = (AllTextView) findViewById(R.id.txtTitle);
		// A missing title extra shows as empty text.
		txtTitle.setText(title != null ? title : "");

		ImageView ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Zero for both animations closes the screen without a transition.
				overridePendingTransition(0, 0);
			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.pbar);
		mWebView = (WebView) findViewById(R.id.webview);
		// Scripts run for every page loaded in this view.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The link is loaded here, and true tells the WebView that the call has dealt with
				// it.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The bar appears for every page load, including links followed inside the view.
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100 for the current page.
				mProgressBar.setProgress(newProgress);
			}
		});

		// With no url extra, the view stays empty.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		mWebView.destroy();
		super.onDestroy();
	}
}
