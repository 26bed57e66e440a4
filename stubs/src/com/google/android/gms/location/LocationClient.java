// Stand-in for Google Play services' com.google.android.gms.location.LocationClient: hands on locations from
// Android's LocationManager and watches geofences on them while connected, firing their PendingIntent on entry.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	private static final String EXTRA_TRIGGERING = "com.google.android.location.intent.extra.triggering_geofences";
	private static final long FENCE_INTERVAL = 60 * 1000;
	/** Geofences added in this process, for getTriggeringGeofences. */
	private static final Map<String, Geofence> sGeofences = new HashMap<String, Geofence>();

	private static class Fence {
		Geofence geofence;
		PendingIntent intent;
		long expiresAt;
		boolean inside;
	}

	private final Context mContext;
	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private final LocationManager mLocationManager;
	private final Handler mHandler;
	private final Map<LocationListener, android.location.LocationListener> mUpdates = new HashMap<LocationListener, android.location.LocationListener>();
	private final List<Fence> mFences = new ArrayList<Fence>();
	private android.location.LocationListener mFenceListener;
	private boolean mConnected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		// The failure listener is never kept or called, since connecting here cannot fail.
		mContext = context;
		mCallbacks = connectionCallbacks;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	}

	/** Connects at once; onConnected follows on this client's thread. */
	public void connect() {
		if (mConnected)
			return;
		mConnected = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mConnected)
					mCallbacks.onConnected(null);
			}
		});
	}

	/** Stops every location update and geofence watch of this client. */
	public void disconnect() {
		mConnected = false;
		for (android.location.LocationListener l : mUpdates.values())
			mLocationManager.removeUpdates(l);
		mUpdates.clear();
		// Play services keeps geofences after the client disconnects and fires them while the app
		// is not running; here they stop with the client.
		if (mFenceListener != null)
			mLocationManager.removeUpdates(mFenceListener);
		mFenceListener = null;
		mFences.clear();
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		checkConnected();
		final long fastest = request.fastestInterval;
		android.location.LocationListener l = new android.location.LocationListener() {
			private long mLast = -1;

			@Override
			public void onLocationChanged(Location location) {
				long now = SystemClock.elapsedRealtime();
				if (mLast >= 0 && now - mLast < fastest)
					return;
				mLast = now;
				listener.onLocationChanged(location);
			}
		};
		android.location.LocationListener old = mUpdates.put(listener, l);
		if (old != null)
			mLocationManager.removeUpdates(old);
		for (String provider : providers(request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY))
			mLocationManager.requestLocationUpdates(provider, request.interval, 0, l, mHandler.getLooper());
	}

	/**
	 * Watches the geofences from now on (each expiring after its duration); a location inside one it was not
	 * inside before sends pendingIntent with the triggering geofences (getTriggeringGeofences).
	 */
	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
		checkConnected();
		final String[] ids = new String[geofences.size()];
		long now = SystemClock.elapsedRealtime();
		// Any number of geofences is accepted; Play services refuses more than 100 per app with
		// GEOFENCE_TOO_MANY_GEOFENCES.
		for (int i = 0; i < ids.length; i++) {
			Fence f = new Fence();
			f.geofence = geofences.get(i);
			f.intent = pendingIntent;
			f.expiresAt = f.geofence.expirationDuration < 0 ? Long.MAX_VALUE : now + f.geofence.expirationDuration;
			// If a geofence's request id is already watched, the new one is added beside the old
			// one, whereas Play services replaces the old one.
			mFences.add(f);
			ids[i] = f.geofence.requestId;
			synchronized (sGeofences) {
				sGeofences.put(ids[i], f.geofence);
			}
		}
		if (mFenceListener == null) {
			mFenceListener = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					checkFences(location);
				}
			};
			for (String provider : providers(true))
				mLocationManager.requestLocationUpdates(provider, FENCE_INTERVAL, 0, mFenceListener, mHandler.getLooper());
		}
		Location last = null;
		for (String provider : providers(true)) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime()))
				last = l;
		}
		final Location start = last;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The status is always success; Play services reports an error status when, for
				// example, location access is turned off.
				if (listener != null)
					listener.onAddGeofencesResult(ConnectionResult.SUCCESS, ids);
				if (start != null && mConnected)
					checkFences(start);
			}
		});
	}

	/** The geofences whose entry sent this intent. */
	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> list = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING);
		if (ids != null)
			synchronized (sGeofences) {
				for (String id : ids)
					list.add(sGeofences.containsKey(id) ? sGeofences.get(id) : new Geofence(id, Geofence.GEOFENCE_TRANSITION_ENTER, 0, 0, 0, -1));
			}
		return list;
	}

	private void checkFences(Location location) {
		long now = SystemClock.elapsedRealtime();
		Map<PendingIntent, List<String>> entered = new LinkedHashMap<PendingIntent, List<String>>();
		float[] distance = new float[1];
		for (int i = mFences.size() - 1; i >= 0; i--) {
			Fence f = mFences.get(i);
			if (f.expiresAt < now) {
				mFences.remove(i);
				continue;
			}
			Location.distanceBetween(location.getLatitude(), location.getLongitude(), f.geofence.latitude, f.geofence.longitude, distance);
			boolean inside = distance[0] <= f.geofence.radius;
			// Only entry is ever reported, while Play services also sends exits.
			if (inside && !f.inside && (f.geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
				if (!entered.containsKey(f.intent))
					entered.put(f.intent, new ArrayList<String>());
				entered.get(f.intent).add(0, f.geofence.requestId);
			}
			f.inside = inside;
		}
		for (Map.Entry<PendingIntent, List<String>> e : entered.entrySet()) {
			try {
				e.getKey().send(mContext, 0, new Intent().putExtra(EXTRA_TRIGGERING, e.getValue().toArray(new String[0])));
			} catch (PendingIntent.CanceledException ex) {
			}
		}
	}

	private List<String> providers(boolean withGps) {
		List<String> list = new ArrayList<String>(mLocationManager.getProviders(true));
		if (!withGps)
			list.remove(LocationManager.GPS_PROVIDER);
		// The passive provider repeats the others' locations.
		if (list.size() > 1)
			list.remove(LocationManager.PASSIVE_PROVIDER);
		return list;
	}

	private void checkConnected() {
		if (!mConnected)
			throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
	}
}
