// Stand-in for Google Play services' com.google.android.gms.location.Geofence: a circle watched by a
// LocationClient for the given transitions until it expires.
package com.google.android.gms.location;

/**
 * In Play services Geofence is an interface built only through its Builder; here it is a class
 * with package-visible fields that LocationClient reads directly.
 */
public class Geofence {

	public static final int GEOFENCE_TRANSITION_ENTER = 1;

	final String requestId;
	final int transitionTypes;
	final double latitude, longitude;
	final float radius;
	/** Milliseconds from registration; negative: never. */
	final long expirationDuration;

	Geofence(String requestId, int transitionTypes, double latitude, double longitude, float radius, long expirationDuration) {
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.expirationDuration = expirationDuration;
	}

	public String getRequestId() {
		return requestId;
	}

	public static final class Builder {
		private String mRequestId;
		private int mTransitionTypes;
		private double mLatitude, mLongitude;
		private float mRadius = -1;
		private long mExpirationDuration;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
			return this;
		}

		public Geofence build() {
			if (mRequestId == null)
				throw new IllegalArgumentException("Request ID not set.");
			if (mTransitionTypes == 0)
				throw new IllegalArgumentException("Transitions types not set.");
			if (mRadius < 0)
				throw new IllegalArgumentException("Geofence region not set.");
			return new Geofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius, mExpirationDuration);
		}
	}
}
