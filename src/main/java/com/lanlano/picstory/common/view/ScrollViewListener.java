/*
 * Callback for ScrollViewExt, given the new and previous scroll positions.
 */
package com.lanlano.picstory.common.view;

/**
 * Receives the scroll changes of a ScrollViewExt.
 */
public interface ScrollViewListener {
	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
