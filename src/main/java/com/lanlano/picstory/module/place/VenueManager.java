/*
 * Fetches nearby venue groups from a remote endpoint through Volley, passing the device's last
 * known coarse position, and caches the response as JSON in SharedPreferences. The single instance
 * is built on the first getInstance call; its constructor loads any cached JSON into memory and
 * then starts a network request. getCategories answers from memory when data is present. Otherwise
 * it parks the callback and requests again, and onResponse rewrites the cache and hands the groups
 * to any parked callback. Before each request, getGPSPosition copies a last known fix into the
 * lat/lng strings.
 */
package com.lanlano.picstory.module.place;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lanlano.picstory.common.util.GsonRequest;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;

public class VenueManager implements Response.Listener<VenueData>, Response.ErrorListener, LocationListener {

    private final String TAG = getClass().getSimpleName();
    /**
     * Set only on the first getInstance call, and later contexts are ignored. It has to be
     * assigned before the constructor runs, because the constructor's request reads location
     * services through it.
     */
    private static Context ctx;
    private static VenueManager mInstance = null;
    private final String PLACE_URL =
            "https://api.venues.example/PicStory6/Info/getNearbyVenue";
    private VenueData venueData = null;
    private ListCallback callback;
    /**
     * Query-parameter values that stay at "0.0" until a fix arrives, so a request made without a
     * location asks for lat=0.0&lng=0.0.
     */
    private String strLong,strLat;

    public static VenueManager getInstance(Context actx) {
        if (mInstance == null) {
            ctx = actx;
            mInstance = new VenueManager();
        }
        return mInstance;
    }

    private VenueManager() {
        strLong="0.0";
        strLat="0.0";
        readData();
    }

    private void getVenue() {
        getGPSPosition();

        // For a fix at latitude 45.5, longitude 9.2 this builds
        // ...getNearbyVenue?lat=45.5&lng=9.2.
        final Uri.Builder builder = Uri.parse(PLACE_URL).buildUpon();
        builder.appendQueryParameter("lat", strLat)
                .appendQueryParameter("lng", strLong);

        String uri =builder.build().toString();

        // The manager is both the success and the error listener, so every result arrives in
        // onResponse or onErrorResponse.
        final GsonRequest<VenueData> request =
                new GsonRequest<VenueData>(Request.Method.GET, uri,
                        VenueData.class, this, this);
        Log.v(TAG, request.toString());
        RequestManager.getRequestQueue().add(request);
    }

    @Override
    public void onResponse(VenueData response) {
        // The cache is rewritten on every successful reply, even when no callback is waiting.
        saveData(new Gson().toJson(response));

        // venueData is replaced only when a callback is waiting. The reply to the constructor's
        // own request is therefore saved to preferences but not kept in memory unless
        // getCategories has parked a callback in the meantime.
        if (callback != null) {
            venueData = response;
            callback.onComplete(venueData.getVenueGroup());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (callback != null)
            callback.onError(error.getMessage());
    }

    /**
     * With no data in memory, the callback is stored and answered later by onResponse or
     * onErrorResponse, and a second call before the reply replaces the first callback. With data
     * present, the answer is synchronous and no request is made.
     */
    public void getCategories(ListCallback callback) {
        if (venueData == null) {
            this.callback = callback;
            getVenue();
        } else {
            callback.onComplete(venueData.getVenueGroup());
            // Drops any callback still waiting from an earlier call, so a later reply only updates
            // the cache.
            this.callback = null;
        }
    }

    /**
     * Works independently of the venue state: it fetches an arbitrary URL as a string on the asset
     * queue and reports straight to the given listeners.
     */
    public void downloadVenue(String url, Response.Listener<String> listener,
                           Response.ErrorListener eListener) {
        final Request<?> request = new StringRequest(url, listener, eListener);
        RequestManager.getAssetRequestQueue().add(request);
    }


    private void saveData(String json) {
        long millis = System.currentTimeMillis();

        SharedPreferences pref =
                Tools.getAppContext().getSharedPreferences("VENUE_PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("GSON", json);
        editor.putLong("LAST_UPDATE", millis);
        // commit writes synchronously, blocking the calling thread until the values are stored.
        editor.commit();
    }

    private void readData() {
        try {
            SharedPreferences pref =
                    Tools.getAppContext().getSharedPreferences("VENUE_PREF", Context.MODE_PRIVATE);

            // The empty default means there is no cache; venueData then stays null and the first
            // getCategories call goes to the network.
            String json = pref.getString("GSON", "");
            if (json.length() != 0) {
                venueData = new Gson().fromJson(json, VenueData.class);
                Log.d(TAG, "Reading venue data from cache");
            }
            // Runs whether or not a cache was found, refreshing it. If decoding throws first, the
            // catch skips this request as well.
            getVenue();
        } catch (Exception e) {
            Log.d(TAG, "Error decoding from Preference");
        }
    }

    private void getGPSPosition() {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        String provider = locationManager.getBestProvider(criteria, true);
        // No provider is enabled when location services are off.
        android.location.Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;

        if (location != null) {
            MLog.i(TAG, "Provider " + provider + " has been selected.");
            // Reuses the listener method only to copy the fix into strLat/strLong. Nothing is
            // registered for updates, so the position is refreshed only when getVenue runs.
            onLocationChanged(location);
        } else {
            MLog.i(TAG, "location not available");
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        MLog.i(TAG, "onLocationChanged");

        MLog.i(TAG, "lat=" +
                location.getLatitude() +
                " long=" +
                location.getLongitude());

        // String.valueOf on a double, so a latitude of 45.5 becomes "45.5".
        strLat = String.valueOf(location.getLatitude());
        strLong = String.valueOf(location.getLongitude());

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String strStatus = "";
        // An unrecognised status code leaves strStatus empty in the log line.
        switch (status) {
            case LocationProvider.AVAILABLE:
                strStatus = "AVAILABLE";
                break;
            case LocationProvider.OUT_OF_SERVICE:
                strStatus = "OUT_OF_SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                strStatus = "TEMPORARILY_UNAVAILABLE";
                break;
        }

        Log.d(TAG, "onStatusChanged provider=" + provider + " status=" + strStatus);
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
