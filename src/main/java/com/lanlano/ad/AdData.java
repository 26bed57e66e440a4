/*
 * Holds one ad as parsed from a JSON object, filling each field with optJSON lookups so missing
 * keys take defaults instead of throwing. The HTML to display comes from the first of RichMedia,
 * Interstitial or BannerUrl found, and a banner URL is wrapped in a link to EngagementDetail.
 */
package com.lanlano.ad;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdData {
	public long AdId = 0;
	public String AdRequestId = "";
	public String AdType = "";
	public String HTMLData = "";
	public String ImpURL = "";
	public String EngURL = "";
	public String CampaignId = "";
	public String Zip = "";
	public String CampaignMessage = "";
	public long Expiry = 0;
	public boolean HasFireImpression = false;
	public JSONArray Beacons = null;
	public String Banner;
	public String mHtmlBasePath;
	public File mFile;

	public void parse(JSONObject json) throws Exception {
		AdId = json.optLong("AdId", 0);
		AdRequestId = json.optString("AdRequestId", "");
		AdType = json.optString("AdType", "");
		ImpURL = json.optString("ImpUrl", "");
		EngURL = json.optString("EngUrl", "");
		Beacons = json.optJSONArray("Beacons");
		CampaignId = json.optString("CampaignId", "");
		// Banner defaults to "banner.gif" when the key is absent.
		Banner = json.optString("Banner", "banner.gif");
		Zip = json.optString("Zip", "");
		Expiry = json.optLong("Expiry", 0);
		CampaignMessage = json.optString("CampaignMessage", "");
		
		// Checks run in order, so RichMedia wins over Interstitial and both win over BannerUrl; if
		// none is present HTMLData stays "".
		if (json.has("RichMedia")) {
			HTMLData = json.optString("RichMedia", "");
		} else if (json.has("Interstitial")) {
			HTMLData = json.optString("Interstitial", "");
		} else if (json.has("BannerUrl")) {
			HTMLData = "<a href=\"" + json.optString("EngagementDetail", "") + "\"><img src=\"" + json.optString("BannerUrl", "") + "\" width=\"100%\"/></a>";
		}
	}
}
