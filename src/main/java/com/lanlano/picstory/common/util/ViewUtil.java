/*
 * Hands out view ids from one process-wide atomic counter. It starts at 1 and wraps back to 1
 * above 0x00FFFFFF, so ids stay positive and stay below aapt's 0x7f range.
 */
package com.lanlano.picstory.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views created in code.
 */
public class ViewUtil {

	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Returns an id not used before in this process that can't clash with aapt's ids (those have
	 * a non-zero package byte, 0x7f......).
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			// Wrap before the top byte is reached, and never hand out 0.
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			// compareAndSet fails when another thread took the same value first; the loop then
			// rereads and retries, so two callers never get the same id before a wrap.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}
}
