/*
 * Forwards every scroll position change to one optional listener after the ScrollView has handled
 * it.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to one ScrollViewListener.
 */
public class ScrollViewExt extends ScrollView {
	private ScrollViewListener mScrollViewListener = null;

	public ScrollViewExt(Context context) {
		super(context);
	}

	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Single listener; a later call replaces the earlier one, and null removes it.
	 */
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		mScrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base handling runs first. The listener then gets the new position and the previous
		// one, for example y 120 after 100.
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
