/*
 * Extends the parsed ad with the raw JSON text and a list of places, each able to build an
 * enter-only circular Geofence that expires at its end time. Unlike the base class, the location
 * keys are read with getters, so a missing key makes parse throw.
 */
package com.lanlano.ad;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdDataWithLocations extends AdData {
	public class AdLocation {
		public double lat;
		public double lng;
		public int radius;
		public String start;
		public String end;
	
		public Geofence createGeofence(int index, String curTime) {
			// Times are four-digit HHmm strings; end "1830" at curTime "1715" gives (18-17)*60 +
			// (30-15) = 75 minutes, so expiry is 4,500,000 ms.
			int endMin = (Integer.parseInt(end.substring(0, 2)) - Integer.parseInt(curTime.substring(0, 2))) * 60 + (Integer.parseInt(end.substring(2)) - Integer.parseInt(curTime.substring(2)));
	        return new Geofence.Builder()
	                .setRequestId(CampaignId + "_" + index)
	                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
	                .setCircularRegion(
	                        lat,
	                        lng,
	                        radius
	                )
	                .setExpirationDuration(endMin * 60 * 1000)
	                .build();
	    }
	}
	
	public String mJsonText;
	public List<AdLocation> Locations;
	
	@Override
	public void parse(JSONObject json) throws Exception {
		// The full JSON text is stored before parsing so the ad can be rebuilt later.
		mJsonText = json.toString();
		super.parse(json);

		Locations = new ArrayList<AdDataWithLocations.AdLocation>();
		
		// A missing Locations array throws, and so does any missing field inside an element.
		JSONArray locations = json.getJSONArray("Locations");
		JSONObject jo;
		AdLocation loc;
		for (int i = 0, len = locations.length(); i < len; i++) {
			jo = locations.getJSONObject(i);
			loc = new AdLocation();
			loc.lat = jo.getDouble("lat");
			loc.lng = jo.getDouble("lng");
			loc.radius = jo.getInt("radius");
			loc.start = jo.getString("startTime");
			loc.end = jo.getString("endTime");
			Locations.add(loc);
		}
	}
}
