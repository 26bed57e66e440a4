/*
 * Activity without a title bar that shows the page named by the intent's "url" extra in a WebView.
 * JavaScript is on, and a close button finishes the activity.
 */
package com.lanlano.picstory.module.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lanlano.picstory.R;

/**
 * Pop-up opened from an announcement notification: the page of the "url" extra in a WebView, with
 * a close button. Links open inside the pop-up.
 */
public class AnnouncementPopDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_announcement_pop);

		WebView wv = (WebView) findViewById(R.id.wvAnnouncement);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Without a WebChromeClient, the WebView does not show JavaScript dialogs.
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the link here keeps navigation in this WebView
				// instead of handing the link to a browser.
				view.loadUrl(url);
				return true;
			}
		});
		String url = getIntent().getStringExtra("url");
		// Without the extra the WebView stays blank and only the close button works.
		if (url != null)
			wv.loadUrl(url);

		Button close = (Button) findViewById(R.id.btnAnnouncementClose);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
