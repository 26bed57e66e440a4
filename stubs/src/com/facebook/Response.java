// Stand-in for the Facebook SDK 3 com.facebook.Response: the outcome of a stand-in Request.
package com.facebook;

public class Response {

	private final String mError;

	Response(String error) {
		mError = error;
	}

	/** Why the request failed, or null when it succeeded. */
	public String getError() {
		// The SDK's getError returns a FacebookRequestError, not a String.
		return mError;
	}

	@Override
	public String toString() {
		return "{Response error: " + mError + "}";
	}
}
