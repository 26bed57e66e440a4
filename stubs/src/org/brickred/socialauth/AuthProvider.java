// Stand-in for SocialAuth's org.brickred.socialauth.AuthProvider: the provider signed in to, with its grant.
package org.brickred.socialauth;

import org.brickred.socialauth.util.AccessGrant;

/**
 * SocialAuth's AuthProvider also declares getUserProfile, updateStatus and logout.
 */
public interface AuthProvider {
	AccessGrant getAccessGrant();
}
