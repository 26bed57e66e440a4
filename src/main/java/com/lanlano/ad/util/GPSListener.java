/*
 * Tracks the device position through the platform LocationManager as a lazily created singleton.
 * The last fix lives in static fields and in the private file location.txt. The constructor
 * reloads the saved fix, and getLatitude asks for a fresh fix once the stored one is more than an
 * hour old. startListening then registers every enabled provider, and the first update saves the
 * fix and posts a stop, so listening ends after one fix. Start and stop requests go through a
 * Handler bound to the constructing thread's Looper, so that thread must have one.
 */
package com.lanlano.ad.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class GPSListener implements LocationListener, Handler.Callback {

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000); a stored fix older than this counts
     * as stale.
     */
    private static final long MAX_LOCATION_AGE = 60 * 60 * 1000;

    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_STOP = 2;

    /**
     * The constructor sets this itself, and getInstance relies on that; only the first caller's
     * context is ever kept.
     */
    private static GPSListener instance;

    private LocationManager mLocationManager;

    private static double mLatitude = 0.0d;

    private static double mLongitude = 0.0d;

    private static long mLastUpdate = 0L;

    private boolean mIsListening;

    private Handler mHandler;

    private Context mContext;

    private GPSListener(Context context) {
        instance = this;

        // init
        mContext = context;
        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        mIsListening = false;
        mHandler = new Handler(this);

        // load data
        loadGPSData();
    }

    public static GPSListener getInstance(Context context) {
        if (instance == null) {
            new GPSListener(context);
        }

        return instance;
    }

    public double getLatitude() {
        // Example: a fix saved at time T makes any call after T + 3,600,000 ms post MESSAGE_START,
        // but this call still returns the old latitude, because the new fix arrives later through
        // onLocationChanged.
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
        // A call while already listening, or while the fix is under an hour old, does nothing.
        if (!isListening()
                && (System.currentTimeMillis() - mLastUpdate) > MAX_LOCATION_AGE) {
            // stop last listening
            stopListening();

            mIsListening = true;
            Location location = null;

            // providers
            ArrayList<String> providers = (ArrayList<String>) mLocationManager
                    .getProviders(true);
            String p = null;
            // Each enabled provider reports every 100 ms regardless of distance moved. After the
            // loop p holds only the last provider, and that is the only one whose last known
            // location is read.
            for (int i = 0; i < providers.size(); i++) {
                p = providers.get(i);
                mLocationManager.requestLocationUpdates(p, 100, 0.0f, this);
            }

            // last location
            if (p != null) {
                location = mLocationManager.getLastKnownLocation(p);
                // A zero latitude or longitude counts as no position and leaves the stored fix
                // unchanged.
                if (location != null
                        && location.getLatitude() != 0.0d
                        && location.getLongitude() != 0.0d) {
                    mLatitude = location.getLatitude();
                    mLongitude = location.getLongitude();
                    mLastUpdate = System.currentTimeMillis();

                    // save
                    saveGPSData();
                }
            }

        }
    }

    public boolean isListening() {
        return mIsListening;
    }

    public void stopListening() {
        mIsListening = false;
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
            mLastUpdate = System.currentTimeMillis();

            // save
            saveGPSData();

            if (mHandler != null) {
                // The stop is posted rather than done here, so it runs on the handler's thread
                // after this callback returns.
                mHandler.sendEmptyMessage(MESSAGE_STOP);
            } else {
                try {
                    stopListening();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Overwrites location.txt with JSON holding lat, lon and lastUpdate.
     * PlayLocationServiceListener uses the same file name and keys, so each class reads what the
     * other last wrote.
     */
    private void saveGPSData() {
        FileOutputStream fos = null;
        try {
            // file
            fos = mContext.openFileOutput("location.txt",
                    Context.MODE_PRIVATE);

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
                // If openFileOutput failed, fos is null and this call throws into the empty catch.
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the whole file in 10 KB chunks, then parses it. A missing or unparsable file is
     * ignored, which leaves lastUpdate at 0, so the next getLatitude starts listening.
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
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_START:
                startListening();
                break;

            case MESSAGE_STOP:
                stopListening();
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

}
