/*
 * Shows an ad inside a RelativeLayout, either in a WebView wired to a RichMedia bridge and web
 * client, or as a cached image moved across a floating layer. init builds the WebView, bridge,
 * client and handler, taking settings from XML attributes when they are given. setAdManager must
 * come before any load call, because every loader asks mAdManager for an ad. Ad data arrives
 * through setAdData or showFloatingAdHandler, and both post a Message to mHandler. handleMessage
 * then loads a file URL, wraps and loads raw HTML, or starts the floating image's chain of
 * TranslateAnimations, which Animate continues one JSON step at a time.
 */
package com.lanlano.ad;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlano.ad.browser.RichMediaBridge;
import com.lanlano.ad.browser.RichMediaWebChromeClient;
import com.lanlano.ad.browser.RichMediaWebViewClient;
import com.lanlano.ad.util.AdTracker;
import com.lanlano.ad.util.Util;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so its own handleMessage receives the load messages posted to
 * mHandler.
 */
public class AdView extends RelativeLayout implements Handler.Callback {
	// Namespace for custom attributes
	protected static final String NAMESPACE = "http://schemas.android.com/apk/lib/com.lanlano.ad";
	// AdType enum
	private AdType mAdType;
	// Currently loaded Ad
	private AdData mAdData;
	// AdManager instance
	private AdManager mAdManager;
	// Placement ID
	private String mPlacementId;
	// Ad listener
	private AdListener mAdListener;
	// WebView showing the ad
	private WebView mWebView;
	// RichMedia bridge and web client
	private RichMediaBridge mRichMediaBridge;
	private RichMediaWebViewClient mRichMediaWebViewClient;
	// Handler to be run in main thread
	private Handler mHandler;
	// Interstitial min time
	private int mInterstitialMinTime;
	// Interstitial auto close after
	private int mInterstitialCloseAfter;
	// Floating ad container
	private FrameLayout mFloatingViewGroup;
	// Html base URL
	String htmlBaseUrl;
	// Flag to see if used on HorizontalListView
	private boolean mUsedOnHorizontalListView;
	
	/**
	 * All three constructors end in init; this one passes null attributes, so only the defaults
	 * apply.
	 */
	public AdView(Context context) {
		super(context);
		init(null);
	}
	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	/**
	 * Every other method depends on the WebView, bridge, client and handler created here, so this
	 * must run before anything else on the view.
	 */
	public void init(AttributeSet attrs) {
		// Default ad type is banner
		mAdType = AdType.TYPE_BANNER;
		// Default interstitial min time is 0
		mInterstitialMinTime = 0;
		// Default interstitial automatic closing timer is inactive
		mInterstitialCloseAfter = 0;
		// Initialize webview
		mWebView = new WebView(getContext());
		// Transparent background by default
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// Set plugin state
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// From API 8 plugins are configured through PluginState; older systems only have the
			// boolean setter in the else branch.
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		} else {
			mWebView.getSettings().setPluginsEnabled(true);
		}
		// Enable JavaScript in AdView
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Allow JavaScript to open windows
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Initialize RichMedia bridge
		mRichMediaBridge = new RichMediaBridge(getContext(), mWebView);
		mRichMediaBridge.setParent(AdView.this);
		// Add Javascript interface for webview; before API 17 page script could reach every method
		// of the bridge object by reflection, so older systems get none
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(
					mRichMediaBridge, "RichMediaBridge");
		}
		// Setup RichMedia webview client
		mRichMediaWebViewClient = new RichMediaWebViewClient(mRichMediaBridge);
		mRichMediaWebViewClient.mAdView = AdView.this;
		mWebView.setWebViewClient(mRichMediaWebViewClient);
		// Setup RichMedia webview chrome client
		mWebView.setWebChromeClient(new RichMediaWebChromeClient(
				mRichMediaBridge));
		// Hide it by default
		mWebView.setVisibility(View.GONE);
		// Consume move events unless this is an interstitial
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true only for ACTION_MOVE consumes drags, so non-interstitial ads do
				// not scroll their page, while DOWN and UP still reach the WebView and taps keep
				// working; interstitials consume nothing.
				return mAdType!=AdType.TYPE_INTERSTITIAL && 
						event.getAction()==MotionEvent.ACTION_MOVE;
			}
		});
		// Add webview to current layout
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Starts as WRAP_CONTENT; loadCustomAds and loadHtmlAd switch it to MATCH_PARENT when
		// mUsedOnHorizontalListView is set.
		addView(mWebView, lp);
		// Initialize handler to be run in main thread
		mHandler = new Handler(this);
		// Check custom attributes
		if (attrs != null) {
			// Check ad type
			if (attrs.getAttributeValue(NAMESPACE, "type") != null) {
				// Only the value interstitial, in any case, changes the type; any other value
				// keeps the banner default. Going through setAdType also updates the bridge
				// placement type.
				if (attrs.getAttributeValue(NAMESPACE, "type")
						.equalsIgnoreCase("interstitial")) {
					setAdType(AdType.TYPE_INTERSTITIAL);
				}
			}
			// Check interstitial minimum time
			if (attrs.getAttributeValue(NAMESPACE, "interstitialMinTime") != null) {
				try {
					// A non-numeric value throws NumberFormatException, which is swallowed, so the
					// default of 0 stays.
					mInterstitialMinTime = Integer.parseInt(attrs
							.getAttributeValue(NAMESPACE,
									"interstitialMinTime"));
				} catch (Exception e) {
				}
			}
			// Check interstitial close after
			if (attrs.getAttributeValue(NAMESPACE, "interstitialCloseAfter") != null) {
				try {
					// Same parsing rule as interstitialMinTime: an unparsable value leaves 0.
					mInterstitialCloseAfter = Integer.parseInt(attrs
							.getAttributeValue(NAMESPACE,
									"interstitialCloseAfter"));
				} catch (Exception e) {
				}
			}			
		}
		// Placement ID is empty by default
		mPlacementId = "";
		// Not used on a HorizontalListView  by default
		mUsedOnHorizontalListView = false;
	}
	
	/**
	 * Banner, custom and floating map to the bridge placement inline, and interstitial maps to
	 * interstitial; any other type, such as TYPE_HTML or TYPE_BANNER_NEW, leaves the bridge's
	 * earlier placement unchanged.
	 */
	public void setAdType(AdType adType) {
		mAdType = adType;
		if(mAdType==AdType.TYPE_BANNER || mAdType==AdType.TYPE_CUSTOM ||
				mAdType==AdType.TYPE_FLOATING) {
			mRichMediaBridge.setPlacementType("inline");
		} else if(mAdType==AdType.TYPE_INTERSTITIAL) {
			mRichMediaBridge.setPlacementType("interstitial");
		}
	}
	
	public AdType getAdType() {
		return mAdType;
	}
	
	public void setPlacementId(String placementId) {
		mPlacementId = placementId;
	}
	
	public String getPlacementId() {
		return mPlacementId;
	}
	
	/**
	 * Only banner types register with the manager here, and the check reads mAdType now, so set
	 * the type first. For banner types a null manager throws NullPointerException.
	 */
	public void setAdManager(AdManager adManager) {
		mAdManager = adManager;
		if(mAdType==AdType.TYPE_BANNER || mAdType==AdType.TYPE_BANNER_NEW) {
			mAdManager.addView(this);
		}
		mRichMediaBridge.setAdManager(mAdManager);
	}
	
	public void setInterstitialMinTime(int seconds) {
		mInterstitialMinTime = seconds;
	}
	
	public int getInterstitialMinTime() {
		return mInterstitialMinTime;
	}
	
	public void setInterstitialCloseAfter(int seconds) {
		mInterstitialCloseAfter = seconds;
	}
	
	public int getInterstitialCloseAfter() {
		return mInterstitialCloseAfter;
	}
	
	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}
	
	public AdListener getAdListener() {
		return mAdListener;
	}
	
	/**
	 * RISTO_RICHMEDIA and CUSTOM ads, matched in any case, carry markup in HTMLData. Every other
	 * AdType is treated as a banner page stored in a local file and is skipped when that file is
	 * absent. adData and its AdType must be non-null, because AdType is read before any check.
	 */
	protected void setAdData(AdData adData) {
		mAdData = adData;
		
		if(mAdData.AdType.equalsIgnoreCase("RISTO_RICHMEDIA") || mAdData.AdType.equalsIgnoreCase("CUSTOM")) {
			// Load HTML in webview
			Message msg = new Message();
            // Posted rather than loaded directly, so the WebView call runs on the handler's
            // thread.
            msg.what = MESSAGE_LOAD_HTML;
            msg.obj = mAdData.HTMLData;
            // handleMessage reads this field, not the message, so it has to be set before the
            // posted message is processed.
            htmlBaseUrl = adData.mHtmlBasePath;
            mHandler.sendMessage(msg);
            
            // Setup RichMedia bridge & webview client
            mRichMediaWebViewClient.setData(mAdData);
            mRichMediaBridge.setData(mAdData);
		} else {
			// Setting Ad data only for image banner customizations
			if (adData != null && adData.mFile!=null && adData.mFile.exists()) {
				// Load Ad into WebView
				Message msg = new Message();
				msg.what = MESSAGE_LOAD_URL;
				msg.obj = "file://"+mAdData.mFile.getAbsolutePath();
				mHandler.sendMessage(msg);
				
				// Setup RichMedia bridge & webview client
				mRichMediaWebViewClient.setData(mAdData);
				mRichMediaBridge.setData(mAdData);
			}
		}
	}
	
	public void setEnableAnimation(boolean enableAnimation) {
		mRichMediaWebViewClient.setEnableAnimation(enableAnimation);
	}
	
	public boolean getEnableAnimation() {
		return mRichMediaWebViewClient.getEnableAnimation();
	}
	
	public void setUsedOnHorizontalListView(boolean usedOnHorizontalListView) {
		mUsedOnHorizontalListView = usedOnHorizontalListView;
	}
	
	final static private int MESSAGE_LOAD_URL = 1;
	final static private int MESSAGE_LOAD_HTML = 2;
	/**
	 * Public so that callers can post a floating step; the other two codes are sent only by
	 * setAdData.
	 */
	final static public int MESSAGE_LOAD_FLOATING = 3;
	
	/**
	 * Always returns false, so the Handler then also runs its own handleMessage, which does
	 * nothing for a plain Handler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_LOAD_URL:
			// Show the view and load the URL
			setVisibility(View.VISIBLE);
			
			String url = (String)msg.obj;
			
			mWebView.loadUrl(url);
			break;
		case MESSAGE_LOAD_HTML:
			String htmlData = (String)msg.obj;
			
			try {
				// The check is case-sensitive and must match at position 0, so a fragment such as
				// <img src=a.png>, or a page starting with <HTML>, whitespace or a doctype, is
				// wrapped. The wrapper adds a fixed viewport, a margin-free transparent body and a
				// centred div.
				if(!htmlData.startsWith("<html>")) {
					htmlData = "<html><head><title>Advertisement</title>" +
							"<meta name=\"viewport\" content=\"width=device-width, " +
							"initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" +
							"</head><body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\">" +
							"<div align=\"center\">" +
							htmlData + 
							"</div></body></html>";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Relative links resolve against htmlBaseUrl; a null base URL falls back to
			// about:blank.
			mWebView.loadDataWithBaseURL(htmlBaseUrl, htmlData, "text/html", "UTF-8", null);
			break;
		case MESSAGE_LOAD_FLOATING:
			try {
				// Errors from a malformed step are printed and dropped here instead of propagating
				// out of the handler.
				showFloatingAd((JSONObject)msg.obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:				
		}
		return false;
	}
	
	/**
	 * Does nothing unless the type is interstitial. The AdView is hidden while its WebView is
	 * shown, so the ad stays hidden until something sets the AdView visible again, for example
	 * MESSAGE_LOAD_URL in handleMessage.
	 */
	public void loadIntersitialAd() {
		if(mAdType==AdType.TYPE_INTERSTITIAL) {
			// Hide AdView
			this.setVisibility(View.GONE);
			// Show webview
			mWebView.setVisibility(View.VISIBLE);
			// Load it
			mAdManager.loadInterstitialAd(this);
		}
	}
	
	/**
	 * Acts only for TYPE_CUSTOM. width and height go to the manager unchanged; inside a horizontal
	 * list, the WebView is first stretched to fill this view and made visible.
	 */
	public void loadCustomAds(int width, int height) {
		if (mAdType == AdType.TYPE_CUSTOM) {
			if (mUsedOnHorizontalListView) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				updateViewLayout(mWebView, lp);
				mWebView.setVisibility(View.VISIBLE);
			}

			mAdManager.loadCustomAd(this, width, height);
		}
	}
	
	/**
	 * Unlike the other loaders, this one forces the type itself, which sets the bridge placement
	 * to inline. Both views stay hidden until showFloatingAd makes the layer visible.
	 */
	public void loadFloatingAd() {
		setAdType(AdType.TYPE_FLOATING);
		// Hide view by default
		this.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		// Load ad from AdManager
		mAdManager.loadFloatingAd(this);
	}
	
	/**
	 * Same flow as loadCustomAds, but only for TYPE_HTML.
	 */
	public void loadHtmlAd(int width, int height) {
		if(mAdType==AdType.TYPE_HTML) {
			if (mUsedOnHorizontalListView) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				updateViewLayout(mWebView, lp);
				mWebView.setVisibility(View.VISIBLE);
			}
			mAdManager.loadHtmlAd(this, width, height);
		}
	}
	
	/**
	 * Show floating ad
	 * @param floatingStep
	 */
	public void showFloatingAdHandler(JSONObject floatingStep) {
		// Sending through mHandler works from any thread and makes showFloatingAd run on the
		// handler's thread.
		mHandler.obtainMessage(MESSAGE_LOAD_FLOATING, floatingStep).sendToTarget();
	}
	
	/**
	 * Creates the floating container once and reuses it, replacing its single image on every call.
	 * The step JSON is parsed into a new AdData that becomes mAdData only when parsing succeeds.
	 * The image path is data folder + zip/ + CampaignId + / + Banner, and nothing is shown when
	 * that path resolves outside the zip folder.
	 */
	private void showFloatingAd(final JSONObject floatingStep) {
		setBackgroundColor(Color.TRANSPARENT);
		if(mFloatingViewGroup==null) {
			// Create floating banner container
			mFloatingViewGroup = new FrameLayout(getContext());
			mFloatingViewGroup.setVisibility(View.GONE);
			mFloatingViewGroup.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			addView(mFloatingViewGroup, lp);
		}
		// Clears the previous image, so repeated calls leave one ImageView in the container.
		mFloatingViewGroup.removeAllViews();
		
			
		// Kept in a field because the delayed runnable, Animate and the click handler all read it
		// later.
		mImgView = new ImageView(getContext());
		
		AdData currentAd = new AdData();
		try{
			currentAd.parse(floatingStep);
			mAdData = currentAd;
		}catch(Exception e)
		{
			
		}
		
		String currentFilePath = Util.getDataFolder(getContext()) + "zip/" + currentAd.CampaignId + "/" + currentAd.Banner;
		if (!isInCacheFolder(currentFilePath)) {
			return;
		}
		
		// If the file cannot be decoded, decodeFile returns null and getWidth throws;
		// handleMessage catches this, and the image is never added.
		Bitmap bitmap = BitmapFactory.decodeFile(currentFilePath);
		
		mImgView.setImageBitmap(bitmap);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
	
		
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Scale bitmap size by screen density
		float scale = getResources().getDisplayMetrics().density;
		// Treats bitmap pixels as dp, rounding to nearest: 320x50 at density 1.5 gives 320*1.5+0.5
		// = 480.5, so 480 by 75.
		lp.width = (int) (width*scale + 0.5f);
		lp.height = (int) (height*scale + 0.5f);
		
		mFloatingViewGroup.addView(mImgView, lp);
		mImgView.setAdjustViewBounds(true);
		
		try {
			// The short delay moves the first move after the current message, giving layout a
			// chance to run, because parseLocation needs real container and image sizes rather
			// than zeros.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						// Show floating ad
						mFloatingViewGroup.setVisibility(View.VISIBLE);
						
						// Expected keys: Start, Steps[i].To and Steps[i].Interval, plus
						// DismissAfter, which Animate reads. A missing key throws JSONException,
						// which is caught below, and the image stays where it was.
						String loc = floatingStep.getString("Start");
						JSONArray steps = floatingStep.getJSONArray("Steps");
						
						// Calculate start and first target locations
						Point sizeContainer = new Point(
								mFloatingViewGroup.getWidth(),
								mFloatingViewGroup.getHeight());
						
						Point sizeBanner = new Point(mImgView.getWidth(),
								mImgView.getHeight());

						Point locP = parseLocation(loc, sizeContainer,
								sizeBanner);
						
						String loc2 = steps.getJSONObject(0).getString("To");
						
						// Interval is in seconds; a value of 2 gives a 2000 ms animation.
						int interval = steps.getJSONObject(0).getInt("Interval")*1000;
						
						Point loc2P = parseLocation(loc2, sizeContainer,
								sizeBanner);						

						// ABSOLUTE deltas are offsets from the image's layout position. No margins
						// are set yet, so that position is the container's top-left and the
						// offsets act as container coordinates.
						TranslateAnimation ta = new TranslateAnimation(
								TranslateAnimation.ABSOLUTE, locP.x,
								TranslateAnimation.ABSOLUTE, loc2P.x,
								TranslateAnimation.ABSOLUTE, locP.y,
								TranslateAnimation.ABSOLUTE, loc2P.y);
						
						ta.setDuration(interval);
						// Fill-after holds the image at the target until the next step starts;
						// fill-before shows it at the start point before the animation begins.
						ta.setFillAfter(true);
						ta.setFillBefore(true);
						ta.setAnimationListener(new Animation.AnimationListener() {						
							@Override
							public void onAnimationStart(Animation animation) {
							}						
							@Override
							public void onAnimationRepeat(Animation animation) {
							}			
							@Override
							public void onAnimationEnd(Animation animation) {
								try {
									// Continues at index 1, which starts from step 0's target.
									Animate(floatingStep,1);
								} catch (Exception e) {
									
								}
							}
						});
						mImgView.startAnimation(ta);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 1);
			
			// These run immediately, before the delayed runnable, which sets the container visible
			// again when it runs.
			mFloatingViewGroup.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	ImageView mImgView;
	
	/**
	 * Both paths go through getCanonicalPath, which removes .. segments and follows links, and the
	 * target must lie strictly inside zip/. For example, zip/a/../../b resolves beside zip and is
	 * rejected. The appended separator stops a sibling such as zip2 from matching and also rejects
	 * zip/ itself. An IOException counts as outside.
	 */
	private boolean isInCacheFolder(String path) {
		try {
			String base = new File(Util.getDataFolder(getContext()) + "zip/").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Parse location in format: [LEFT, RIGHT, CENTER, XX] _ [TOP, BOTTOM, MIDDLE, XX]
	 * @param loc String loc
	 * @param sizeContainer Point sizeContainer
	 * @param sizeBanner Point sizeBanner
	 * @return Point loc
	 */
	public Point parseLocation(String loc, Point sizeContainer, Point sizeBanner) {
		Point locP = new Point(0,0);
		int separator = loc.indexOf('_');
		if(separator!=-1) {
			String xLocStr = loc.substring(0, separator);
			String yLocStr = loc.substring(separator+1);
			if(xLocStr.equalsIgnoreCase("LEFT")) {
				locP.x = 0;
			} else if(xLocStr.equalsIgnoreCase("RIGHT")) {
				locP.x = (sizeContainer.x-sizeBanner.x);
			} else if(xLocStr.equalsIgnoreCase("CENTER")) {
				locP.x = (sizeContainer.x-sizeBanner.x)/2;
			} else {
				try {
					int pct = Integer.parseInt(xLocStr);
					// Integer math truncates: 161 px of free space at 50 gives 80. Values above
					// 100 or below 0 put the banner partly outside the container.
					locP.x = (sizeContainer.x-sizeBanner.x)*pct/100;
				} catch (Exception e) {
				}
			}
			
			if(yLocStr.equalsIgnoreCase("TOP")) {
				locP.y = 0;
			} else if(yLocStr.equalsIgnoreCase("BOTTOM")) {
				locP.y = (sizeContainer.y-sizeBanner.y);
			} else if(yLocStr.equalsIgnoreCase("MIDDLE")) {
				locP.y = (sizeContainer.y-sizeBanner.y)/2;
			} else {
				try {
					int pct = Integer.parseInt(yLocStr);
					locP.y = (sizeContainer.y-sizeBanner.y)*pct/100;
				} catch (Exception e) {
				}
			}		
		}
		return locP;
	}
	
	/**
	 * Animate floating ad
	 * @param floatingStep
	 * @param index
	 * @throws JSONException 
	 */
	public void Animate(final JSONObject floatingStep, final int index) 
			throws JSONException{
		JSONArray steps = floatingStep.getJSONArray("Steps");
		if(index>=steps.length()) {
			// Tracking impression URL
			AdTracker.fireTrackingURL(mAdData.ImpURL);
			
			String loc = steps.getJSONObject(index-1).getString("To");
			// Calculate final location
			Point sizeContainer = new Point(mFloatingViewGroup.getWidth(),
					mFloatingViewGroup.getHeight());
			Point sizeBanner = new Point(mImgView.getWidth(),
					mImgView.getHeight());
			Point locP = parseLocation(loc, sizeContainer, sizeBanner);
			FrameLayout.LayoutParams lp = (
					FrameLayout.LayoutParams)mImgView.getLayoutParams();
			// Turns the fill-after translation into real margins. clearAnimation is needed with
			// this, because a retained translation would be added on top of the margins and double
			// the offset.
			lp.leftMargin = locP.x;
			lp.topMargin = locP.y;
			mImgView.clearAnimation();
			mFloatingViewGroup.updateViewLayout(mImgView, lp);
			// Add event handler
			mImgView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The click opens the campaign's index.html in AdActivity only when that path
					// stays inside the zip folder, and fires the engagement URL after the activity
					// is started.
					String path = Util.getDataFolder(getContext()) + 
							"zip/" + mAdData.CampaignId + 
							"/" + "index.html";
					if (!isInCacheFolder(path)) {
						return;
					}
					// Hide floating ad
					AdView.this.setVisibility(View.GONE);
					mFloatingViewGroup.setVisibility(View.GONE);
					// Open ad in activity
					mWebView.setVisibility(View.VISIBLE);
					String url = "file://" + path;
					Intent intent = new Intent(getContext(), AdActivity.class);
					intent.putExtra("url", url);
					getContext().startActivity(intent);
					
					// Tracking engagement URL
					AdTracker.fireTrackingURL(mAdData.EngURL);
				}
			});
			// Get dismiss after
			int dismissAfter = floatingStep.getInt("DismissAfter")*1000;
			// Post thread to dismiss floating ad
			mHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					// Only the floating layer is hidden; the AdView itself stays visible.
					mFloatingViewGroup.setVisibility(View.GONE);
				}
			}, dismissAfter);
		} else {			
			// Calculate previous and next locations
			Point sizeContainer = new Point(mFloatingViewGroup.getWidth(),
					mFloatingViewGroup.getHeight());
			Point sizeBanner = new Point(mImgView.getWidth(),
					mImgView.getHeight());
			String loc = steps.getJSONObject(index-1).getString("To");			
			String loc2 = steps.getJSONObject(index).getString("To");			
			int interval = steps.getJSONObject(index).getInt("Interval")*1000;
			Point locP = parseLocation(loc, sizeContainer, sizeBanner);
			Point loc2P = parseLocation(loc2, sizeContainer, sizeBanner);						
			TranslateAnimation ta = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE, locP.x,
					TranslateAnimation.ABSOLUTE, loc2P.x,
					TranslateAnimation.ABSOLUTE, locP.y,
					TranslateAnimation.ABSOLUTE, loc2P.y);
			ta.setDuration(interval);
			ta.setFillAfter(true);
			ta.setFillBefore(true);
			ta.setAnimationListener(new Animation.AnimationListener() {						
				@Override
				public void onAnimationStart(Animation animation) {
				}						
				@Override
				public void onAnimationRepeat(Animation animation) {
				}			
				@Override
				public void onAnimationEnd(Animation animation) {
					try {
						// Each step starts from an animation-end callback, not a nested call, so a
						// long chain does not grow the stack.
						Animate(floatingStep,index+1);
					} catch (Exception e) {
						e.printStackTrace();
					}										
				}
			});
			mImgView.startAnimation(ta);
		}		
	}
	
	@Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The bridge is told about the new configuration before the view's own handling runs.
        mRichMediaBridge.onConfigurationChanged(newConfig);

        super.onConfigurationChanged(newConfig);
    }
}
