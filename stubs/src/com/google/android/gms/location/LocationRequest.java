// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often and from which
// providers a LocationClient passes on locations.
package com.google.android.gms.location;

public final class LocationRequest {

	/** All enabled providers, GPS included; other priorities leave GPS out. */
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	int priority = 102;
	long interval = 60 * 60 * 1000;
	long fastestInterval = interval / 6;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		// The fastest interval stays ten minutes; Play services resets an unset one to interval/6.
		interval = millis;
		return this;
	}

	/** Locations closer together than this are not passed on. */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
