/*
 * Handles a broadcast with a referrer extra: it reads the utm_content parameter and, when that is
 * non-empty, sends it and the full referrer, both URL-encoded, to the server beacon through
 * AdManager.hitAndRunUrl. Every failure is silently dropped.
 */
package com.lanlano.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.net.URLEncoder;

public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The placeholder URL prefix lets Uri parse the raw referrer as a query string, so
			// utm_source=x&utm_content=abc yields abc.
			String referrer = Uri.parse("http://localhost?"+
					intent.getStringExtra("referrer")).getQueryParameter("utm_content");
			Log.v("ReferralReceiver", "4."+intent.getStringExtra("referrer"));
			
			if(referrer!=null && referrer.length()>0) {
				Log.v("ReferralReceiver", "HIT " + referrer);
				
				AdManager.hitAndRunUrl(AdManager.SERVER_HOST +
						"/proadtive/beacon?id=" + URLEncoder.encode(referrer, "UTF-8") + "&referer="+
						URLEncoder.encode(intent.getStringExtra("referrer"), 
								"UTF-8"));
			}
		} catch (Exception e) {
			
		}
	}
	
}
