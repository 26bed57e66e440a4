/*
 * A TextView holding this span calls onClick on a tap, which starts BrowserScreen from the stored
 * activity.
 */
package com.lanlano.picstory.common.util;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.lanlano.picstory.module.browser.BrowserScreen;

/**
 * Link in a text that opens its URL in the app's own browser screen instead of leaving the app.
 */
public class CustomClickableSpan extends ClickableSpan {

	private final Activity mActivity;
	private final String mUrl;

	public CustomClickableSpan(Activity activity, String url) {
		mActivity = activity;
		mUrl = url;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(mActivity, BrowserScreen.class);
		// The URL doubles as the title, so the screen shows the address as its heading.
		intent.putExtra("title", mUrl);
		intent.putExtra("url", mUrl);
		mActivity.startActivity(intent);
	}
}
