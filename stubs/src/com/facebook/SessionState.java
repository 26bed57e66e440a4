// Stand-in for the Facebook SDK 3 com.facebook.SessionState: the states a stand-in Session passes through.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has OPENING and CREATED_TOKEN_LOADED, which are absent here.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
