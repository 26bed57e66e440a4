/*
 * Connects MRAID/ORMMA-style JavaScript in an ad WebView to native layout changes. Methods marked
 * @JavascriptInterface run on a WebView background thread, so they only post messages to mHandler.
 * handleMessage then runs on the thread that built the bridge and resizes the WebView's
 * RelativeLayout parent, shows the PopupWindow for expansions and interstitials, or opens a
 * browser. setData must come before fireReadyEvent, which reads mAdData and schedules the first
 * setAdSize probe. setAdSize then loops through MESSAGE_UPDATE_INLINE or
 * MESSAGE_UPDATE_INTERSTITIAL, and those can inject the probe again one second later.
 */
package com.lanlano.ad.browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.lanlano.ad.AdData;
import com.lanlano.ad.AdManager;
import com.lanlano.ad.util.AdTracker;

public class RichMediaBridge implements Handler.Callback,View.OnClickListener,
	PopupWindow.OnDismissListener,View.OnTouchListener
{
	/**
	 * These are message codes for handleMessage, and they only need to be distinct.
	 */
	private static final int MESSAGE_LOAD_URL = 1;
	private static final int MESSAGE_OPEN = 2;
	private static final int MESSAGE_EXPAND =3;
	private static final int MESSAGE_CLOSE = 4;
	private static final int MESSAGE_UPDATE_INTERSTITIAL = 5;
	private static final int MESSAGE_IRON_MAN_START = 6;
	private static final int MESSAGE_IRON_MAN_END = 7;
	private static final int MESSAGE_UPDATE_INLINE = 8;
	
    /**
     * These are static switches shared by all bridges. When either is true, setData posts
     * MESSAGE_IRON_MAN_START, and each flag gates its own content-marker branch in handleMessage
     * and fireReadyEvent.
     */
    public static boolean enableIronManSupport = false;	
    public static boolean enableSamsungSupport = true;	
	
	private Context mContext;	
	private String mPlacementType;
	private WebView mWebView;
	private Handler mHandler;
	private PopupWindow mPopupWindow;
	private ImageView mImgClose;
	
	private Display mDisplay;
	
	/**
	 * This is the ad content size in CSS pixels as the page reports it through setAdSize, and it
	 * stays -1 until the first report.
	 */
	private int mAdWidth;
	private int mAdHeight;
	/**
	 * Holds the parent size saved at expand time and restored on close, and stays WRAP_CONTENT
	 * until an expansion happens.
	 */
	private int mOriginalWidth;
	private int mOriginalHeight;
	/**
	 * Counts setAdSize probes. fireReadyEvent resets it, interstitials cap it at 3, and inline ads
	 * cap it at the refresh interval in seconds.
	 */
	private int mAdSizeRetry;
	/**
	 * Holds the parent height from before the marker-based resize. It is saved only while still 0,
	 * so a second start message does not overwrite it, and the fallback branch restores it.
	 */
	private int mOriginalParentHeight;
	/**
	 * Latches to true once the parent is seen with a WRAP_CONTENT height. UPDATE_INLINE then
	 * replaces that height with a pixel value, so the check could not see WRAP_CONTENT again.
	 */
	private boolean mIsWrapContent;
	private AdData mAdData;
	private long mTouchDownTimestamp;
	private RelativeLayout mParent;
	private AdManager mAdManager;
	
	public RichMediaBridge(Context context,WebView webView)
	{
		mContext = context;
		mWebView = webView;
		mAdWidth = -1;
		mAdHeight = -1;
		mPlacementType = "inline";
		mOriginalWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
		mOriginalHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
		mTouchDownTimestamp = 0;
		mAdSizeRetry = 0;
		mOriginalParentHeight = 0;
		mIsWrapContent = false;
		WindowManager	wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		mDisplay 		= wm.getDefaultDisplay();	
		// This Handler is bound to the constructing thread's looper, and every view change below
		// goes through it.
		mHandler 		= new Handler(this);
		
		
		// One popup serves both expanded creatives and interstitials, and setContentView swaps
		// what it shows.
		mPopupWindow = new PopupWindow(mContext);
		mPopupWindow.setOnDismissListener(this);
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		// Consume touches that fall outside the popup's content view
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				View rootView = mPopupWindow.getContentView();				
				
				// Bounds are in the content's parent coordinates. For example, with left 40 and
				// width 240, a touch at x=300 returns true and is eaten, while x=100 returns false
				// and is delivered normally.
				return event.getX()<rootView.getLeft()||event.getX()>rootView.getLeft()+rootView.getWidth()
						||event.getY()<rootView.getTop()||event.getY()>rootView.getTop()+rootView.getHeight();
			}
		});
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mImgClose = new ImageView(mContext);
		mImgClose.setClickable(true);
		mImgClose.setOnClickListener(this);

		try
		{
			// If the asset is missing, the close button has no image but is still clickable.
			mImgClose.setImageBitmap(BitmapFactory.decodeStream(mContext.getAssets().open("images/close.png")));
		}catch(Exception e) {}
	}	
	
	public void setParent(RelativeLayout parent)
	{ mParent = parent; }
	
	public String getPlacementType()
	{ return mPlacementType; }
	
	public void setPlacementType(String type)
	{ mPlacementType = type; }
	
	@JavascriptInterface
	public void mraidExpand(String url, float width, float height, boolean useCustomClose)
	{
		Message m = new Message();
		m.what = MESSAGE_EXPAND;
		Bundle bundle = new Bundle();
		bundle.putFloat("width", width);
		bundle.putFloat("height", height);
		bundle.putBoolean("useCustomClose", useCustomClose);
		bundle.putString("url", url);		
		m.setData(bundle);
		mHandler.sendMessage(m);
	}	
	
	@JavascriptInterface
	public void close()
	{ mHandler.sendEmptyMessage(MESSAGE_CLOSE); }
	
	@JavascriptInterface
	public void open(String url,boolean back,boolean forward,boolean refresh)
	{
		Message m = new Message();
		m.what = MESSAGE_OPEN;
		m.obj = url;
		mHandler.sendMessage(m);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
		case MESSAGE_LOAD_URL:
			// Evaluates javascript: URLs in the ad page, chiefly the delayed setAdSize probe.
			mWebView.loadUrl((String)msg.obj);break;
		case MESSAGE_OPEN:
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				// Any exception from parsing or starting the activity is caught and dropped.
				i.setData(Uri.parse((String)msg.obj));
				mContext.startActivity(i);
			}catch(Exception e) {}break;
		case MESSAGE_UPDATE_INLINE:
			{
				// Resizes the container that holds the WebView to the reported content height, not
				// the WebView itself.
				ViewGroup.LayoutParams lp = ((RelativeLayout)mWebView.getParent()).getLayoutParams();
				
				if( !mIsWrapContent )
					mIsWrapContent = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT;
				
				if( mIsWrapContent )
				{
					
					if( mAdHeight>0 )
					{
						// Converts CSS pixels to device pixels, so a height of 50 at density 2.0
						// becomes 100 px.
						lp.height = (int)(mAdHeight*mContext.getResources().getDisplayMetrics().density);
						((ViewGroup)((RelativeLayout)mWebView.getParent()).getParent()).updateViewLayout(((ViewGroup)mWebView.getParent()), lp);
					}
					
					mAdSizeRetry++;
					// Probing repeats once per second until the count reaches
					// refreshInterval/1000. With a 30000 ms interval, rescheduling stops when the
					// count hits 30. A reported height of 0 changes no layout but still counts.
					if(	mAdSizeRetry < AdManager.getInstance(mContext).getRefreshInterval()/1000 )
					{
						Message m = new Message();
						m.what = MESSAGE_LOAD_URL;
						m.obj = "javascript: RichMediaBridge.setAdSize(document.body.offsetWidth,document.body.offsetHeight)";
						mHandler.sendMessageDelayed(m, 1000);
					}
				}
			}break;
		case MESSAGE_IRON_MAN_START:
			// The branch is chosen by searching the ad HTML for a fixed marker. The first branch
			// shrinks the parent to 50 dp with a wrap-content WebView, the second makes both fill
			// their parents, and otherwise the saved parent height is put back. setData assigns
			// mAdData just before posting this message.
			if( enableSamsungSupport && mAdData.HTMLData.indexOf("crispZone6761") >= 0 )
			{
				ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				((RelativeLayout)mWebView.getParent()).updateViewLayout(mWebView, lp);
				lp = ((RelativeLayout)mWebView.getParent()).getLayoutParams();
				if( mOriginalParentHeight==0 )
					mOriginalParentHeight = lp.height;
				lp.height = (int)(50*mContext.getResources().getDisplayMetrics().density);
				((ViewGroup)((RelativeLayout)mWebView.getParent()).getParent()).updateViewLayout(((ViewGroup)mWebView.getParent()), lp);				
			}
			else if( enableIronManSupport && mAdData.HTMLData.indexOf("http://media.justad.mobi/select/756258") >= 0 )
			{
				ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				((RelativeLayout)mWebView.getParent()).updateViewLayout(mWebView, lp);
				lp = ((RelativeLayout)mWebView.getParent()).getLayoutParams();
				if( mOriginalParentHeight==0 )
					mOriginalParentHeight = lp.height;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				((ViewGroup)((RelativeLayout)mWebView.getParent()).getParent()).updateViewLayout(((ViewGroup)mWebView.getParent()), lp);
			}
			else
			{
				ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				((RelativeLayout)mWebView.getParent()).updateViewLayout(mWebView, lp);
				if( mOriginalParentHeight != 0 )
				{
					lp = ((RelativeLayout)mWebView.getParent()).getLayoutParams();
					lp.height = mOriginalParentHeight;
					((ViewGroup)((RelativeLayout)mWebView.getParent()).getParent()).updateViewLayout(((ViewGroup)mWebView.getParent()), lp);
				}
			}break;
		// fireReadyEvent posts this in the second marker case. Because it goes through the same
		// queue after the start message, it replaces the MATCH_PARENT parent height with 50 dp,
		// which is 150 px at density 3.
		case MESSAGE_IRON_MAN_END:
			{
				ViewGroup.LayoutParams lp = ((RelativeLayout)mWebView.getParent()).getLayoutParams();
				lp.height = (int)(50*mContext.getResources().getDisplayMetrics().density);
				((ViewGroup)((RelativeLayout)mWebView.getParent()).getParent()).updateViewLayout(((ViewGroup)mWebView.getParent()), lp);
			}break;
		case MESSAGE_CLOSE:
			try
			{
				// Undoes both expand styles. It dismisses the popup, detaches the close button
				// from whichever layout held it, and then gives the inline parent back its saved
				// size.
				mPopupWindow.dismiss();
				if( mImgClose.getParent() != null )
					((RelativeLayout)mImgClose.getParent()).removeView(mImgClose);
				RelativeLayout parent = (RelativeLayout)mWebView.getParent();
				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				lp.width = mOriginalWidth;
				lp.height = mOriginalHeight;
				((ViewGroup)parent.getParent()).updateViewLayout(parent, lp);
				// Tells the page the state is back to default, matching the expanded event sent on
				// expand.
				mWebView.loadUrl("javascript: ormmaview.fireChangeEvent({\"state\":\"default\"})");

				// Resumes what expand paused. mAdManager stays null until setAdManager is called.
				if( mAdManager != null )
					mAdManager.resumeAd();
			}catch(Exception e) {e.printStackTrace();}break;
		case MESSAGE_EXPAND:
			try
			{
				Bundle bundle = msg.getData();
				RelativeLayout parent = (RelativeLayout)mWebView.getParent();
				ViewGroup.LayoutParams lp = parent.getLayoutParams();
				// Saves the layout width but the measured height, so a WRAP_CONTENT height comes
				// back as fixed pixels on close.
				mOriginalWidth = lp.width;
				mOriginalHeight = parent.getHeight();
				String url = bundle.getString("url");
				// The default is true, so when the flag is missing no native close button is
				// added.
				boolean useCustomClose = bundle.getBoolean("useCustomClose", true);
			
				// With a URL, the creative opens in a new WebView inside the popup. Without one,
				// the existing parent is stretched to fill its own parent.
				if( url != null )
				{
					RelativeLayout rl = new RelativeLayout(mContext);
					WebView webview = new WebView(mContext);
					webview.setBackgroundColor(Color.TRANSPARENT);
					// API levels from FROYO on use the plugin-state setting, and older ones use
					// the boolean call below.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
						webview.getSettings().setPluginState(WebSettings.PluginState.ON);
					else
						webview.getSettings().setPluginsEnabled(true);				
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);		
					webview.setWebChromeClient(new WebChromeClient());
					webview.setWebViewClient(new WebViewClient(){
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							view.setBackgroundColor(Color.TRANSPARENT);
						}
					});
					rl.addView(webview);
				
					if( !useCustomClose )
					{
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						rl.addView(mImgClose,rlp);
					}
				
					mPopupWindow.setContentView(rl);
					// Width and height are used as raw pixels and truncated, and a missing value
					// gives 0.
					mPopupWindow.setWidth((int)bundle.getFloat("width",0));
					mPopupWindow.setHeight((int)bundle.getFloat("height",0));
					// No gravity at offset 0,0 places the popup at the window's top-left.
					mPopupWindow.showAtLocation(parent,Gravity.NO_GRAVITY,0,0);
				
					webview.loadUrl(url);
				}
				else
				{
					if( !useCustomClose )
					{
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						parent.addView(mImgClose,rlp);
					}
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					((ViewGroup)parent.getParent()).updateViewLayout(parent, lp);
				}
			
				// The page is notified in both cases, after the layout change.
				mWebView.loadUrl("javascript: ormmaview.fireChangeEvent({\"state\":\"expanded\"})");
			
				if( mAdManager != null )
					mAdManager.pauseAd();
				// Expansion fires the engagement tracking URL whenever ad data is present.
				if( mAdData != null )
					AdTracker.fireTrackingURL(mAdData.EngURL);
			}
			catch(Exception e) 
			{ e.printStackTrace(); }
			break;
		case MESSAGE_UPDATE_INTERSTITIAL:
			try
			{
				// A height of 0 means the page reported no content height yet. Up to three probes
				// are retried one second apart, and after that the popup is shown anyway.
				if( mAdHeight == 0 && mAdSizeRetry<3 )
				{
					mAdSizeRetry++;
					Message m = new Message();
					m.what = MESSAGE_LOAD_URL;
					m.obj = "javascript: RichMediaBridge.setAdSize(document.body.offsetWidth,document.body.offsetHeight)";
					mHandler.sendMessageDelayed(m, 1000);
					break;
				}
				float density = mContext.getResources().getDisplayMetrics().density;
				
				// A width of exactly 320 CSS pixels is taken as full width, so on a 1080 px
				// display at density 3 it becomes 360.
				if( mAdWidth == 320 )
					mAdWidth = (int)(mDisplay.getWidth()/density);
				
				int w = (int)(mAdWidth*density);
				int h = (int)(mAdHeight*density);
				
				Log.d("LanlaNoSDK","size="+mAdWidth+"x"+mAdHeight);
				
				// Only the popup width follows the ad, and the height keeps whatever it was last
				// set to.
				mPopupWindow.setWidth(w);
				
				if( mPopupWindow.isShowing() )
					mPopupWindow.update((mDisplay.getWidth() - w)/2,(mDisplay.getHeight() - h)/2,w,mPopupWindow.getHeight());
				else
					mPopupWindow.showAtLocation(mParent,Gravity.NO_GRAVITY,(mDisplay.getWidth() - w)/2,(mDisplay.getHeight() - h)/2);
			}catch(Exception e) { e.printStackTrace();}break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v)
	{ mWebView.loadUrl("javascript: mraid.close()"); }

	@Override
	public void onDismiss()
	{ mWebView.loadUrl("javascript: mraid.close()"); }
	
	public void fireReadyEvent()
	{
		try
		{
			mAdSizeRetry = 0;
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl("javascript: " +
					"mraid.addEventListener(\"info\",function(val){ console.log(val); })");		
			// Expand properties use raw pixels, while maxSize and screenSize below are divided by
			// density, so a 1080x1920 display at density 3 reports 360x640.
			mWebView.loadUrl("javascript: mraid.setExpandProperties({\"width\":"+mDisplay.getWidth()+",\"height\":"+mDisplay.getHeight()+"})");
			mWebView.loadUrl("javascript: ormmaview.fireChangeEvent({\"ready\":\"\",\"state\":\"default\",\"viewable\":true,"+
					"\"maxSize\":{\"width\":"+(int)(mDisplay.getWidth()/mContext.getResources().getDisplayMetrics().density)+",\"height\":"+
					(int)(mDisplay.getHeight()/mContext.getResources().getDisplayMetrics().density)+"},"+
					"\"screenSize\":{\"width\":"+(int)(mDisplay.getWidth()/mContext.getResources().getDisplayMetrics().density)+",\"height\":"+
					(int)(mDisplay.getHeight()/mContext.getResources().getDisplayMetrics().density)+"}})");
			
			if( enableSamsungSupport && mAdData.HTMLData.indexOf("crispZone6761") >= 0 )
			{
				// The listeners attach inside a one-second page timeout, so the target elements
				// must exist by then.
				mWebView.loadUrl("javascript: setTimeout(function() { document.getElementById(\"expandable_banner_img\").parentNode.parentNode.addEventListener(\"click\",function(e){ mraid.expand() }); },1000);");
				mWebView.loadUrl("javascript: setTimeout(function() { document.getElementById(\"panel_close_button_1_img\").parentNode.parentNode.addEventListener(\"click\",function(e){ mraid.close() }); },1000);");
			}
			else if( enableIronManSupport && mAdData.HTMLData.indexOf("http://media.justad.mobi/select/756258") >= 0 )
			{
				mWebView.loadUrl("javascript: setTimeout(function() { document.getElementById(\"justAdDiv1_ea.fa.pa.ha\").addEventListener(\"click\",function(e) { mraid.expand(); } ); },1000);");
				mWebView.loadUrl("javascript: setTimeout(function() { document.getElementById(\"justAdDiv1_naa.oaa\").addEventListener(\"click\",function(e) { mraid.close(); } ); },1000);");			
				mHandler.sendEmptyMessage(MESSAGE_IRON_MAN_END);
			}
		
			// Placement type is compared without regard to case, so setPlacementType must be
			// called before this.
			if( getPlacementType().equalsIgnoreCase("interstitial") )
				setupInterstitial();
		
			Message m = new Message();
			m.what = MESSAGE_LOAD_URL;
			m.obj = "javascript: RichMediaBridge.setAdSize(document.body.offsetWidth,document.body.offsetHeight)";
			// This is the first probe, one second later, and setAdSize drives any further retries.
			mHandler.sendMessageDelayed(m, 1000);
		
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	public void setData(AdData data)
	{ 
		mAdData = data; 
		if( enableSamsungSupport || enableIronManSupport )
			mHandler.sendEmptyMessage(MESSAGE_IRON_MAN_START);
	}
	
	public void setAdManager(AdManager manager)
	{ mAdManager = manager; }
	
	
	@JavascriptInterface
	public void setAdSize(int w,int h)
	{
		mAdWidth = w;
		mAdHeight = h;
		if( getPlacementType().equalsIgnoreCase("interstitial") )
		{
			float density = mContext.getResources().getDisplayMetrics().density;
			if( mAdWidth < 320 && mAdHeight>0 )
				mAdWidth+= (int)(25.0f / density);
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_INTERSTITIAL);
		}
		else if( getPlacementType().equalsIgnoreCase("inline") )
		{ mHandler.sendEmptyMessage(MESSAGE_UPDATE_INLINE); }
	}
	
	private void setupInterstitial()
	{
		if( mWebView.getParent() != null )
			((RelativeLayout)mWebView.getParent()).removeView(mWebView);
		
		// Tap tracking is installed only when there is a non-empty engagement URL to fire.
		if( mAdData.EngURL != null && mAdData.EngURL.length()>0 )
			mWebView.setOnTouchListener(this);
		
		RelativeLayout rl = new RelativeLayout(mContext);
		rl.addView(mWebView);
		
		// Uses a separate close image because expand adds mImgClose to other layouts.
		ImageView imgClose = new ImageView(mContext);
		try
		{
			imgClose.setImageBitmap(BitmapFactory.decodeStream(mContext.getAssets().open("images/close.png")));
		}catch(Exception e) {}
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(imgClose,rlp);
		
		RelativeLayout rlParent = new RelativeLayout(mContext);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlParent.addView(rl,rlp1);		
		
		mPopupWindow.setContentView(rlParent);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		if( getPlacementType().equalsIgnoreCase("interstitial") )
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_INTERSTITIAL);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press records a fresh timestamp, and a move sets it to 0, which makes the elapsed time
		// on release far above 1000.
		if( event.getAction() == MotionEvent.ACTION_DOWN )
		{ mTouchDownTimestamp = System.currentTimeMillis(); }
		else if( event.getAction() == MotionEvent.ACTION_MOVE )
		{ mTouchDownTimestamp = 0; }
		else if( event.getAction() == MotionEvent.ACTION_UP )
		{
			// Measured on the wall clock from the ACTION_DOWN; a move clears that time. A tap released
			// within one second fires the engagement URL, and returning false leaves the WebView's
			// handling intact.
			if( System.currentTimeMillis() - mTouchDownTimestamp < 1000 )
				AdTracker.fireTrackingURL(mAdData.EngURL);
		}
		return false;
	}	
}
