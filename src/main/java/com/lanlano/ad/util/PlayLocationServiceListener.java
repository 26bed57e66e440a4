/*
 * Plays the same role as GPSListener, but takes fixes from the Google Play services
 * LocationClient: a singleton with static coordinates persisted to location.txt. startListening
 * creates the client on first use and connects. onConnected then requests high-accuracy updates,
 * and the first update saves the fix and posts a stop that disconnects the client. Start and stop
 * go through a Handler on the constructing thread's Looper.
 */
package com.lanlano.ad.util;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class PlayLocationServiceListener implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener, Handler.Callback {

	private static final long MAX_LOCATION_AGE = 60 * 60 * 1000;

	private static final int MESSAGE_START = 1;
	private static final int MESSAGE_STOP = 2;

	private static PlayLocationServiceListener instance;

	private static double mLatitude = 0.0d;

	private static double mLongitude = 0.0d;

	private static long mLastUpdate = 0L;

	private boolean mIsListening;

	private Handler mHandler;

	private Context mContext;
	private static final LocationRequest REQUEST = LocationRequest.create()
			.setInterval(5000) // 5 seconds
			.setFastestInterval(16) // 16ms = 60fps
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	private static final String TAG = PlayLocationServiceListener.class
			.getSimpleName();
	private LocationClient mLocationClient;

	/**
	 * Unlike GPSListener, no system service is fetched here; the client is created later, in
	 * setUpLocationClientIfNeeded.
	 */
	private PlayLocationServiceListener(Context context) {
		instance = this;

		// init
		mContext = context;
		mIsListening = false;
		mHandler = new Handler(this);

		// load data
		loadGPSData();
	}
	public static PlayLocationServiceListener getInstance(Context context) {
		if (instance == null) {
			// The constructor has already set instance, so this stores the same object again.
			instance = new PlayLocationServiceListener(context);
		}

		return instance;
	}

	public double getLatitude() {
		// Same staleness rule as GPSListener: more than one hour after mLastUpdate, a start is
		// posted and the old latitude is still returned.
		if ((System.currentTimeMillis() - mLastUpdate) > MAX_LOCATION_AGE) {
			// restart
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MESSAGE_START);
			} else {
				try {
					startListening();
				} catch (Exception e) {
				}
			}
		}

		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void startListening() {
		if (!isListening()
				&& (System.currentTimeMillis() - mLastUpdate) > MAX_LOCATION_AGE) {
			// stop last listening
			stopListening();

			mIsListening = true;
			setUpLocationClientIfNeeded();
			// connect is asynchronous and updates are requested only in onConnected, so no new fix
			// exists when this returns.
			mLocationClient.connect();
			mLastUpdate = System.currentTimeMillis();

			// save
			saveGPSData();

		}
	}

	public boolean isListening() {
		return mIsListening;
	}

	public void stopListening() {

		mIsListening = false;
		// Before the first start mLocationClient is null, so only the flag is cleared.
		if (mLocationClient != null) {
			mLocationClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			mLastUpdate = System.currentTimeMillis();

			// save
			saveGPSData();


			Log.d(TAG, "onLocationChanged lat=" + mLatitude + " long="
					+ mLongitude);

			// Posting the stop lets this callback return before the client is disconnected.
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MESSAGE_STOP);
			} else {
				try {
					stopListening();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Shares location.txt and its JSON keys with GPSListener.
	 */
	private void saveGPSData() {
		FileOutputStream fos = null;
		try {
			// file
			fos = mContext
					.openFileOutput("location.txt", Context.MODE_PRIVATE);

			// writes
			JSONObject obj = new JSONObject();
			obj.put("lat", mLatitude);
			obj.put("lon", mLongitude);
			obj.put("lastUpdate", mLastUpdate);
			fos.write(obj.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * On the first run the missing file lands in the catch and is logged. The values stay 0 and
	 * lastUpdate stays 0, so the first getLatitude asks for a start.
	 */
	private void loadGPSData() {
		FileInputStream fis = null;
		try {
			// open file
			fis = mContext.openFileInput("location.txt");

			// buffer
			byte[] buf = new byte[1024 * 10];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int r = 0;

			// load data
			do {
				r = fis.read(buf);
				if (r > -1) {
					baos.write(buf, 0, r);
				}
			} while (r > -1);

			// parse
			JSONObject obj = new JSONObject(new String(baos.toByteArray()));
			mLatitude = obj.optDouble("lat", 0d);
			mLongitude = obj.optDouble("lon", 0d);
			mLastUpdate = obj.optLong("lastUpdate", 0L);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// After handling 1 or 2, the code below posts message 0, which comes back here, matches no
		// case and ends.
		switch (msg.what) {
		case MESSAGE_START:
			this.startListening();
			break;

		case MESSAGE_STOP:
			this.stopListening();
			break;
		}
		// Message 0 is this kick itself; answering it again would loop the handler forever.
		if (msg.what != 0)
			mHandler.sendEmptyMessage(0);
		// False lets the Handler's own handleMessage run as well.
		return false;
	}
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Updates start only once the client reports a connection, using REQUEST's interval and
		// priority.
		mLocationClient.requestLocationUpdates(REQUEST, this);

	}

	@Override
	public void onDisconnected() {
	}
	private void setUpLocationClientIfNeeded() {
		if (mLocationClient == null) {
			// Created once and reused by later starts; this object serves as both the connection
			// callback and the failure listener.
			mLocationClient = new LocationClient(mContext, this, this);
		}
	}
}
