// Stand-in for SocialAuth's org.brickred.socialauth.Profile: the signed-in user's provider, id and name.
package org.brickred.socialauth;

/**
 * SocialAuth's Profile has more fields, such as email, and setters.
 */
public class Profile {

	private final String mProviderId, mValidatedId, mFullName;

	public Profile(String providerId, String validatedId, String fullName) {
		mProviderId = providerId;
		mValidatedId = validatedId;
		mFullName = fullName;
	}

	public String getProviderId() {
		return mProviderId;
	}

	public String getValidatedId() {
		return mValidatedId;
	}

	public String getFullName() {
		return mFullName;
	}
}
