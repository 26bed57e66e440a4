package com.lanlano.picstory.module.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.network.DefaultListener;
import com.lanlano.picstory.network.NetworkManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Class responsible to manage all frame operation
 */
public class FrameManager extends DefaultListener<FrameData> {

	/**
	 * The first call builds the instance, and the constructor loads cached data from preferences.
	 * That load may start a network refresh.
	 */
	private final String TAG = this.getClass().getSimpleName();
	private static FrameManager mInstance = null;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before it is widened to
	 * long.
	 */
	private static long CACHE_DURATION = 24 * 60 * 60 * 1000; // 24 hours
	private ListCallback callback;
	private FrameData frameData = null;
	private Frame mSelectedFrame = null;
	private Bitmap mGraphicsFrameBitmap = null;

	private FrameManager() {
		readData();
	}

	public static FrameManager getInstance() {
		if (mInstance == null)
			mInstance = new FrameManager();
		return mInstance;
	}

	private void getFrames() {

		JSONObject js = new JSONObject();

		try {

			js.put("sessionID", "");
			js.put("supportColor", "true"); // true: return all frames even
											// including colorable one

			NetworkManager.getApi("http://www.frames.example/frame/getFrames", js, FrameData.class,
					FrameManager.this);

		} catch (Exception ex) {
		}
	}

	/*
	 * Callback interface - NETWORK interface
	 */
	@Override
	public void onResponse(FrameData response) {
		if (response != null) {
			// Only an "OK" status is saved. Any other status is passed to a waiting callback as
			// an error.
			if (response.getStatus().equals("OK")) {

				// Saved frame data in preference
				saveData(new Gson().toJson(response));

				// frameData is replaced only when a caller is waiting. A background refresh
				// started from readData has no callback, so it updates the preferences but keeps
				// the cached copy in memory.
				if (callback != null) {
					// fetching frame category data from recently downloaded
					// frame data
					frameData = response;
					callback.onComplete(frameData.getFrameCategories());
				}
			} else if (callback != null) {
				callback.onError(response.getErrorMessage());
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (callback != null) {
			callback.onError(error.getMessage());
		}
	}

	public FrameData getFrameData() {
		return frameData;
	}

	/**
	 * Get all frames categories. If data is not present, make network call to
	 * fetch data
	 * 
	 * @param callback
	 */
	public void getCategories(ListCallback callback) {
		// With no data, the callback is kept and answered after the fetch. With data, it is
		// answered right away and any pending callback is cleared.
		if (frameData == null) {
			this.callback = callback;
			getFrames();
		} else {
			callback.onComplete(frameData.getFrameCategories());
			this.callback = null;
		}
	}

	/**
	 * Get frames associated with given category position
	 * 
	 * @param position
	 * @param callback
	 */
	public void getFrames(int position, ListCallback callback) {
		// Requires frameData to be loaded and position to be within the category list.
		FrameCategory category = frameData.getFrameCategories().get(position);
		callback.onComplete(category.getFrames());
	}

	/**
	 * Get frame associated with given category position and frame position
	 * within that category
	 * 
	 * @param categoryPosition
	 * @param framePosition
	 * @return
	 */
	public Frame getFrame(int categoryPosition, int framePosition) {
		Frame f = null;
		if (frameData != null) {
			// categoryPosition is not range-checked, so List.get throws if it is out of range.
			// Only framePosition is guarded below.
			FrameCategory category = frameData.getFrameCategories().get(
					categoryPosition);
			if (category != null) {
				List<Frame> frames = category.getFrames();
				if (frames != null && frames.size() - 1 >= framePosition) {
					f = frames.get(framePosition);
				}
			}
		}
		return f;
	}

	/**
	 * Set last selected frame details
	 * 
	 * @param f
	 */
	public void setSelectedFrame(Frame f) {
		mSelectedFrame = f;
	}

	public Frame getSelectedFrame() {
		return mSelectedFrame;
	}

	/**
	 * Set last selected frame bitmap
	 * 
	 * @param bmp
	 */
	public void setGraphicFrameBitmap(Bitmap bmp) {
		mGraphicsFrameBitmap = bmp;
	}

	public Bitmap getGraphicFrameBitmap() {
		return mGraphicsFrameBitmap;
	}

	/**
	 * Download bitmap holding frame images
	 * 
	 * @param url
	 * @param listener
	 * @param errorListener
	 */
	public void downloadFrame(String url,
			Response.Listener<Bitmap> listener,
			Response.ErrorListener errorListener) {
		// The image is decoded to fit FRAME_DIMENSION square. ARGB_4444 uses 2 bytes per pixel
		// instead of 4.
		ImageRequest request = new ImageRequest(url, listener, Const.FRAME_DIMENSION,
				Const.FRAME_DIMENSION, Bitmap.Config.ARGB_4444, errorListener);

		RequestManager.getAssetRequestQueue().add(request);
	}

	/**
	 * Save serialized frame json data in shared preference
	 * 
	 * @param json
	 */
	private void saveData(String json) {
		long currentTime = System.currentTimeMillis();
		SharedPreferences sharedPref = Tools.getAppContext()
				.getSharedPreferences("FRAME_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("GSON", json);
		editor.putLong("LAST_UPDATE", currentTime);
		// commit() writes synchronously, so the timestamp is on disk before this returns.
		editor.commit();
	}

	/**
	 * Check if data is present in shared preference and its cache time -
	 * 1)Frame data exists in preference, its cache time has not expired -
	 * Refresh frame data from it 2)Frame data exists in preference, its cache
	 * time has expired - Refresh frame data from it plus make network to fetch
	 * new data 3)If no data exists in preference - No network call is made
	 * here, as it is the first time.
	 */
	private void readData() {
		try {
			SharedPreferences sharedPref = Tools.getAppContext()
					.getSharedPreferences("FRAME_PREF",
							Context.MODE_PRIVATE);
			String json = sharedPref.getString("GSON", "");
			// 0 means the data was never saved. difference is then huge, but the lastUpdate > 0
			// check below prevents a fetch.
			long lastUpdate = sharedPref.getLong("LAST_UPDATE", 0);
			long currentTime = System.currentTimeMillis();

			// Example: data saved 25 h ago gives 90,000,000 ms, which is more than 86,400,000, so
			// the cache counts as expired.
			long difference = currentTime - lastUpdate;

			// Case 1 and 2
			if (!TextUtils.isEmpty(json)) {
				frameData = new Gson().fromJson(json, FrameData.class);
				Log.d(TAG, "Reading frame data from cache");
			}

			// Case 2 and 3
			if (difference > CACHE_DURATION) {
				Log.d(TAG, "Frame cache expired");
				// Make this network call only if its not the first time(case 3)
				if (lastUpdate > 0)
					getFrames();
			}

		} catch (Exception e) {
			// On any failure, such as bad JSON, frameData stays null, and getCategories then
			// fetches from the network.
			Log.d(TAG, "Error decoding from Preference");
		}
	}

}
