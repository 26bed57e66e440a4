package com.lanlano.picstory.common.util;

import com.squareup.otto.Bus;

/**
 * The one Otto bus that the editor's screens and views post their events on. Posting and
 * registering happen on the main thread.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
