/*
 * Runs the location-ad cycle as three intents that all arrive at onStartCommand. A start request
 * runs morningCall, which finds a location and passes it to AdManager. The answer comes back as a
 * second intent, and onMorningCallResponse turns its JSON into campaigns and geofences. Those
 * geofences are registered in onConnected once the LocationClient connects. A triggered geofence
 * returns as a third intent, which findAd and showAd turn into a notification. mAds and the "ad_"
 * preference entries share the parsed campaigns between these steps, so a geofence hit after the
 * process restarts can still be served.
 */
package com.lanlano.ad.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.lanlano.ad.AdDataWithLocations;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.CacheManager;
import com.lanlano.ad.util.Util;
import com.lanlano.ad.zip.ZipDownloader;
import com.lanlano.ad.zip.ZipDownloaderListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location ads. AdManager.setAppId starts it ("fromSetAppId"): once a day (the morning call) it asks the ad
 * server, through AdManager.loadLocationAd, for the campaigns around the device, and AdManager hands the answer
 * back ("morningCallResponse"). Each campaign location open at this time of day becomes a geofence until its
 * end time; entering one ("geofence") shows that campaign's notification.
 */
public class GpsService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {

	/**
	 * Action of the PendingIntent the geofences fire, so their transitions come back through
	 * onStartCommand.
	 */
	private static final String ACTION_GEOFENCE = "geofence";
	/**
	 * Private preferences holding the day of the last answered morning call and each campaign's
	 * JSON under "ad_" + CampaignId.
	 */
	private static final String PREFS = "lanlano_gps";

	/**
	 * Made for each answer that has geofences to add; null before the first such answer and after
	 * one with none.
	 */
	private LocationClient mLocationClient;
	/**
	 * Geofences built from the last answer; onConnected registers a copy of them.
	 */
	private final List<Geofence> mGeofences = new ArrayList<Geofence>();
	/**
	 * Campaigns by CampaignId, filled from the last answer, or later by findAd from preferences.
	 */
	private final Map<String, AdDataWithLocations> mAds = new HashMap<String, AdDataWithLocations>();
	/**
	 * True while a single location update is pending, so another start request does not ask for a
	 * second one.
	 */
	private boolean mWaitingForLocation;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("fromSetAppId".equals(action)) {
				morningCall(intent.getStringExtra("appId"));
			} else if ("morningCallResponse".equals(action)) {
				// state false means the request failed and result holds the error, which is only
				// logged; no day is saved, so a later start request tries again.
				if (intent.getBooleanExtra("state", false)) {
					onMorningCallResponse(intent.getStringExtra("result"));
				} else {
					Log.e("LanlaNoSDK", "Morning call failed: " + intent.getSerializableExtra("result"));
				}
			} else if (ACTION_GEOFENCE.equals(action)) {
				for (Geofence g : LocationClient.getTriggeringGeofences(intent)) {
					// Request ids are CampaignId + "_" + location index (AdLocation.createGeofence).
					String id = g.getRequestId();
					// The last '_' splits the id, so a campaign id that itself holds '_' stays
					// whole: "A_B_2" gives "A_B". An id starting with '_' (cut 0) or without one
					// (-1) finds nothing.
					int cut = id.lastIndexOf('_');
					AdDataWithLocations data = cut > 0 ? findAd(id.substring(0, cut)) : null;
					if (data != null) {
						showAd(data);
					}
				}
			}
		}
		// Not sticky: a killed process does not recreate an idle service, and the geofence
		// PendingIntent starts it again when a fence fires.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
		super.onDestroy();
	}

	/** Asks for today's location campaigns at the last known (or the next) location, once a day. */
	private void morningCall(String appId) {
		// Nothing is done without an app id, or while an earlier call is still waiting for a
		// location.
		if (appId == null || appId.length() == 0 || mWaitingForLocation) {
			return;
		}
		// lastMorningCall is saved only after an answer was parsed, so a successful call happens
		// at most once a day and failed ones are retried.
		if (today().equals(getSharedPreferences(PREFS, MODE_PRIVATE).getString("lastMorningCall", ""))) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only enabled providers count; with none, no call is made.
		List<String> providers = lm.getProviders(true);
		Location best = null;
		for (String p : providers) {
			Location l = lm.getLastKnownLocation(p);
			// Keeps the newest fix across providers, e.g. a network fix from a minute ago over a
			// GPS fix from an hour ago.
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best != null) {
			AdManager.getInstance(this).loadLocationAd(best, this);
		} else if (!providers.isEmpty()) {
			mWaitingForLocation = true;
			lm.requestSingleUpdate(providers.get(0), new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					mWaitingForLocation = false;
					AdManager.getInstance(GpsService.this).loadLocationAd(location, GpsService.this);
				}
			}, Looper.getMainLooper());
		}
	}

	private void onMorningCallResponse(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
			// Committed only at the end, so an exception on the way leaves the stored day
			// unchanged and the call is repeated.
			editor.putString("lastMorningCall", today());
			// Zero-padded local time, so plain string comparison orders times: "0930" < "1015" <
			// "1200".
			String curTime = new SimpleDateFormat("HHmm", Locale.US).format(new Date());
			JSONArray banners = obj.optJSONArray("AdBanners");
			// Each answer replaces the campaigns and geofences of the one before.
			mAds.clear();
			mGeofences.clear();
			for (int i = 0; banners != null && i < banners.length(); i++) {
				// Banners without Locations are neither kept nor stored.
				if (!banners.getJSONObject(i).has("Locations")) {
					continue;
				}
				AdDataWithLocations data = new AdDataWithLocations();
				data.parse(banners.getJSONObject(i));
				mAds.put(data.CampaignId, data);
				// Kept so a geofence entry after a restart of the service still finds its campaign.
				editor.putString("ad_" + data.CampaignId, data.mJsonText);
				for (int j = 0; j < data.Locations.size(); j++) {
					AdDataWithLocations.AdLocation loc = data.Locations.get(j);
					// Times are "HHmm"; only locations open now are watched, until their end time.
					if (loc.start.compareTo(curTime) <= 0 && curTime.compareTo(loc.end) < 0) {
						mGeofences.add(loc.createGeofence(j, curTime));
					}
				}
			}
			// Synchronous, so the day and the campaign JSON are on disk before any geofence is
			// registered.
			editor.commit();
			// The earlier client is closed before a new one is made, so only one connection is
			// open.
			if (mLocationClient != null) {
				mLocationClient.disconnect();
				mLocationClient = null;
			}
			if (!mGeofences.isEmpty()) {
				mLocationClient = new LocationClient(this, this, this);
				mLocationClient.connect();
			}
		} catch (Exception e) {
			Log.e("LanlaNoSDK", "Exception=" + e.toString());
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The same explicit intent each time, so FLAG_UPDATE_CURRENT reuses one PendingIntent. It
		// is mutable so location services can attach the triggering geofences that
		// getTriggeringGeofences reads back.
		Intent intent = new Intent(this, GpsService.class).setAction(ACTION_GEOFENCE);
		PendingIntent pi = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		// A copy is passed, so a later answer clearing mGeofences does not alter the list being
		// added.
		mLocationClient.addGeofences(new ArrayList<Geofence>(mGeofences), pi, this);
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logged; a new client is tried with the next answer.
		Log.e("LanlaNoSDK", "Location client connection failed");
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		Log.d("LanlaNoSDK", "Geofences added: " + statusCode + " " + geofenceRequestIds.length);
	}

	private AdDataWithLocations findAd(String campaignId) {
		// Memory first. After a restart mAds is empty, so the stored JSON is parsed and cached
		// instead. A stored entry that fails to parse gives null.
		AdDataWithLocations data = mAds.get(campaignId);
		String json = getSharedPreferences(PREFS, MODE_PRIVATE).getString("ad_" + campaignId, null);
		if (data == null && json != null) {
			try {
				data = new AdDataWithLocations();
				data.parse(new JSONObject(json));
				mAds.put(campaignId, data);
			} catch (Exception e) {
				return null;
			}
		}
		return data;
	}

	/** Shows the campaign's notification, downloading its zip into the campaign folder first if needed. */
	private void showAd(AdDataWithLocations data) {
		try {
			File base = new File(Util.getDataFolder(this) + "zip/");
			File folder = new File(base, data.CampaignId);
			// Canonical paths keep the campaign folder inside base: an id such as "../x" resolves
			// outside it and nothing is shown.
			if (!folder.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
				return;
			}
			// An existing folder is taken as already downloaded, so the notification is shown at
			// once.
			if (folder.exists()) {
				AdManager.getInstance(this).showNotificationFromLocationAd(data);
				return;
			}
			// data rides along as the tag and comes back to the listener as aTag.
			new ZipDownloader(data.Zip, folder.getPath() + "/", data, new ZipDownloaderListener() {
				public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
					if (aResult) {
						AdDataWithLocations d = (AdDataWithLocations) aTag;
						AdManager.getInstance(GpsService.this).showNotificationFromLocationAd(d);
						// The downloaded bytes go to CacheManager with the campaign's Expiry,
						// after the notification is shown.
						CacheManager.getInstance().addZipCache(d.Zip, d.CampaignId, d.Expiry, (byte[]) aResponse);
					}
				}
			}).startDownload();
		} catch (Exception e) {
			Log.e("LanlaNoSDK", "Exception=" + e.toString());
		}
	}

	private static String today() {
		// Local calendar day, compared with lastMorningCall to allow one call a day.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}
}
