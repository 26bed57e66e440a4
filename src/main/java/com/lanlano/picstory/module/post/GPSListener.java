/*
 * Keeps a single location listener that, on the first getInstance call, picks the best provider,
 * seeds itself from that provider's last known fix and registers for updates. Each fix is stored
 * and passed on as a map of "lat" and "long" string values to the one listener set through
 * setGPSOnChangeListener. removeUpdate and requestUpdate stop and resume updates on the provider
 * chosen at construction.
 */
package com.lanlano.picstory.module.post;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;

import java.util.HashMap;

public class GPSListener implements LocationListener {
    private final String TAG = getClass().getSimpleName();
    private static GPSListener mInstance=null;
    private String provider;
    private Location location;
    /**
     * Resolved during field initialisation, before the constructor body runs, so the Tools app
     * context must already be available at the first getInstance call.
     */
    private LocationManager locationManager =
            (LocationManager) Tools.getAppContext().getSystemService(Context.LOCATION_SERVICE);

    private GPSOnChangeListener gpsOnChangeListener = null;

    public void removeUpdate() {
        this.locationManager.removeUpdates(this);
    }
    public void requestUpdate() {
        //Min time 5 sec, min displacement 10 meters
        this.locationManager.requestLocationUpdates(provider, 5000, 10, this);
    }

    public static GPSListener getInstance() {
        if (mInstance == null) {
            mInstance = new GPSListener();
        }
        return mInstance;
    }

    private GPSListener() {
        Criteria criteria = new Criteria();
        // Passing false allows a disabled provider to be picked, in which case the last known fix
        // may be null.
        provider = locationManager.getBestProvider(criteria, false);
        location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            MLog.i(TAG, "Provider " + provider + " has been selected.");
            // Runs during construction, before any caller can set a listener, so this first fix is
            // only stored and logged.
            onLocationChanged(location);
        } else {
            MLog.i(TAG, "Location not available");
        }
        requestUpdate();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        MLog.i(TAG, "onLocationChanged lat=" + String.valueOf(this.location.getLatitude()) +
                " long=" + String.valueOf(this.location.getLongitude()));
        HashMap<String, String> coord = new HashMap<>();
        coord.put("lat", String.valueOf(this.location.getLatitude()));
        coord.put("long", String.valueOf(this.location.getLongitude()));

        // Only one listener is held: setting another replaces it, and setting null stops
        // forwarding.
        if (gpsOnChangeListener != null)
            gpsOnChangeListener.updateGPSLocation(coord);
    }

    public interface GPSOnChangeListener {
        public abstract void updateGPSLocation(HashMap<String, String> coordGPS);
    }

    public void setGPSOnChangeListener(GPSOnChangeListener listener) {
        gpsOnChangeListener = listener;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
