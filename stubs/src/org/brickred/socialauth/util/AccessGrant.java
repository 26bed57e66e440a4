// Stand-in for SocialAuth's org.brickred.socialauth.util.AccessGrant: the token key and secret of a sign-in.
package org.brickred.socialauth.util;

/**
 * Unlike SocialAuth's, it holds no provider id, attributes or setters.
 */
public class AccessGrant {

	private final String mKey, mSecret;

	public AccessGrant(String key, String secret) {
		mKey = key;
		mSecret = secret;
	}

	public String getKey() {
		return mKey;
	}

	public String getSecret() {
		return mSecret;
	}
}
