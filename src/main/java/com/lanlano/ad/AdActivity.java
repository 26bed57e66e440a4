/*
 * Shows an ad URL full screen in a JavaScript-enabled WebView, with a close image at the top right
 * and a white text line for a countdown, all configured from intent extras. Engagement tracking
 * URLs are fired on launch and on the first navigation away from the initial URL. Optional timers
 * hide the close image for a minimum time and finish the activity automatically. A background
 * thread and delayed messages all pass through one Handler, so every view change happens in
 * handleMessage.
 */
package com.lanlano.ad;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlano.ad.util.AdTracker;

import java.io.InputStream;

/**
 * This {@link Activity} extension will be used for displaying clickable ads.
 */
public class AdActivity extends Activity implements View.OnClickListener, Handler.Callback {
	/**
	 * Message codes sent to mHandler and dispatched in handleMessage.
	 */
	private static final int MESSAGE_SHOW_CLOSE = 1;
	private static final int MESSAGE_FINISH = 2;
	private static final int MESSAGE_UPDATE_COUNTER = 3;
	
	/**
	 * The first URL loaded from the launching intent; navigation to any other URL counts as
	 * engagement.
	 */
	private String mURL;
	private WebView mWebView;
	private ImageView mImgClose;
	private TextView mTxtAdvertisement;
	private Handler mHandler;
	/**
	 * Set only from the launching intent and cleared after it is fired, so it is sent at most once
	 * per activity.
	 */
	private String mInterstitialEngagementURL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    // The Handler runs this activity's handleMessage on the thread that created it, so the
	    // countdown thread can update views through it.
	    mHandler = new Handler(this);
	    RelativeLayout relLayout = new RelativeLayout(this);
	    LinearLayout linLayout = new LinearLayout(this);
	    try {
    		/** if there's an engagement URL with this intent, fire it */
    		String engagementUrl = getIntent().getStringExtra("engagementUrl");
    		// Any exception from firing the engagement URL is swallowed so the ad still opens.
    		AdManager.hitAndRunUrl(engagementUrl);
    	} catch (Exception ex) {}
	    
	    if (getIntent().hasExtra("interstitialEngagementUrl")) {
	    	mInterstitialEngagementURL = getIntent().getStringExtra("interstitialEngagementUrl");
	    }
	    mWebView = new WebView(this);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	    	mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } else {
        	mWebView.getSettings().setPluginsEnabled(true);
        }
	    mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Only a load of a URL different from mURL triggers tracking; returning the
        		// default result leaves loading to the WebView.
        		if (!url.equals(mURL) && mInterstitialEngagementURL != null && mInterstitialEngagementURL.length() > 0) {
        			AdTracker.fireTrackingURL(mInterstitialEngagementURL);
        			mInterstitialEngagementURL = null;
        		}
        		
                return super.shouldOverrideUrlLoading(view, url);
        	}
        });
	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    mWebView.setLayoutParams(layoutParams);
	    linLayout.addView(mWebView);
	    // The WebView is added first and fills the layout, so the text and close image added later
	    // sit on top of it.
	    relLayout.addView(linLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    
	    mTxtAdvertisement = new TextView(this);
	    mTxtAdvertisement.setTextColor(Color.WHITE);
	    relLayout.addView(mTxtAdvertisement);
	    
	    mImgClose = new ImageView(this);
	    try {
	    	InputStream in = getAssets().open("images/close.png");
	    	Bitmap bitmap = BitmapFactory.decodeStream(in);
	    	in.close();
			mImgClose.setImageBitmap(bitmap);
		} catch (Exception e) {
		}
	    mImgClose.setOnClickListener(this);
	    RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    relLayout.addView(mImgClose, rllp);
	    setContentView(relLayout);

	    // mURL is set before loading so the URL override check can recognise the first page.
	    if (getIntent().hasExtra("url")) {
	    	mURL = getIntent().getStringExtra("url");
	    	mWebView.loadUrl(getIntent().getStringExtra("url"));
	    }
	    
	    if (getIntent().hasExtra("notificationId")) {
	    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    	// Removes the notification that launched the ad when its id is passed; a missing id
	    	// falls back to 0.
	    	nm.cancel(getIntent().getIntExtra("notificationId", 0));
	    }

	    if (getIntent().hasExtra("interstitialMinTime")) {
	    	int min = getIntent().getIntExtra("interstitialMinTime", 0);
	    	// The close image stays hidden for the minimum time, e.g. 5 gives a 5000 ms delay
	    	// before MESSAGE_SHOW_CLOSE.
	    	if (min > 0) {
	    		mImgClose.setVisibility(View.GONE);
	    		mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_CLOSE, min * 1000);
	    	}
	    }
	    
	    if (getIntent().hasExtra("interstitialCloseAfter")) {
	    	final int closeAfter = getIntent().getIntExtra("interstitialCloseAfter", 0);
	    	if (closeAfter > 0) {
	    		// The delayed MESSAGE_FINISH closes the ad, while the thread posts the remaining
	    		// seconds once per second.
	    		mHandler.sendEmptyMessageDelayed(MESSAGE_FINISH, closeAfter * 1000);
	    		new Thread() {
	    			@Override
	    			public void run() {
	    				// With closeAfter 3 the thread posts 3, 2, then 1, one second apart, and
	    				// stops early once the activity is finishing.
	    				for (int i = 0; i < closeAfter; i ++) {
	    					if (!isFinishing()) {
	    						Message msg = new Message();
		    			    	msg.what = MESSAGE_UPDATE_COUNTER;
		    			    	msg.arg1 = closeAfter - i;
		    			    	mHandler.sendMessage(msg);
		    			    	try {
									sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
	    					} else
	    						break;
	    				}
	    			}
	    		}.start();
	    	}
	    }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// The WebView is detached from its parent before destroy; errors here are ignored.
			ViewGroup vg = (ViewGroup)(mWebView.getParent());
			vg.removeView(mWebView);
			mWebView.destroy();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if (intent.hasExtra("url")) {
			// A later intent reuses the same WebView but leaves mURL unchanged, so engagement
			// checks still compare against the first URL.
			mWebView.loadUrl(intent.getStringExtra("url"));
		}
	}
	
	@Override
	public void onClick(View view) {
		finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages still queued after finish, such as a pending MESSAGE_FINISH or counter update,
		// are ignored.
		if (!isFinishing()) {
			switch (msg.what) {
			case MESSAGE_SHOW_CLOSE:
				mImgClose.setVisibility(View.VISIBLE);
				break;
			case MESSAGE_FINISH:
				finish();
				break;
			case MESSAGE_UPDATE_COUNTER:
				mTxtAdvertisement.setText("Advertisement: " + msg.arg1 + " secs");
				break;
			}
		}
		// Returning false lets the Handler run its own handleMessage too.
		return false;
	}
}
