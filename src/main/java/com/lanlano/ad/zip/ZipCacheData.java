/*
 * Holds one cached download's URL, local file path, timestamp and expiry as plain fields with
 * getters and setters. It converts to and from a JSONObject with the keys url, filePath, timestamp
 * and expiry. As a result, setJSONObject restores exactly what getJSONObject wrote.
 */
package com.lanlano.ad.zip;

import org.json.JSONObject;

public class ZipCacheData {
	
	private String mURL = "";
	private String mFilePath = "";
	private long mTimestamp = 0;
	private long mExpiry = 0;
	
	public void setURL(String aURL) {
		mURL = aURL;
	}
	public String getURL() {
		return mURL;
	}
	
	public void setFilePath(String aFilePath) {
		mFilePath = aFilePath;
	}
	public String getFilePath() {
		return mFilePath;
	}
	
	public void setTimestamp(long aTimestamp) {
		mTimestamp = aTimestamp;
	}
	public long getTimestamp() {
		return mTimestamp;
	}
	
	public void setExpiry(long aExpiry) {
		mExpiry = aExpiry;
	}
	public long getExpiry() {
		return mExpiry;
	}
	
	/**
	 * Missing keys fall back to "" or 0 instead of throwing.
	 */
	public void setJSONObject(JSONObject aJSONObject) throws Exception {
		mURL = aJSONObject.optString("url", "");
		mFilePath = aJSONObject.optString("filePath", "");
		mTimestamp = aJSONObject.optLong("timestamp", 0);
		mExpiry = aJSONObject.optLong("expiry", 0);
	}
	public JSONObject getJSONObject() throws Exception {
		JSONObject jSONObject = new JSONObject();
		jSONObject.put("url", mURL);
		jSONObject.put("filePath", mFilePath);
		jSONObject.put("timestamp", mTimestamp);
		jSONObject.put("expiry", mExpiry);
		return jSONObject;
	}
}
