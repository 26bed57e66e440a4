// Stand-in for SocialAuth's org.brickred.socialauth.android.SocialAuthError: why a sign-in or call failed.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}
