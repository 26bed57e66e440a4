/*
 * Demo activity that sets up the ad SDK and shows a banner. onCreate turns on the bridge's static
 * IronMan flag, gives the shared AdManager an app id, and adds a banner AdView to the adContainer
 * layout. The AdListener callbacks only log each ad lifecycle event under the LanlaNoSDK tag.
 */
package com.lanlano.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.LinearLayout;

import com.lanlano.ad.browser.RichMediaBridge;
import com.lanlano.picstory.R;

public class MainActivity extends Activity implements AdListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_main);
		

	    // This is a static flag that every RichMediaBridge reads, so it is set here before any
	    // AdView is created.
	    RichMediaBridge.enableIronManSupport = true;
	    AdManager.getInstance(this).setAppId("YOUR_APP_ID");
	    
	    AdView adView = new AdView(this);
	    adView.setAdType(AdType.TYPE_BANNER);
	    // This activity receives the lifecycle callbacks implemented below.
	    adView.setAdListener(this);
	    adView.setEnableAnimation(false);
	    adView.setAdManager(AdManager.getInstance(this));
	    ((LinearLayout)findViewById(R.id.adContainer)).addView(adView);

	    adView = new AdView(this);
	    adView.setAdType(AdType.TYPE_INTERSTITIAL);
	    adView.setAdManager(AdManager.getInstance(this));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onNoAd() {
		Log.d("LanlaNoSDK","On no ad");
	}

	@Override
	public void onAdFailed(String reason) {
		Log.d("LanlaNoSDK","On ad failed="+reason);		
	}

	@Override
	public void onCustomAdLoaded(AdView adView) {
	}

	@Override
	public void onAdLoading() {
		Log.d("LanlaNoSDK","On ad loading");		
	}

	@Override
	public void onAdLoaded() {
		Log.d("LanlaNoSDK","On ad loaded");		
	}

}
