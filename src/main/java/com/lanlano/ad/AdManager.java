/*
 * Coordinates ad requests for registered AdView objects. A single shared manager holds the
 * registered views and the latest banner list, and a background loop ticks once per second to
 * refresh the banner of the activity on top. Each load method posts its parameters to the ad
 * endpoint through Http, with this object as listener. onHttpFinish parses the AdBanners JSON and
 * routes it by the request's tag: null means the shared banner list, an AdView means a per-view
 * request, and a Context means a location request handed on to GpsService. Rich-media creatives
 * arrive as zip archives extracted into a per-campaign folder and registered with CacheManager.
 * Plain HTML is wrapped into a temporary page with script bridges, and listener callbacks are
 * delivered through a Handler on the thread that built the manager.
 */
package com.lanlano.ad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanlano.ad.service.GpsService;
import com.lanlano.ad.util.AdTracker;
import com.lanlano.ad.util.GPSListener;
import com.lanlano.ad.util.Http;
import com.lanlano.ad.util.HttpListener;
import com.lanlano.ad.util.PlayLocationServiceListener;
import com.lanlano.ad.util.Util;
import com.lanlano.ad.zip.ZipDownloader;
import com.lanlano.ad.zip.ZipDownloaderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HttpListener to receive request results, Runnable for the refresh loop, and
 * Handler.Callback for the broadcast messages declared below.
 */
public class AdManager implements HttpListener, Runnable, Handler.Callback {
    /**
     * Assigned by the constructor itself, so getInstance returns it once any manager has been
     * built.
     */
    private static AdManager instance;
    /**
     * Filled asynchronously by the thread the constructor starts. Until it is set, or if the
     * lookup fails, every request leaves out the adId parameter.
     */
    public static AdvertisingIdClient.Info mAdInfo;
    
    /**
     * Message codes handled in handleMessage. AD_LOADED is public so other classes can post it,
     * optionally with an AdView in msg.obj for custom ads.
     */
    private static final int MESSAGE_START_LISTENING_GPS = 1;
    private static final int MESSAGE_BROADCAST_NO_AD = 2;
    private static final int MESSAGE_BROADCAST_AD_LOADING = 3;
    public static final int MESSAGE_BROADCAST_AD_LOADED = 4;
    private static final int MESSAGE_BROADCAST_AD_FAILED = 5;
    
    /**
     * Overwritten by setTestMode from the manifest flag and read directly when the push
     * registration URL is built.
     */
    public static String SERVER_HOST = "http://ad.adnetwork.example"; 
    
    public static final String PRODUCTION_SERVER_HOST = "http://ad.adnetwork.example";
    public static final String STAGING_SERVER_HOST = "http://staging.adnetwork.example";
    
    /**
     * Concatenated from SERVER_HOST once at class initialisation and rebuilt only by setTestMode,
     * so assigning SERVER_HOST alone leaves this value unchanged.
     */
    private static String SERVER_URL = SERVER_HOST + "/proadtive/ad/get";
    
    private Context mContext;
    /**
     * Views registered through addView. The refresh loop runs while this list is non-empty, and
     * every listener broadcast in handleMessage iterates it. A Vector is used because the loop
     * thread, the handler thread and HTTP callbacks all touch it.
     */
    private Vector<AdView> mView;
    /**
     * Banner list from the latest untagged, shared response. It is cleared and refilled on each
     * such response, and element 0 is the banner that gets shown.
     */
    private Vector<AdData> mData;
    private Handler mHandler;
    private String mAppId;
    /**
     * True while run is looping. addView and setAppId check it before starting another loop
     * thread.
     */
    private boolean mIsRunning;
    private boolean mIsPaused;
    /**
     * Refresh period in milliseconds. The loop converts it to whole seconds with integer division.
     */
    private int mRefreshInterval;
    private Display mDisplay;
    
    /**
     * Touches the PlayLocationServiceListener singleton first and logs any Throwable from it. It
     * then returns the existing manager or builds one, so the context passed on the very first
     * call is the one the manager keeps.
     */
    public static AdManager getInstance(Context aCtx) {
    		try{
    			PlayLocationServiceListener.getInstance(aCtx);
    		}catch(Throwable e){
    			Log.e("LanlaNoSDK", "Exception=" + e.toString());
    		}
        	
    		return (((instance != null) ? instance : new AdManager(aCtx)));
    }
    
    /**
     * Switches between the staging and production hosts and then rebuilds SERVER_URL. The rebuild
     * is needed because SERVER_URL was concatenated once and does not follow SERVER_HOST.
     */
    private void setTestMode(boolean testMode){
    	if(testMode){
    		  SERVER_HOST = STAGING_SERVER_HOST;
    	  }else{
    		  SERVER_HOST = PRODUCTION_SERVER_HOST;
    	  }
    	  
    	  SERVER_URL = SERVER_HOST + "/proadtive/ad/get";
    }

    /**
     * Registers itself as the singleton before any other setup, then reads its configuration and
     * starts the advertising-id lookup.
     */
    private AdManager(Context aCtx) {
        AdManager.instance = this;
        mContext = aCtx;
        mIsRunning = false;
        mIsPaused = false;
        mAppId = "";
        // The default is 30 seconds, which the loop turns into counter % 30.
        mRefreshInterval = 30000; // millisecond
        mData = new Vector<AdData>();
        mView = new Vector<AdView>();
        // The Handler is bound to the constructing thread's looper, so GPS start requests and all
        // listener broadcasts run on that thread.
        mHandler = new Handler(this);
        
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        
        try {
            // If the user agent cannot be built, the failure is ignored and Http keeps whatever
            // default it had.
            Http.setDefaultUserAgent(Util.getDefaultUserAgentString(mContext));
        } catch(Exception exc) { }
        
        
        try {
            GPSListener.getInstance(mContext);
        } catch(Exception exc2) {
        }
        
        
        // Reads risto_app_id and risto_debug from the application's manifest meta-data. If the
        // bundle is missing, the exception is only logged, the app id stays empty and the host
        // stays at its initial production value. Because no view is registered yet, setAppId here
        // starts no loop but still forwards the id to GpsService.
        try {
        	ApplicationInfo ai = aCtx.getPackageManager().getApplicationInfo(aCtx.getPackageName(),PackageManager.GET_META_DATA);
        	Bundle bundle = ai.metaData;
    		this.setAppId(bundle.getString("risto_app_id"));
    		
    		setTestMode(bundle.getBoolean("risto_debug"));
    	}catch(Throwable e){
    		Log.e("LanlaNoSDK", "Exception=" + e.toString());
    	}	    	  
        
        // The advertising-id call blocks, so it runs on its own thread. mAdInfo stays null if it
        // throws.
        new Thread(){
    		@Override
    		public void run(){
    			try{
    				mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	}.start();
    }
    
    /**
     * Stores the id and starts the refresh loop if views were registered while the loop was idle.
     * It then forwards the id to GpsService with the action fromSetAppId; a failure to start the
     * service is only logged.
     */
    public void setAppId(String aAppId) {
        mAppId = aAppId;
        
        // Example: if a view was added before the app id was known and its loop has already ended,
        // this restarts the loop so that view starts refreshing.
        if(mView.size() > 0 && !mIsRunning) {
            Thread th = new Thread(this);
            
            th.start();
        }
                
        try {
	        Intent intent = new Intent(mContext, GpsService.class);
	        
	        intent.setAction("fromSetAppId");
	        intent.putExtra("appId", aAppId);
	        
	        mContext.startService(intent);
        }catch(Throwable e){
        	Log.e("LanlaNoSDK", "Exception=" + e.toString());
        }
    }
    
    public String getAppId() {
        return(mAppId);
    }
    
    /**
     * Values of 1000 ms or less are ignored. Because the loop works in whole seconds, 2500 gives a
     * 2-second period and 1999 gives 1 second.
     */
    public void setRefreshInterval(int aMiliSeconds) {
        if(aMiliSeconds > 1000) {
            mRefreshInterval = aMiliSeconds;
        }
    }
    
    public int getRefreshInterval() {
        return(mRefreshInterval);
    }
    
    /**
     * Registers each view once; a view already in the list is ignored. Views that are not
     * BANNER_NEW get a banner from the shared list straight away, while BANNER_NEW views always
     * trigger their own request. The refresh loop is started if it is idle.
     */
    protected void addView(AdView aAdView) {
        if(!mView.contains(aAdView)) {
            mView.add(aAdView);
            
            // With a shared banner already loaded, a view of another type reuses it. The exception
            // is when that banner has already fired its impression while the loop runs; then a
            // fresh shared request is made instead, and the new view receives the result through
            // processAd.
            if(mData.size() > 0) {
                if((aAdView.getAdType() != AdType.TYPE_BANNER_NEW)){
                	if(mData.get(0).HasFireImpression && mIsRunning) {
                    	loadAd(false);
                	}else {
                    	aAdView.setAdData(mData.get(0));
                	}
                }
            }
            
            // BANNER_NEW views request their banner immediately in both branches; the two branches
            // differ only in whether a loop thread is started.
            if(!mIsRunning) {
            	if(aAdView.getAdType() == AdType.TYPE_BANNER_NEW){
            		loadAd(true);
            	}
            	
                Thread th = new Thread(this);
                
                th.start();
            }else{
            	if(aAdView.getAdType() == AdType.TYPE_BANNER_NEW){
            		loadAd(true);
            	}
            }
        }
    }
    
    // Ticks once per second while views are registered, refreshing banners of the top activity.
    public void run() {
        mIsRunning = true;
        
        // Counts unpaused ticks. A refresh fires when the counter is a multiple of the interval in
        // seconds, and that includes tick 0, so the first unpaused foreground tick loads at once.
        long counter = 0;
        
        // GPS listening is started by posting a message, so the start call runs on the handler's
        // thread rather than this worker thread.
        mHandler.sendEmptyMessage(MESSAGE_START_LISTENING_GPS);
        
        try {            
            do {
                // Recomputed on every tick. They record whether a registered view belongs to the
                // current top activity and which banner kind that view needs.
                boolean topViewFound = false, refreshBanner = false, refreshNewBanner = false;
                
                // Sweeps the list in place. One-shot view types and views whose activity is
                // finishing are removed, and the index is stepped back after each removal so the
                // element that shifted into slot i is not skipped.
                for(int i = 0; i < mView.size(); i++) {
                    Context context = mView.get(i).getContext();
                    
                    // Interstitial, custom and floating views are served by their own requests, so
                    // they are dropped from the periodic refresh.
                    if((mView.get(i).getAdType() == AdType.TYPE_INTERSTITIAL) || mView.get(i).getAdType() == AdType.TYPE_CUSTOM || mView.get(i).getAdType() == AdType.TYPE_FLOATING) {
                        mView.remove(i);
                        
                        i--;
                    }else {
                        if(context instanceof Activity) {
                            Activity activity = (Activity)context;
                            
                            if(activity.isFinishing()) {
                                mView.remove(i);
                                
                                i--;
                            }else {
                                // Only the first view whose activity is on top sets the flags.
                                // Because of this, at most one of refreshBanner and
                                // refreshNewBanner is true on a given tick.
                                if(!topViewFound) {
                                    if(Util.getTopActivityName(mContext).equals(activity.getComponentName().getClassName())) {
                                        topViewFound = true;
                                        
                                        if(mView.get(i).getAdType() == AdType.TYPE_BANNER) {   
                                            refreshBanner = true;
                                        }else if(mView.get(i).getAdType() == AdType.TYPE_BANNER_NEW){
                                        	refreshNewBanner = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                
                // While paused, nothing is refreshed, location is not checked and the counter does
                // not advance. After resumeAd the refresh phase continues from where it stopped.
                if(!mIsPaused) {
                	boolean isForeground = Util.isAppInForeground(mContext);
                	
                	
                	// Play-services location is used when it is available, otherwise GPSListener.
                	// The same choice is made wherever location is read, started or stopped.
                	if(Util.checkPlayServices(mContext)){
                		if(isForeground && !PlayLocationServiceListener.getInstance(mContext).isListening()) {
                			mHandler.sendEmptyMessage(MESSAGE_START_LISTENING_GPS);
                		}
                	}else{
                		if(isForeground && !GPSListener.getInstance(mContext).isListening()) {
                			mHandler.sendEmptyMessage(MESSAGE_START_LISTENING_GPS);
                		}
                	}
                	

                    // Example with the default 30000 ms: 30000 / 1000 = 30, so a refresh runs on
                    // counters 0, 30, 60 and so on, provided the app is in the foreground and a
                    // registered view's activity is on top. With 2500 ms the divisor is 2.
                    if((counter % (mRefreshInterval / 1000) == 0) && isForeground && topViewFound){
                        if(refreshBanner) {
                            loadAd(false);
                        }
                        if(refreshNewBanner){
                        	loadAd(true);
                        }
                    }else if(!isForeground) {
                    	
                    	if(Util.checkPlayServices(mContext)){
                    		PlayLocationServiceListener.getInstance(mContext).stopListening();
                    	}else{
                    		GPSListener.getInstance(mContext).stopListening();
                    	}                        
                    }
                    
                    counter++;
                }
                
                try {
                    // A one-second tick. An interrupted sleep is ignored and the loop simply
                    // carries on.
                    Thread.sleep(1000);
                } catch(Exception exc2) {
                }
            } while(mView.size() > 0);
        } catch(Exception exc2) {
        }
        
        if(Util.checkPlayServices(mContext)){
      		PlayLocationServiceListener.getInstance(mContext).stopListening();
      	}else{
      		GPSListener.getInstance(mContext).stopListening();
      	} 
        
        // Clearing the flag lets a later addView or setAppId start a new loop thread.
        mIsRunning = false;
    }
    
    /**
     * Affects only the refresh loop's timing and location handling. The view sweep still runs each
     * tick, and explicit load calls still send requests.
     */
    public void pauseAd() {
        mIsPaused = true;
    }
    
    public void resumeAd() {
        mIsPaused = false;
    }
    
    /**
     * Sends the shared banner request with a null tag, so onHttpFinish stores the result in mData
     * for all banner views. The flag selects the bannerType sent to the server: B1 for BANNER_NEW
     * views and R for the others.
     */
    private void loadAd(boolean newBanner) {
        Http h = new Http(SERVER_URL, null, this);
        
        h.addParameter("appId", mAppId);
        // Device identifiers come from Util, and the Android ID comes from Settings.Secure; the
        // same set is sent by every ad request in this class.
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        // The coordinates are whatever the active listener last recorded, converted to strings.
        if(Util.checkPlayServices(mContext)){
        	h.addParameter("lat",  "" + PlayLocationServiceListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + PlayLocationServiceListener.getInstance(mContext).getLongitude());
        }else{
        	h.addParameter("lat", "" + GPSListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + GPSListener.getInstance(mContext).getLongitude());
        }
        
        // Defaults to 0 if the configuration cannot be read; 1 is sent only for
        // ORIENTATION_LANDSCAPE.
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        
        if(newBanner){
        	h.addParameter("bannerType", "B1");
        }else{
        	h.addParameter("bannerType", "R");
        }

        // The size comes from the most recently added view. A width or height of 0 or less, which
        // includes MATCH_PARENT (-1) and WRAP_CONTENT (-2), falls back to the display width and to
        // a 50 dp height. For example, 50 × 2.0 density gives 100 px.
        ViewGroup.LayoutParams lp = mView.lastElement().getLayoutParams();
        if(lp != null && lp.width > 0) {
            h.addParameter("bannerWidth", "" + lp.width);
        }else {
            h.addParameter("bannerWidth", "" + mDisplay.getWidth());
        }
        
        if(lp != null && lp.height > 0) {
            h.addParameter("bannerHeight", "" + lp.height);
        }else {
            h.addParameter("bannerHeight", "" + (int)(50 * mContext.getResources().getDisplayMetrics().density));
        }
        
        // Queued through Http, after which every registered listener is told a load is in
        // progress.
        h.startOnQueue();
        
        mHandler.sendEmptyMessage(MESSAGE_BROADCAST_AD_LOADING);
    }
    
    /**
     * Tags the request with the supplied Context, so onHttpFinish forwards the raw response to
     * GpsService instead of parsing it here. The coordinates come from the given Location rather
     * than from the listeners, and no loading broadcast is sent.
     */
    public void loadLocationAd(Location aLocation,Context context) {
        Http h = new Http(SERVER_URL, context, this);
        
        h.addParameter("appId", mAppId);
        h.addParameter("deviceId", Util.getIMEI(context));
        h.addParameter("imsi", Util.getIMSI(context));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        h.addParameter("lat", "" + aLocation.getLatitude());
        h.addParameter("lng", "" + aLocation.getLongitude());
        h.addParameter("bannerType", "L");
        h.addParameter("landscape", "1");
        h.addParameter("version", "2.2");
        
        
        // Sends the full display width and height as the banner size.
        h.addParameter("bannerWidth", "" + mDisplay.getWidth());
        h.addParameter("bannerHeight", "" + mDisplay.getHeight());
        
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();
    }
    
    /**
     * Tags the request with the view so the response bypasses mData. For a view that is neither
     * custom nor HTML, onHttpFinish passes the last parsed banner to processInterstitialAd.
     */
    public void loadInterstitialAd(AdView view) {
        Http h = new Http(SERVER_URL, view, this);
        
        h.addParameter("appId", mAppId);
        
        // placementId is sent only when the view has a non-empty one; the same rule applies in the
        // other per-view loaders.
        if(view.getPlacementId() != null && view.getPlacementId().length() > 0) {
            h.addParameter("placementId", view.getPlacementId());
        }
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        if(Util.checkPlayServices(mContext)){
        	h.addParameter("lat", "" + PlayLocationServiceListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + PlayLocationServiceListener.getInstance(mContext).getLongitude());
        }else{
        	h.addParameter("lat", "" + GPSListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + GPSListener.getInstance(mContext).getLongitude());
        }
        // Full-screen dimensions are sent because the creative opens in AdActivity or fills the
        // view.
        h.addParameter("bannerType", "I");
        h.addParameter("bannerWidth", "" + mDisplay.getWidth());
        h.addParameter("bannerHeight", "" + mDisplay.getHeight());
        
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();

        mHandler.sendEmptyMessage(MESSAGE_BROADCAST_AD_LOADING);
    }
    
    /**
     * Removes the view from the refresh list and marks it TYPE_CUSTOM before sending, because
     * onHttpFinish reads that type from the tag to pick the single-view processAd. The caller's
     * dimensions are sent, and no location is included.
     */
    public void loadCustomAd(AdView view, int width, int height) {
    	
    	mView.remove(view);
    	view.setAdType(AdType.TYPE_CUSTOM);    	

        Http h = new Http(SERVER_URL, view, this);
        
        h.addParameter("appId", mAppId);
        
        if(view.getPlacementId() != null && view.getPlacementId().length() > 0) {
            h.addParameter("placementId", view.getPlacementId());
        }
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        h.addParameter("bannerType", "C");
        h.addParameter("bannerWidth", "" + width);
        h.addParameter("bannerHeight", "" + height);
        
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();
    }
    
    /**
     * Same shape as loadCustomAd, but marks the view TYPE_HTML, which routes the response to
     * processHTMLAd. That method points the view directly at the extracted index.html.
     */
    public void loadHtmlAd(AdView view, int width, int height) {
    	
    	mView.remove(view);
    	view.setAdType(AdType.TYPE_HTML);    	

        Http h = new Http(SERVER_URL, view, this);
        
        h.addParameter("appId", mAppId);
        
        if(view.getPlacementId() != null && view.getPlacementId().length() > 0) {
            h.addParameter("placementId", view.getPlacementId());
        }
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        h.addParameter("bannerType", "H");
        h.addParameter("bannerWidth", "" + width);
        h.addParameter("bannerHeight", "" + height);
        
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();
    }
    
    /**
     * Leaves the view's type unchanged. It is a FLOATING entry in the response that routes this
     * request to processFloatingAd; otherwise the response follows the interstitial path.
     */
    public void loadFloatingAd(AdView aView){
    	Http h = new Http(SERVER_URL, aView, this);
        
        h.addParameter("appId", mAppId);
        
        if(aView.getPlacementId() != null && aView.getPlacementId().length() > 0) {
            h.addParameter("placementId", aView.getPlacementId());
        }
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        if(Util.checkPlayServices(mContext)){
        	h.addParameter("lat", "" + PlayLocationServiceListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + PlayLocationServiceListener.getInstance(mContext).getLongitude());
        }else{
        	h.addParameter("lat", "" + GPSListener.getInstance(mContext).getLatitude());
        	h.addParameter("lng", "" + GPSListener.getInstance(mContext).getLongitude());
        }
        h.addParameter("bannerType", "F");
        h.addParameter("bannerWidth", "" + mDisplay.getWidth());
        h.addParameter("bannerHeight", "" + mDisplay.getHeight());
        
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();

        mHandler.sendEmptyMessage(MESSAGE_BROADCAST_AD_LOADING);
    }
    
    /**
     * Sends the registration with no context tag and no listener, so the response is never read.
     * The app id comes from the argument rather than mAppId, and deviceType AN is sent along with
     * the push address.
     */
    public void registerPush(String aPushAddress, String aAppId) {
        Http h = new Http(SERVER_HOST + "/proadtive/pushad/pushaddress", null, null);
        
        h.addParameter("appId", aAppId);
        h.addParameter("deviceId", Util.getIMEI(mContext));
        h.addParameter("secureId", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        if(mAdInfo != null){
        	h.addParameter("adId", mAdInfo.getId());
        }
        h.addParameter("imsi", Util.getIMSI(mContext));
        h.addParameter("deviceType", "AN");
        h.addParameter("pushAddress", aPushAddress);
        h.addParameter("bannerWidth", "" + mDisplay.getWidth());
        h.addParameter("bannerHeight", "" + mDisplay.getHeight());
        int landscape = 0;
        
        try{
        	if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        		landscape = 1;
        	}
        }catch(Exception e){
        	
        }
        
        h.addParameter("landscape", landscape + "");
        h.startOnQueue();
    }
    
    /**
     * Returns true whenever the intent carries ristoconnect and nothing throws, even when the
     * payload has no banners. It returns false when the extra is absent or when parsing, folder
     * resolution or download setup throws.
     */
    public boolean addPushData(Intent aIntent) {
        try {
        	Log.d("LanlaNoSDK", "has ristoconnect " + aIntent.hasExtra("ristoconnect"));
        	
            if(aIntent.hasExtra("ristoconnect")) {
                String extra = aIntent.getStringExtra("ristoconnect");
                JSONObject obj = new JSONObject(extra);
                
                if(obj.has("AdBanners")) {
                    JSONArray banners = obj.getJSONArray("AdBanners");
                    
                    // Only the first banner of a push is shown.
                    int i = 0;
                    // A single check on index 0 rather than a loop; an empty array shows nothing
                    // but still returns true.
                    if(i < banners.length()) {
                        AdData data = new AdData();
                        
                        data.parse(banners.getJSONObject(i));
                        
                        // Throws IllegalArgumentException if the id resolves outside the zip
                        // folder, and the catch below then makes the method return false.
                        String path = getCampaignFolder(data.CampaignId);
                        
                        Log.d("LanlaNoSDK", "path=" + path);
                        
                        File mainPath = new File(path);
                        
                        // An existing campaign folder is taken as an already extracted archive,
                        // and the notification is shown from it without downloading.
                        if(mainPath.exists()) {
                            showNotification(data);
                        }else {
                            // The AdData travels as the downloader tag and comes back in aTag,
                            // while the zip bytes arrive in aResponse. The bytes are registered
                            // with CacheManager after the notification is posted; on a failed
                            // download nothing is shown.
                            ZipDownloader downloader = new ZipDownloader(data.Zip, path, data, new ZipDownloaderListener() {
                                
                                public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
                                    if(aResult) {
                                        AdData data = (AdData)aTag;
                                        showNotification(data);
                                        CacheManager.getInstance().addZipCache(data.Zip, data.CampaignId, data.Expiry, (byte[])aResponse);
                                    }
                                }
                            });
                            
                            downloader.startDownload();
                        }
                    }
                }
                
                return(true);
            }
        } catch(Exception exc) {
            exc.printStackTrace();
        }
        
        return(false);
    }
    
    /**
     * Posts a notification whose custom layout shows the campaign banner from the extracted
     * folder, then fires the impression URL and each beacon. Any failure while building returns
     * early, so no tracking request is sent for a notification that was never posted.
     */
    private void showNotification(AdData aData) {
        Bitmap bmp = null;
        
        Log.d("LanlaNoSDK", "Show notification");
        
        try {            
            String path = getCampaignFolder(aData.CampaignId) + aData.Banner;
            // The current time in milliseconds, truncated to int, serves as both the notification
            // id and the PendingIntent request code, so each push produces a separate notification
            // and intent.
            int notificationId = (int)System.currentTimeMillis();
            byte[] data = Util.loadFile(path);
            // Icon and layout ids are looked up by name in the host app's R class; a missing
            // resource yields -1.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext).setSmallIcon(getNotificationIconID()).setContentTitle("");
            Notification notif = builder.build();
            NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            RemoteViews contentView = new RemoteViews(mContext.getPackageName(), getNotificationLayoutID());
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Scales the banner up so its width matches the shorter screen side, keeping the
            // aspect ratio. For example, a 320×100 image on a 720×1280 display becomes 720 ×
            // (720*100/320) = 720×225, while an image already at least 720 wide is left as it is.
            int minWidth = Math.min(display.getWidth(), display.getHeight());
            
            // BitmapFactory returns null for bytes it cannot decode; the getWidth call then throws
            // into the catch below and nothing is posted.
            bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            
            if(bmp.getWidth() < minWidth) {
                int minHeight = minWidth * bmp.getHeight() / bmp.getWidth();
                
                bmp = Bitmap.createScaledBitmap(bmp, minWidth, minHeight, true);
            }
            
            contentView.setImageViewBitmap(getNotificationImageViewID(), bmp);
            
            // On API 11 and above, the expanded bigContentView is used when there is a campaign
            // message or the image is taller than 60 dp. Otherwise the layout goes into the
            // collapsed contentView and the message text is never set.
            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (((aData.CampaignMessage != null && aData.CampaignMessage.length() > 0) || bmp.getHeight() > Util.dpToPx(mContext, 60)))) {
                if(aData.CampaignMessage != null && aData.CampaignMessage.length() > 0) {
                    contentView.setTextViewText(getNotificationTextViewID(), aData.CampaignMessage);
                }

                notif.bigContentView = contentView;
            }else {
                notif.contentView = contentView;
            }
            
            Intent intent = new Intent(mContext, AdActivity.class);
            
            intent.putExtra("notificationId", notificationId);
            // AdActivity is pointed at index.html in the same campaign folder that
            // getCampaignFolder resolved, and it receives the notification id and the engagement
            // URL.
            intent.putExtra("url", "file://" + Util.getDataFolder(mContext) + "zip/" + aData.CampaignId + "/index.html");
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            intent.putExtra("engagementUrl", aData.EngURL);
            
            Log.d("LanlaNoSDK", "notificationId=" + notificationId);
            
            // FLAG_UPDATE_CURRENT replaces the extras if the same request code recurs.
            // FLAG_IMMUTABLE prevents the holder of the pending intent from filling in or changing
            // it.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            notif.contentIntent = pendingIntent;
            
            manager.notify(notificationId, notif);
        } catch(Exception exc2) {
            exc2.printStackTrace();
            
            Log.d("LanlaNoSDK", "Show notification exception " + exc2.toString());
            
            return;
        }
        
        try {
            // Impression and beacons are fired separately, so a bad beacon list does not stop the
            // impression request. Each URL is requested on its own thread by hitAndRunUrl.
            hitAndRunUrl(aData.ImpURL);
        } catch(Exception exc) {
        }
        try {
            if(aData.Beacons != null && aData.Beacons.length() > 0) {
                int len = aData.Beacons.length();
                
                for(int i=0; i<len; i++) {
                    String url = aData.Beacons.getString(i);
                    
                    hitAndRunUrl(url);
                }
            }
        } catch(Exception exc) {
        }
    }
    
    
    
    
    /**
     * Posts a notification for a location-triggered campaign and then fires its impression and
     * beacons. The id is calculateMd5 of the campaign id, so a repeat of the same campaign
     * replaces its earlier notification instead of adding a new one, and it also reuses the
     * PendingIntent request code.
     */
    public void showNotificationFromLocationAd(AdDataWithLocations aData) {
    	
        
        try {            
            String path = getCampaignFolder(aData.CampaignId) + aData.Banner;
            
            int notificationId = AdManager.calculateMd5(aData.CampaignId);
            
            byte[] dataImage = Util.loadFile(path);
            NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            
            Notification notif;
            
            // Two specific campaign ids select alternative drawables, and any other id uses the
            // default notification icon.
            if(aData.CampaignId.equalsIgnoreCase("1234567890")){
            	notif = new Notification(getSKNotificationIconID(), "", System.currentTimeMillis());
            }else if(aData.CampaignId.equalsIgnoreCase("1234567891")){
            	notif = new Notification(getVertuNotificationIconID(), "", System.currentTimeMillis());
            }else{
            	notif = new Notification(getNotificationIconID(), "", System.currentTimeMillis());
            }
            
            
            // Unlike showNotification, the layout always goes into the collapsed contentView and
            // no message text is set.
            notif.contentView = new RemoteViews(mContext.getPackageName(), getNotificationLayoutID());
            
            WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // The same upscaling rule as in showNotification applies: banners narrower than the
            // shorter screen side are widened to it.
            int minWidth = Math.min(display.getWidth(), display.getHeight());
            
            Bitmap bmp = BitmapFactory.decodeByteArray(dataImage, 0, dataImage.length);
            
            if(bmp.getWidth() < minWidth) {
                int minHeight = minWidth * bmp.getHeight() / bmp.getWidth();
                
                bmp = Bitmap.createScaledBitmap(bmp, minWidth, minHeight, true);
            }
            
            notif.contentView.setImageViewBitmap(getNotificationImageViewID(), bmp);
            
            
            Intent intent = new Intent(mContext, AdActivity.class);
            
            intent.putExtra("notificationId", notificationId);
            intent.putExtra("url", "file://" + Util.getDataFolder(mContext) + "zip/" + aData.CampaignId + "/index.html");
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            
            intent.putExtra("engagementUrl", aData.EngURL);
            
            Log.d("LanlaNoSDK", "notificationId=" + notificationId);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            notif.contentIntent = pendingIntent;
            
            manager.notify(notificationId, notif);
        } catch(Exception exc2) {
            exc2.printStackTrace();
            
            return;
        }
        
        try {
            hitAndRunUrl(aData.ImpURL);
        } catch(Exception exc) {
        }
        try {
            if(aData.Beacons != null && aData.Beacons.length() > 0) {
                int len = aData.Beacons.length();
                
                for(int i=0; i<len; i++) {
                    String url = aData.Beacons.getString(i);
                    
                    hitAndRunUrl(url);
                }
            }
        } catch(Exception exc) {
        }
    }

    
   /**
    * Returns base + "zip/" + id + "/" only when its canonical path lies under the canonical zip
    * folder. An id such as "../x", which canonicalises outside that folder, or an IOException
    * while resolving, leads to IllegalArgumentException.
    */
   private String getCampaignFolder(String aCampaignId) {
       String base = Util.getDataFolder(mContext) + "zip/";
       String path = base + aCampaignId + "/";
       
       try {
           // The trailing separator prevents a sibling folder from matching the prefix: a path
           // resolving to ".../zipx/1" does not start with ".../zip/".
           String basePath = new File(base).getCanonicalPath() + File.separator;
           
           if(new File(path).getCanonicalPath().startsWith(basePath)) {
               return(path);
           }
       } catch(IOException exc) {
       }
       
       throw new IllegalArgumentException("Invalid campaign id: " + aCampaignId);
   }
    
   /**
    * Folds the 16-byte MD5 of the string into an int by XORing each byte into one of four byte
    * lanes. Byte i is shifted by 8 * (i % 4), so bytes 0, 4, 8 and 12 combine in the low byte and
    * bytes 3, 7, 11 and 15 in the high byte. It returns 0 if hashing throws, for example on a null
    * string.
    */
   public static final int calculateMd5(String aStr){
       int result = 0;
       
       try{
           MessageDigest md = MessageDigest.getInstance("MD5");
           
           // Passing aStr.length() as the count matches the byte array because ISO-8859-1 encodes
           // exactly one byte per char.
           md.update(aStr.getBytes("iso-8859-1"), 0, aStr.length());
           
           byte[] md5 = md.digest();
           
           for(int i=0;i<md5.length;i++) {
               result ^= (md5[i] & 0xff) << (8 * (i % 4));
           }
       }catch(Exception e){}
       
       return result;
   }
    
   // Requests the URL on a background thread and ignores the response.
   public static final void hitAndRunUrl(final String url) {
       Log.d("LanlaNoSDK", "hit and run url " + url);
       
        // Null or empty URLs are only logged, and no thread is started.
        if(url != null && url.length() > 0) {
             Thread th = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    HttpURLConnection con = null;
                      
                    try {
                          con = (HttpURLConnection)new URL(url).openConnection();
                          
                          con.connect();
                          
                          // getResponseCode makes the request complete and waits for the status;
                          // the body is never read.
                          con.getResponseCode();
                   
                     } catch(Exception exc) {
                          exc.printStackTrace();
                     }finally {
                         try {
                              // Disconnects in every case. If the connection was never created,
                              // the resulting exception is swallowed.
                              con.disconnect();
                          } catch(Exception exc2) {
                              
                          }
                     }
                }
            });
            
           th.start();
       }
    }
   
    /**
     * Resolves adnotification_layout through the host app's generated R$layout class by
     * reflection, so the layout must exist in the app. getInt ignores its argument for a static
     * field, and -1 is returned when the class or field is missing.
     */
    private int getNotificationLayoutID() {
        int id = -1;
        
        try {
             Class cls = Class.forName(mContext.getPackageName() + ".R$layout");
             Field f = cls.getField("adnotification_layout");
                           
             id = f.getInt(f);
         } catch(Exception exc) {
         }
        
        return(id);
    }
    
    /**
     * The same reflective lookup, for the default notification icon adnotification_icon.
     */
    private int getNotificationIconID() {
        int id = -1;
        
        try {
            Class cls = Class.forName(mContext.getPackageName() + ".R$drawable");
            Field f = cls.getField("adnotification_icon");
                          
            id = f.getInt(f);
        } catch(Exception exc) {
        }
        
        return(id);
    }
    
    /**
     * The same lookup, for the drawable used by the first special campaign id in
     * showNotificationFromLocationAd.
     */
    private int getSKNotificationIconID() {
        int id = -1;
        
        try {
            Class cls = Class.forName(mContext.getPackageName() + ".R$drawable");
            Field f = cls.getField("adnotification_icon_sk2");
                          
            id = f.getInt(f);
        } catch(Exception exc) {
        }
        
        return(id);
    }
    
    /**
     * The same lookup, for the drawable used by the second special campaign id in
     * showNotificationFromLocationAd.
     */
    private int getVertuNotificationIconID() {
        int id = -1;
        
        try {
            Class cls = Class.forName(mContext.getPackageName() + ".R$drawable");
            Field f = cls.getField("adnotification_icon_vertu");
                          
            id = f.getInt(f);
        } catch(Exception exc) {
        }
        
        return(id);
    }
    
    /**
     * Looks up the id of the ImageView named img inside the notification layout, which receives
     * the banner bitmap.
     */
    private int getNotificationImageViewID() {
        int id = -1;
        
        try {
            Class cls = Class.forName(mContext.getPackageName() + ".R$id");
            Field f = cls.getField("img");
            
            id = f.getInt(f);
        } catch(Exception exc) {
        }
        
        return(id);
    }
    
    /**
     * Looks up the id of the TextView named textview, which receives the campaign message in the
     * expanded notification.
     */
    private int getNotificationTextViewID() {
        int id = -1;
        
        try {
            Class cls = Class.forName(mContext.getPackageName() + ".R$id");
            Field f = cls.getField("textview");
            
            id = f.getInt(f);
        } catch(Exception exc) {
        }
        
        return(id);
    }
    
    /**
     * Routes every ad response by its tag. A Context tag means a location request and is passed on
     * untouched. A null tag means the shared banner request and fills mData. An AdView tag means a
     * per-view request, dispatched by the view's type.
     */
    @Override
    public void onHttpFinish(boolean aState, Object aResult, Object aTag) {
    	// Location responses go to GpsService with the action morningCallResponse, carrying the
    	// state and either the response string or the Exception as a serializable extra.
    	if(aTag != null && (aTag instanceof Context)){
    		try{
				Context c = (Context)aTag;
				Intent intent = new Intent(c, GpsService.class);
				
				intent.setAction("morningCallResponse");
				
				intent.putExtra("state", aState);
				
				if(aState){
					intent.putExtra("result", (String)aResult);
				}else{
					intent.putExtra("result", (Exception)aResult);
				}
				
				c.startService(intent);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return;
    	}
        if(aState) {
            try {
                Log.d("LanlaNoSDK", aResult + "");
                JSONObject obj = new JSONObject((String)aResult);
                if(obj.has("AdBanners")) {
                    JSONArray banners = obj.getJSONArray("AdBanners");
                     
                    // The previous shared banners are discarded before parsing, so an empty or
                    // filtered response leaves mData empty and leads to the no-ad broadcast.
                    if(aTag == null) {
                        if(mData.size() > 0) {
                            for(int i=0;i<mData.size();i++) {
                                AdData data = mData.get(i);
                            }
                        }
                    
                        mData.clear();
                    }
                    
                    AdData data = null;
                    Vector<AdData> ads;
                    
                    // Shared responses fill mData directly, while tagged responses go into a fresh
                    // list so they never replace the banners shown by the refresh loop.
                    if(aTag == null){
                    	ads = mData;
                    }else{
                    	ads = new Vector<AdData>();
                    }

                    for(int i=0; i < banners.length(); i++) {
                        data = new AdData();
                            
                        data.parse(banners.getJSONObject(i));
                        
                        // A FLOATING banner in a tagged response is passed to processFloatingAd
                        // with its raw JSON, and processing stops there; any later banners are
                        // ignored.
                        if(data != null && data.AdType.equalsIgnoreCase("FLOATING") && aTag != null){
                        	processFloatingAd(data, banners.getJSONObject(i), (AdView) aTag);
                        	return;
                        }else{
                            // For the shared list, only rich-media banners, custom banners and
                            // banners with inline HTML are kept. Tagged requests keep every parsed
                            // banner.
                            if(data.AdType.equalsIgnoreCase("RISTO_RICHMEDIA") || data.AdType.equalsIgnoreCase("CUSTOM") || (data.HTMLData != null && data.HTMLData.length()>0)){
                            	ads.add(data);
                            }else{
                            	if(aTag != null){
                            		
                            		ads.add(data);
                            	}
                            }
                        }
                    }
                    
                    // The shared list is processed for all views, or no-ad is broadcast when the
                    // filter left nothing.
                    if(aTag == null) {
                        if(mData.size() > 0) {
                            processAd(mData, mView);
                        }else {
                            mHandler.sendEmptyMessage(MESSAGE_BROADCAST_NO_AD);
                        }
                    }else {
                    	// data is the last parsed banner and is null only when the array was
                    	// empty. Custom and HTML views use element 0 of the list, while the
                    	// interstitial path receives that last banner.
                    	if(data != null){
                    		if(((AdView)aTag).getAdType() == AdType.TYPE_CUSTOM){
                    			processAd(ads, (AdView)aTag);
                    		}else if(((AdView)aTag).getAdType() == AdType.TYPE_HTML){
                    			processHTMLAd(ads, (AdView)aTag);
                    		}else{
                    			processInterstitialAd(data, (AdView)aTag);
                    		}
                    	}else{
                    		mHandler.sendEmptyMessage(MESSAGE_BROADCAST_NO_AD);
                    	}
                    }
                }
            } catch(Exception exc2) {
            		exc2.printStackTrace();
            	
                    Message msg = new Message();
                    
                    msg.what = MESSAGE_BROADCAST_AD_FAILED;
                    msg.obj = exc2.getMessage();
                    
                    mHandler.sendMessage(msg);
            }
        }else {
            Message msg = new Message();
            
            msg.what = MESSAGE_BROADCAST_AD_FAILED;
            msg.obj = ((Exception)aResult).getMessage();
            
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Shows the first shared banner in the registered views. Rich-media banners come from the zip
     * cache or a fresh download and are given only to BANNER_NEW views. Other banners are wrapped
     * into a temporary HTML page given only to TYPE_BANNER views, and one-shot view types are
     * removed along the way. The parameters shadow the fields of the same name and are passed
     * those fields by onHttpFinish.
     */
    private void processAd(final Vector<AdData> mData, final Vector<AdView> mView) throws Exception {
        FileOutputStream out = null;
        
        try {
            // Extracts the bridge scripts that the generated pages load from the data folder's js
            // directory.
            Util.extractJSLibrary(mContext);
            
            if(mData.get(0).AdType.equalsIgnoreCase("RISTO_RICHMEDIA")) {
                String path = getCampaignFolder(mData.get(0).CampaignId);
                // A non-empty result means an extracted copy of this zip already exists on disk
                // and is used without downloading.
                String cachePath = CacheManager.getInstance().getZipCache(mData.get(0).Zip, mData.get(0).Banner);
                
                if(cachePath != null && cachePath.length() > 0) {
                    cachePath = cachePath + "/";
                    
                    // HTMLData is first set with absolute file URLs. Each BANNER_NEW view then
                    // overwrites it with relative URLs plus mHtmlBasePath; when there is no
                    // BANNER_NEW view, the absolute form remains.
                    mData.get(0).HTMLData = "<a href=\"file://" + cachePath + "index.html\"><img width=100% src=\"file://" + cachePath + mData.get(0).Banner + "\"/></a>";
                    
                    // Iterating backwards lets removals happen without shifting the indices still
                    // to be visited.
                    for(int i=mView.size()-1; i>=0; i--) {
                        if((mView.get(i).getAdType() == AdType.TYPE_INTERSTITIAL) || (mView.get(i).getAdType() == AdType.TYPE_FLOATING)) {
                            mView.remove(i);
                        }else if(mView.get(i).getAdType() == AdType.TYPE_BANNER_NEW){
                        	mData.get(0).HTMLData = "<a href=\"index.html\"><img width=100% src=\"" + mData.get(0).Banner + "\"/></a>";
                        	mData.get(0).mHtmlBasePath=  "file://" + cachePath;
                        	  mView.get(i).setAdData(mData.get(0));
                        }
                    }
                }else {
                    // The campaign path is passed as the downloader tag and comes back as aTag to
                    // build the absolute URLs, while the zip bytes come back in aResponse for
                    // caching.
                    ZipDownloader downloader = new ZipDownloader(mData.get(0).Zip, path, path, new ZipDownloaderListener() {
                        
                        public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
                        	Log.d("LanlaNoSDK", "on zip downloader finish " + aResult + " --- " + aResponse);
                        	
                        	
                            if(aResult) {
                                mData.get(0).HTMLData = "<a href=\"file://" + aTag + "index.html\"><img width=100% src=\"file://" + aTag + mData.get(0).Banner + "\"/></a>";
                                    
                                for(int i=mView.size()-1; i>=0; i--) {
                                    if((mView.get(i).getAdType() == AdType.TYPE_INTERSTITIAL) || (mView.get(i).getAdType() == AdType.TYPE_FLOATING)) {
                                        mView.remove(i);
                                    }else if(mView.get(i).getAdType() == AdType.TYPE_BANNER_NEW){
                                    	
                                    	mData.get(0).HTMLData = "<a href=\"index.html\"><img width=100% src=\"" + mData.get(0).Banner + "\"/></a>";
                                    	mData.get(0).mHtmlBasePath=  "file://" + path;
                                    	
                                    	  mView.get(i).setAdData(mData.get(0));
                                    }
                                }

                                CacheManager.getInstance().addZipCache(mData.get(0).Zip, mData.get(0).CampaignId, mData.get(0).Expiry, (byte[])aResponse);
                            }else {
                                Message msg = new Message();
                                
                                msg.what = MESSAGE_BROADCAST_AD_FAILED;
                                msg.obj = ((Exception)aResponse).getMessage();
                                
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                    
                    downloader.startDownload();
                }
            }else {
                // The page goes in the default temp directory, falling back to the app's cache
                // directory if that fails, and it is marked for deletion when the process exits.
                File f;
                
                try {
                    f = File.createTempFile("ads", ".html");
                } catch(Exception exc) {
                    f = File.createTempFile("ads", ".html", mContext.getCacheDir());
                }
                
                f.deleteOnExit();
                
                out = new FileOutputStream(f);
                
                // The page is encoded as ISO-8859-1, so characters outside that charset in
                // HTMLData are written as '?'.
                out.write("<html><head><title>Advertisement</title>".getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma_bridge.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/mraid.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                // Sends the initial loading state to the bridge before the body is parsed.
                out.write("<script type=\"text/javascript\">var newState = new Object();newState[\"state\"]=\"loading\";ormmaview.fireChangeEvent(newState);</script>".getBytes("ISO-8859-1"));
                out.write("</head><body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\"><div align=\"center\">".getBytes("ISO-8859-1"));
                out.write(mData.get(0).HTMLData.getBytes("ISO-8859-1"));
                out.write("</div></body></html>".getBytes("ISO-8859-1"));
                                        
                mData.get(0).mFile = f;
                    
                for(int i=mView.size()-1; i>=0; i--) {
                    if((mView.get(i).getAdType() == AdType.TYPE_INTERSTITIAL) || mView.get(i).getAdType() == AdType.TYPE_CUSTOM || mView.get(i).getAdType() == AdType.TYPE_FLOATING) {
                        mView.remove(i);
                    }else if(mView.get(i).getAdType() == AdType.TYPE_BANNER) {
                        mView.get(i).setAdData(mData.get(0));
                    }
                }
            }
        }finally {
            try {
                out.close();
            } catch(Exception exc2) {
            }
        }
    }
    
    /**
     * Shows a floating ad from its raw JSON. An existing campaign folder counts as already
     * extracted; otherwise the zip is downloaded first and then cached, and a failed download
     * shows nothing and broadcasts nothing.
     */
    private void processFloatingAd(final AdData adData, final JSONObject obj, final AdView adView){
    	String path = getCampaignFolder(adData.CampaignId);
    	
    	Log.d("LanlaNoSDK", "path=" + path);
    	
    	File mainPath = new File(path);
    	
    	if(mainPath.exists()) {
    		adView.showFloatingAdHandler(obj);
    	}else {
    		ZipDownloader downloader = new ZipDownloader(adData.Zip, path, adData, new ZipDownloaderListener() {
    			
    			public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
    				if(aResult) {
    					adView.showFloatingAdHandler(obj);
    					CacheManager.getInstance().addZipCache(adData.Zip, adData.CampaignId, adData.Expiry, (byte[])aResponse);
    				}
    			}
    		});
    		
    		downloader.startDownload();
    	}
    }
    
    
    /**
     * Serves a single custom view from the first banner of a tagged response. RISTO_RICHMEDIA and
     * CUSTOM banners use the extracted zip, with relative URLs resolved against mHtmlBasePath. Any
     * other type is wrapped into a temporary page, as in the shared processAd.
     */
    private void processAd(final Vector<AdData> ads, final AdView adView) throws Exception {
        FileOutputStream out = null;
        
        try {
            Util.extractJSLibrary(mContext);
            
            if(ads.get(0).AdType.equalsIgnoreCase("RISTO_RICHMEDIA") || ads.get(0).AdType.equalsIgnoreCase("CUSTOM")) {
                final String path = getCampaignFolder(ads.get(0).CampaignId);
                String cachePath = CacheManager.getInstance().getZipCache(ads.get(0).Zip, ads.get(0).Banner);
                
                if(cachePath != null && cachePath.length() > 0) {
                    cachePath = cachePath + "/";
                    
                    File f = new File(cachePath + "index.html");
                    
                    // File.length is 0 for a missing file, so the banner is wrapped in a link to
                    // index.html only when the archive contains a non-empty one; otherwise a bare
                    // image is shown.
                    if(f.length() > 0){
                    	ads.get(0).HTMLData = "<a href=\"index.html\"><img width=100% src=\"" + ads.get(0).Banner + "\"/></a>";
                    }else{
                    	ads.get(0).HTMLData ="<img width=\"100%\" src=\"" + ads.get(0).Banner + "\"/>";
                    }
                    
                    ads.get(0).mHtmlBasePath = "file://" + cachePath;

                    adView.setAdData(ads.get(0));
                }else {
                    ZipDownloader downloader = new ZipDownloader(ads.get(0).Zip, path, path, new ZipDownloaderListener() {
                        
                        public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
                        	Log.d("LanlaNoSDK", "on zip downloader finish " + aResult + " --- " + aResponse);
                        	
                            if(aResult) {
                
                            	ads.get(0).mHtmlBasePath=  "file://" + path;
                                
                            	File f = new File(path + "index.html");
                                
                            	
                            	if(f.length() > 0){
                            		ads.get(0).HTMLData = "<a href=\"index.html\"><img width=100% src=\"" + ads.get(0).Banner + "\"/></a>";
                            	}else{
                            		ads.get(0).HTMLData ="<img width=100% src=\"" + ads.get(0).Banner + "\"/>";
                            	}
                         
                            	// The view receives the banner only after the download finishes,
                            	// and the bytes are cached after that.
                            	adView.setAdData(ads.get(0));
                            	
                                CacheManager.getInstance().addZipCache(ads.get(0).Zip, ads.get(0).CampaignId, ads.get(0).Expiry, (byte[])aResponse);
                            }else {
                                Message msg = new Message();
                                
                                msg.what = MESSAGE_BROADCAST_AD_FAILED;
                                msg.obj = ((Exception)aResponse).getMessage();
                                
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                    
                    downloader.startDownload();
                }
            }else {
                File f;
                
                try {
                    f = File.createTempFile("adsCustom", ".html");
                } catch(Exception exc) {
                    f = File.createTempFile("adsCustom", ".html", mContext.getCacheDir());
                }
                
                f.deleteOnExit();
                
                out = new FileOutputStream(f);
                
                out.write("<html><head><title>Advertisement</title>".getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma_bridge.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/mraid.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write("<script type=\"text/javascript\">var newState = new Object();newState[\"state\"]=\"loading\";ormmaview.fireChangeEvent(newState);</script>".getBytes("ISO-8859-1"));
                out.write("</head><body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\"><div align=\"center\">".getBytes("ISO-8859-1"));
                out.write(ads.get(0).HTMLData.getBytes("ISO-8859-1"));
                out.write("</div></body></html>".getBytes("ISO-8859-1"));
                
                ads.get(0).mFile = f;
                    
                adView.setAdData(ads.get(0));
            }
        }finally {
            try {
                out.close();
            } catch(Exception exc2) {
            }
        }
    }
    
    /**
     * Handles an interstitial response. When the banner has a zip, AdActivity opens its index.html
     * with the view's minimum-time and close-after settings. Otherwise the HTML is wrapped into a
     * temporary page and set on the view. Exceptions are logged here and never broadcast as
     * failures.
     */
    private final void processInterstitialAd(final AdData data, final AdView view) {
        FileOutputStream out = null;
        
        try {
            Util.extractJSLibrary(mContext);

            if(data.Zip != null && data.Zip.length() > 0) {
                String path = getCampaignFolder(data.CampaignId);
                // The cache is looked up by the zip URL and index.html rather than by the banner
                // image name used for banners.
                String cachePath = CacheManager.getInstance().getZipCache(data.Zip, "index.html");
                
                Log.d("LanlaNoSDK", "zip not empty " + cachePath);

                if(cachePath != null && cachePath.length() > 0) {
                    try {
                        String url = "file://" + cachePath + "/index.html";
                        Intent intent = new Intent(mContext, AdActivity.class);
                        
                        intent.putExtra("url", url);
                        intent.putExtra("interstitialEngagementUrl", data.EngURL);
                        intent.putExtra("interstitialMinTime", view.getInterstitialMinTime());
                        intent.putExtra("interstitialCloseAfter", view.getInterstitialCloseAfter());
                        
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK on Android.
                        if(!(mContext instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        
                        mContext.startActivity(intent);
                        
                        // The impression is fired only after startActivity returns without
                        // throwing.
                        AdTracker.fireTrackingURL(data.ImpURL);
                    } catch(Exception exc3) {
                        exc3.printStackTrace();
                    }
                }else {
                    ZipDownloader downloader = new ZipDownloader(data.Zip, path, path, new ZipDownloaderListener() {
                        
                        public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
                            if(aResult) {
                                try {
                                    // Built from the data folder and campaign id, this is the same
                                    // folder the download was extracted into.
                                    String url = "file://" + Util.getDataFolder(mContext) + "zip/" + data.CampaignId + "/index.html";
                                    Intent intent = new Intent(mContext, AdActivity.class);
                                    
                                    intent.putExtra("url", url);
                                    intent.putExtra("interstitialEngagementUrl", data.EngURL);
                                    intent.putExtra("interstitialMinTime", view.getInterstitialMinTime());
                                    intent.putExtra("interstitialCloseAfter", view.getInterstitialCloseAfter());
                                    
                                    if(!(mContext instanceof Activity)) {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }
                                    
                                    mContext.startActivity(intent);
                                    
                                    AdTracker.fireTrackingURL(data.ImpURL);
                                } catch(Exception exc2) {
                                }
                                
                                CacheManager.getInstance().addZipCache(data.Zip, data.CampaignId, data.Expiry, (byte[])aResponse);
                            }else {
                                Message msg = new Message();
                                
                                msg.what = MESSAGE_BROADCAST_AD_FAILED;
                                msg.obj = ((Exception)aResponse).getMessage();
                                
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                    
                    downloader.startDownload();
                }
            }else {
                File f;
                
                try {
                    f = File.createTempFile("ads", ".html");
                } catch(Exception exc) {
                    f = File.createTempFile("ads", ".html", mContext.getCacheDir());
                }
                
                f.deleteOnExit();
                
                out = new FileOutputStream(f);
                
                out.write("<html><head><title>Advertisement</title>".getBytes("ISO-8859-1"));
                // Unlike the banner pages, the interstitial page fixes the viewport to the device
                // width and disables zoom.
                out.write("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>".getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma_bridge.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/ormma.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write(("<script src=\"file://" + Util.getDataFolder(mContext) + "js/mraid.js\" type=\"text/javascript\"></script>").getBytes("ISO-8859-1"));
                out.write("<script type=\"text/javascript\">var newState = new Object();newState[\"state\"]=\"loading\";ormmaview.fireChangeEvent(newState);</script>".getBytes("ISO-8859-1"));
                out.write("</head><body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\"><div align=\"center\">".getBytes("ISO-8859-1"));
                out.write(data.HTMLData.getBytes("ISO-8859-1"));
                out.write("</div></body></html>".getBytes("ISO-8859-1"));
                
                data.mFile = f;
                    
                view.setAdData(data);
            }
        } catch(Exception exc) {
            exc.printStackTrace();
        }finally {
            try {
                out.close();
            } catch(Exception exc2) {
            }
        }
    }

    /**
     * Points the view directly at the extracted index.html of the first banner, with no wrapping
     * page or injected scripts. A zip already in the cache is used as is, and otherwise it is
     * downloaded, extracted and cached.
     */
    private final void processHTMLAd(final Vector<AdData> vdata, final AdView view) {
        if(vdata.size() > 0) {
        	final AdData data = vdata.get(0);
            try {
                
                String path = getCampaignFolder(data.CampaignId);
                String cachePath = CacheManager.getInstance().getZipCache(data.Zip, "index.html");
                
                if(cachePath != null && cachePath.length() > 0) {
                    data.mFile = new File(cachePath + "/index.html");
                        
                    view.setAdData(data);
                }else {
                    ZipDownloader downloader = new ZipDownloader(data.Zip, path, path, new ZipDownloaderListener() {
                        
                        public void onZipDownloaderFinish(boolean aResult, Object aResponse, Object aTag) {
                            if(aResult) {
                                data.mFile = new File(Util.getDataFolder(mContext) + "zip/" + data.CampaignId + "/index.html");
                                view.setAdData(data);
                                
                                CacheManager.getInstance().addZipCache(data.Zip, data.CampaignId, data.Expiry, (byte[])aResponse);
                            }else {
                                Message msg = new Message();
                                
                                msg.what = MESSAGE_BROADCAST_AD_FAILED;
                                msg.obj = ((Exception)aResponse).getMessage();
                                
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
                    
                    downloader.startDownload();
                }
            } catch(Exception exc3) {
                exc3.printStackTrace();
            }
        }
	}
    
    /**
     * Runs on the constructing thread's looper and broadcasts each state change to every
     * registered view that has a listener. Exceptions are swallowed, and it returns false except
     * on the custom-ad path.
     */
    @Override
    public boolean handleMessage(Message msg) {
        
        try {
            switch(msg.what) {
                // Starts whichever location source is active, only if it is not already listening,
                // so repeated posts from the loop do nothing extra.
                case MESSAGE_START_LISTENING_GPS: {
                    if(Util.checkPlayServices(mContext)){
                    	if(!PlayLocationServiceListener.getInstance(mContext).isListening()) {
                    		PlayLocationServiceListener.getInstance(mContext).startListening();
                    	}
                    }else{
                    	if(!GPSListener.getInstance(mContext).isListening()) {
                    		GPSListener.getInstance(mContext).startListening();
                    	}
                    }
                   
                    
                    break;
                }
                case MESSAGE_BROADCAST_NO_AD: {
                    for(int i = 0; i < mView.size(); i++) {
                        if(mView.get(i).getAdListener() != null) {
                            mView.get(i).getAdListener().onNoAd();
                        }
                    }
                    
                    break;
                }
                case MESSAGE_BROADCAST_AD_LOADING: {
                    for(int i = 0; i < mView.size(); i++) {
                        if(mView.get(i).getAdListener() != null) {
                            mView.get(i).getAdListener().onAdLoading();
                        }
                    }
                    
                    break;
                }
                // When msg.obj is a TYPE_CUSTOM AdView, every listener gets onCustomAdLoaded with
                // that view and the method returns at once. A null obj, another view type, or an
                // obj whose cast fails falls through to the plain onAdLoaded broadcast.
                case MESSAGE_BROADCAST_AD_LOADED: {
                    
                	try{
                    	  AdView v = (AdView)msg.obj;
                		  if(v != null && v.getAdType() == AdType.TYPE_CUSTOM){
            				  for(int i=0;i<mView.size();i++){
              					if(mView.get(i).getAdListener() != null) {
                  					mView.get(i).getAdListener().onCustomAdLoaded(v);
                  				}
              				  }
              		      
                  		      return true;
                		  }
                	  }catch(Exception e){
 		            	  
               	  	  }
                    
                    for(int i = 0; i < mView.size(); i++) {
                        if(mView.get(i).getAdListener() != null) {
                            mView.get(i).getAdListener().onAdLoaded();
                        }
                    }
                    
                    break;
                }
                // msg.obj holds the exception message, which may be null when the exception had
                // none.
                case MESSAGE_BROADCAST_AD_FAILED: {
                    for(int i = 0; i < mView.size(); i++) {
                        if(mView.get(i).getAdListener() != null) {
                            mView.get(i).getAdListener().onAdFailed((String)msg.obj);
                        }
                    }
                    
                    break;
                }
            }
        } catch(Exception exc) {
        }
        
        return(false);
    }
}
