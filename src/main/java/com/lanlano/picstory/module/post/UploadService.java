/*
 * Background uploader driven by an intent that carries the queue as JSON. Each entry is checked
 * against the stored queue, sent as one multipart POST built in memory, and then dropped from the
 * stored queue. The location comes from the last GPSListener fix shared in a static field, or from
 * the newest last-known fix of any enabled provider.
 */
package com.lanlano.picstory.module.post;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.URLConsts;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts the photos queued by PhotoShareActivity to photo/postPhotoV2, one multipart request each:
 * the fields of UploadData (sessionID, uniqueID, caption, postToFacebook, postToTwitter, public),
 * the device location as lat and lng when known, and the JPEG as "photo". The queue is the Gson
 * list in the "pref" preferences under "data"; the intent's "json" extra is a copy of it. An
 * entry leaves the queue, and its file is deleted, once the server has answered it (status OK or
 * a refusal); after a network failure it stays for the next start. Entries no longer in the queue
 * were posted by an earlier start and are skipped.
 */
public class UploadService extends IntentService implements GPSListener.GPSOnChangeListener {

	private static final String TAG = UploadService.class.getSimpleName();
	/**
	 * The boundary separates the parts of the multipart body and is repeated in the Content-Type
	 * header.
	 */
	private static final String BOUNDARY = "----PicStoryUpload";
	/**
	 * Static, so a fix received by one service instance is still used by later instances in the
	 * same process; it is null until the first update.
	 */
	private static HashMap<String, String> mCoord = null;

	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// When registration fails, the service still uploads, and getCoord falls back to
			// last-known locations.
			GPSListener.getInstance().setGPSOnChangeListener(this);
		} catch (Exception e) {
			MLog.e(TAG, "no location updates: " + e.toString());
		}
	}

	@Override
	public void updateGPSLocation(HashMap<String, String> coordGPS) {
		mCoord = coordGPS;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or a missing or empty extra ends the call with nothing sent.
		String json = intent == null ? null : intent.getStringExtra("json");
		if (TextUtils.isEmpty(json))
			return;

		Type listType = new TypeToken<List<UploadData>>() {
		}.getType();
		List<UploadData> uploads = new Gson().fromJson(json, listType);
		if (uploads == null)
			return;

		for (UploadData data : uploads) {
			// Checking the stored queue first prevents a second post when an earlier start already
			// handled this entry.
			if (!isQueued(data))
				continue;
			try {
				String response = post(data);
				MLog.i(TAG, "postPhotoV2 " + data.getUniqueID() + " = " + response);
				UploadResponse r = new Gson().fromJson(response, UploadResponse.class);
				// A refused upload is logged but still leaves the queue; only an exception keeps
				// the entry.
				if (r == null || !"OK".equalsIgnoreCase(r.status))
					MLog.e(TAG, "upload refused: " + (r == null ? response : r.errorMessage));
				// The entry leaves the queue before its file is deleted.
				removeFromQueue(data);
				new File(data.getFile()).delete();
			} catch (Exception e) {
				MLog.e(TAG, "upload failed, kept for later: " + e.toString());
			}
		}
	}

	private String post(UploadData data) throws Exception {
		// A LinkedHashMap keeps the body's parts in insertion order.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("sessionID", data.getSessionID());
		fields.put("uniqueID", data.getUniqueID());
		fields.put("caption", data.getCaption());
		fields.put("postToFacebook", data.getPostToFacebook());
		fields.put("postToTwitter", data.getPostToTwitter());
		fields.put("public", data.getPublic());
		HashMap<String, String> coord = getCoord();
		if (coord != null) {
			fields.put("lat", coord.get("lat"));
			// The fix map stores longitude under "long"; the server field is "lng".
			fields.put("lng", coord.get("long"));
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (Map.Entry<String, String> field : fields.entrySet()) {
			// Fields that are null are left out of the body instead of sent empty.
			if (field.getValue() == null)
				continue;
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
					+ "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(field.getValue().getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The file part is named "photo", with the uniqueID and ".jpg" as its file name.
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
				+ data.getUniqueID() + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(data.getFile());
		byte[] buffer = new byte[8192];
		int n;
		// Copies the file in chunks of up to 8192 bytes until read returns -1.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		// The closing boundary ends with "--", which marks the end of the multipart body.
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		out.flush();

		URL url = new URL(RequestManager.rewriteUrl(URLConsts.URL_POST_PHOTO));
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		try {
			http.setDoOutput(true);
			http.setRequestMethod("POST");
			http.setConnectTimeout(30000);
			http.setReadTimeout(60000);
			http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The whole body is built in memory first, so its exact size can fix the
			// Content-Length.
			http.setFixedLengthStreamingMode(body.size());
			http.getOutputStream().write(body.toByteArray());
			http.getOutputStream().close();

			// Codes below 400 are read from the normal stream and others from the error stream,
			// which may be null.
			InputStream is = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (is != null) {
				while ((n = is.read(buffer)) > 0)
					response.write(buffer, 0, n);
				is.close();
			}
			// Only 5xx answers throw, so the entry is kept; a 4xx body is returned and counts as
			// an answer.
			if (http.getResponseCode() >= 500)
				throw new Exception("HTTP " + http.getResponseCode());
			return new String(response.toByteArray(), "UTF-8");
		} finally {
			http.disconnect();
		}
	}

	/**
	 * The last fix GPSListener reported, or else the newest last-known fix of any provider.
	 */
	private HashMap<String, String> getCoord() {
		// A fix reported by GPSListener wins over last-known locations.
		if (mCoord != null)
			return mCoord;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location best = null;
			// Only enabled providers are asked, and the fix with the latest time is kept.
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
			if (best != null) {
				HashMap<String, String> coord = new HashMap<String, String>();
				coord.put("lat", String.valueOf(best.getLatitude()));
				// The same "lat" and "long" keys as the GPSListener map are used, so post reads
				// both the same way.
				coord.put("long", String.valueOf(best.getLongitude()));
				return coord;
			}
		} catch (Exception e) {
			MLog.e(TAG, "no location: " + e.toString());
		}
		return null;
	}

	private List<UploadData> readQueue(SharedPreferences pref) {
		String str = pref.getString("data", "");
		List<UploadData> list = null;
		if (!TextUtils.isEmpty(str)) {
			list = new Gson().fromJson(str, new TypeToken<List<UploadData>>() {
			}.getType());
		}
		// A missing, empty or unparsable-to-null value gives an empty list, never null.
		return list == null ? new ArrayList<UploadData>() : list;
	}

	private boolean isQueued(UploadData data) {
		for (UploadData d : readQueue(getSharedPreferences("pref", Context.MODE_PRIVATE))) {
			// Entries match by uniqueID only.
			if (TextUtils.equals(d.getUniqueID(), data.getUniqueID()))
				return true;
		}
		return false;
	}

	private void removeFromQueue(UploadData data) {
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		List<UploadData> queue = readQueue(pref);
		for (Iterator<UploadData> it = queue.iterator(); it.hasNext();) {
			if (TextUtils.equals(it.next().getUniqueID(), data.getUniqueID()))
				it.remove();
		}
		// An empty queue is stored as "", which readQueue reads back as an empty list; commit
		// writes synchronously before the next entry is checked.
		pref.edit().putString("data", queue.isEmpty() ? "" : new Gson().toJson(queue)).commit();
	}

	/**
	 * Status part of the postPhotoV2 answer.
	 */
	private static class UploadResponse {
		@SerializedName("status")
		private String status;
		@SerializedName("errorMessage")
		private String errorMessage;
	}
}
