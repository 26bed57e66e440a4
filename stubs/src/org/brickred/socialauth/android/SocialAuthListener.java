// Stand-in for SocialAuth's org.brickred.socialauth.android.SocialAuthListener: the answer to an adapter call.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
	void onExecute(String provider, T t);

	void onError(SocialAuthError e);
}
