/*
 * StoryManager is a single shared instance that builds JSON POST bodies for the popular, following
 * and nearby feeds. It sends them as CustomGsonRequest parsed into PhotosData, returning results
 * through the caller's listeners. Only one request is kept at a time in mRequest. For nearby
 * without a known location, a GET lookup first fetches the public IP. That IP is cached in
 * GlobalParameter.mPublicIp and then sent as a nearby request with flag 1.
 */
package com.lanlano.picstory.module.story;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;

import org.json.JSONObject;

/**
 * StoryManager retrieves a list of stories and photos based on user filter from the server.
 */
public class StoryManager {
	
	private final String TAG = this.getClass().getSimpleName();
	
	private static StoryManager mInstance;
	
	/**
	 * Holds the one story request in flight, or the public IP lookup that precedes one. Each new
	 * story request or lookup cancels it, so the old listeners get no response.
	 */
	Request<?> mRequest;
	
	/**
	 * Get the instance of StoryManager
	 * @return singleton instance
	 */
	public static StoryManager getInstance() {
		// Created lazily on the first call and reused afterwards.
		if (mInstance == null)
			mInstance = new StoryManager();
		return mInstance;
	}

	/**
	 * Passes "-1", so the body carries no endIndex; the result is always the first PAGE_SIZE
	 * records.
	 */
	public void getPopularStoriesV2(Response.Listener<PhotosData> listener, Response.ErrorListener errorListener, Context context, String sessionID) {
		String uri = "https://www.feed.example/Feed/getPopularV2";
		getStories(listener, errorListener, uri, context, sessionID, "-1", Const.PAGE_SIZE);
	}
	
	/**
	 * Unlike V2, this variant pages by endIndex.
	 */
	public void getPopularStories(Response.Listener<PhotosData> listener, Response.ErrorListener errorListener, Context context, String sessionID, String endIndex) {
		String uri = "https://www.feed.example/Feed/getPopular";
		getStories(listener, errorListener, uri, context, sessionID, endIndex, Const.PAGE_SIZE);
	}

	/**
	 * Delegates to the overload that always includes endIndex in the body.
	 */
	public void getFeedStories(Response.Listener<PhotosData> listener, Response.ErrorListener errorListener, Context context, String sessionID, String endIndex) {
		String uri = "https://www.feed.example/Feed/getFollowing";
		getFeedStories(listener, errorListener, uri, context, sessionID, endIndex);
	}

	public void getNearByStories(Response.Listener<PhotosData> listener, Response.ErrorListener errorListener, Context context, int flag, String countryCode, String sessionID, String endIndex) {
		String uri = "https://www.feed.example/Feed/getNearby";
		getStoriesNearBy(listener, errorListener, uri, context, flag, countryCode, sessionID, endIndex);
	}

	/**
	 * The IP lookup is kept in mRequest, so later story requests cancel it.
	 */
	public void getIpPublic(Context context, Response.Listener<PhotosData> listener, Response.ErrorListener errorListener, String sessionID, String endIndex){

		String uri = "http://api.externalip.net/ip";
		getIpPublicData(uri, context, listener, errorListener, sessionID, endIndex);
	}

	/**
	 * Shared by both popular variants. A failing put is swallowed, so the body then holds only the
	 * keys added before the failure.
	 */
	public void getStories(Response.Listener<PhotosData> listener,
									   Response.ErrorListener errorListener,
									   String uri,
									   Context context,
									   String sessionID,
									   String endIndex,
									   int maxRecords) {

		JSONObject js = new JSONObject();


		try {
			js.put("sessionID", sessionID);
			// "-1" means no endIndex is sent
			if (!"-1".equals(endIndex))
				js.put("endIndex", endIndex);
			js.put("maxRecords", maxRecords);
		} catch (Exception e) {

		}

		MLog.i(TAG, "get feed request: " + toLogString(js));
		MLog.i(TAG, "endiNdex= "+endIndex);

		// The old request must be cancelled before mRequest is overwritten, since this field is
		// its only reference here.
		if (mRequest != null) {
			mRequest.cancel();
		}

		mRequest = new CustomGsonRequest<PhotosData>(Request.Method.POST, uri, PhotosData.class, js.toString(), listener, errorListener);
		RequestManager.getRequestQueue().add(mRequest);
	}

	/**
	 * Sends endIndex unconditionally; StoryArrayAdapter passes "0" for the first page.
	 */
	public void getFeedStories(Response.Listener<PhotosData> listener,
									   Response.ErrorListener errorListener,
									   String uri,
									   Context context,
									   String sessionID,
									   String endIndex) {

		JSONObject js = new JSONObject();


		try {
			js.put("sessionID", sessionID);
			js.put("endIndex", endIndex);
			js.put("maxRecords", Const.PAGE_SIZE);
		}catch (Exception e){

		}

		MLog.i(TAG, "get feed request: " + toLogString(js));
		if (mRequest != null) {
			mRequest.cancel();
		}

		mRequest = new CustomGsonRequest<PhotosData>(Request.Method.POST, uri, PhotosData.class, js.toString(), listener, errorListener);
		MLog.i(TAG, mRequest.toString());
		RequestManager.getRequestQueue().add(mRequest);
	}

	/**
	 * Body keys are sessionID, endIndex, countryCode or ip (chosen by flag) and maxRecords; any
	 * other flag sends neither location key.
	 */
	public void getStoriesNearBy(Response.Listener<PhotosData> listener,
									   Response.ErrorListener errorListener,
									   String uri, Context context,
									   int flag,
									   String countryCode,
									   String sessionID,
									   String endIndex) {

		JSONObject js = new JSONObject();

		try {
			js.put("sessionID", sessionID);
			js.put("endIndex", endIndex);
			// flag 0: countryCode holds a country code, flag 1: it holds the public IP
			if (flag == 0)
				js.put("countryCode", countryCode);
			else if (flag == 1)
				js.put("ip", countryCode);
			js.put("maxRecords", Const.PAGE_SIZE);
		}catch (Exception e){

		}

		MLog.i(TAG, "get feed request: " + toLogString(js));
		MLog.i(TAG, "getStories: uri =  ----  "+countryCode);


		if (mRequest != null) {
			mRequest.cancel();
		}

		mRequest = new CustomGsonRequest<PhotosData>(Request.Method.POST, uri, PhotosData.class, js.toString(), listener, errorListener);
		MLog.i(TAG, toLogString(js));
		RequestManager.getRequestQueue().add(mRequest);
	}

	// Request body without the session id, for logging
	private String toLogString(JSONObject js) {
		try {
			// Works on a parsed copy, so the body passed to the request keeps its sessionID.
			JSONObject copy = new JSONObject(js.toString());
			copy.remove("sessionID");
			return copy.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The lookup goes into mRequest like a story request, so a newer story request cancels it and
	 * its follow-up nearby request is never sent.
	 */
	private void getIpPublicData(String uri, Context context, Response.Listener<PhotosData> listener, Response.ErrorListener errorListener,
								 String sessionID, String endIndex){

		MLog.i(TAG, "get IPPUBLIC: uri = "+uri);
		StringRequest myReq = new StringRequest(Request.Method.GET,
				uri,
				getIpPublicResponse(context, listener, errorListener, sessionID, endIndex),
				createErrorListener(1, errorListener));
		if (mRequest != null) {
			mRequest.cancel();
		}
		mRequest = myReq;
		RequestManager.getRequestQueue().add(myReq);
	};

	private Response.Listener<String> getIpPublicResponse(Context context, Response.Listener<PhotosData> listener, Response.ErrorListener errorListener,
														  String sessionID, String endIndex) {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				MLog.i(TAG, "post Response IP PUBLIC = " + response.toString());
				// Caching the IP lets later nearby loads skip the lookup, because
				// StoryArrayAdapter.loadData checks mPublicIp before calling getIpPublic.
				GlobalParameter.mPublicIp = response.toString();

				// The nearby request reuses the caller's listeners, sessionID and endIndex, so the
				// adapter receives it as a normal page.
				StoryManager.getInstance().getNearByStories(listener, errorListener,
						context,
						1, response.toString(),
						sessionID, endIndex);
			}
		};
	}

	/**
	 * Forwards lookup failures to the caller's error listener, so the adapter still clears
	 * isLoading and reports the error.
	 */
	private Response.ErrorListener createErrorListener(int i, Response.ErrorListener errorListener) {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "post Error Comment = " + error.toString());
				errorListener.onErrorResponse(error);
			}
		};
	}
}
