/*
 * Portrait, full-screen screen that shows a square ViewPager of place pages sized from the
 * display, an inline editor for text tapped on those pages, and a popup list of nearby venues.
 * onCreate builds the layout and, when a network is connected, logs the last known coarse location
 * and opens the venue popup. popVenues sends code 35, which starts a 60-second timeout, and then
 * asks VenueManager for venues. The callback replaces the shared static venueList and sends code
 * 36 or 37. Every code passes through messageHandler to update, which dismisses the progress
 * dialog, cancels the timeout and either redraws the list or reports the outcome. Choosing a venue
 * or editing text saves the value to preferences and refreshes the pager adapter.
 */
package com.lanlano.picstory.module.place;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class PlaceActivity extends FragmentActivity implements LocationListener {
	/**
	 * Refreshed through notifyDataSetChanged after each saved edit or venue choice, and when the
	 * bottom bar is tapped.
	 */
	private ViewPagerAdapter mAdapter;
	/**
	 * Side length in pixels of the square pager area, set in onCreate from the display size.
	 */
	private int screenWidth;
	private final String	className	= "[PlaceLayout] " + PlaceActivity.class.getName();
	/**
	 * Display size normalised to portrait, so x is never larger than y.
	 */
	private Point		 	pnt 		= new Point();
	protected Handler		taskHandler	= new Handler();
	/**
	 * Posted by waitTimer; cancelled through taskHandler when a result arrives first.
	 */
	protected Runnable		timeoutTask;
	/**
	 * Guards the timeout so a run that still happens after a result was handled does nothing.
	 */
	private boolean			isTimerOn	= false;
	private RelativeLayout	container;
	private static String editKey;
	/**
	 * editKey and etEdit are static so the static modify method can reach the editor and key of
	 * the current activity.
	 */
	private static EditText etEdit;
	private ProgressDialog pd;
	/**
	 * Static, so it is shared across activity instances; it is replaced and bound only while
	 * synchronized on itself.
	 */
	private static List<VenueGroup> venueList = new ArrayList<VenueGroup>();
	private PopupWindow pw;
	private ListView lv;
	private ProgressBar pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.place_screen);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		pnt = getDisplaySize(display);
		screenWidth = pnt.x;
		
		// Taller screens get a larger share of the width: 480x800 gives 480/1.2 = 400 px, while
		// 320x480 gives 320/1.3 = 246 px after int truncation.
		if(pnt.y > 481){
			screenWidth =(int) (pnt.x/1.2);
		}
		else{
			screenWidth =(int) (pnt.x/1.3);
		}
		
		 LinearLayout ll = (LinearLayout)findViewById(R.id.rootlayout);
		 // An empty listener makes the root clickable, so taps that miss its children are consumed
		 // here.
		 ll.setOnClickListener(new View.OnClickListener()
		   {
		     public void onClick(View v) {}
		   });
		 
		 FrameLayout fl = new FrameLayout(this); //Main container

		 // The frame is 10 px larger in each dimension than the square container it holds.
		 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth + 10, screenWidth + 10);
		  params.gravity = Gravity.CENTER;
		  fl.setLayoutParams(params);
		  ll.addView(fl);
		  
		 container = new RelativeLayout(this); //container for ViewPAgger
		  
		  ViewGroup.LayoutParams wrap = new ViewGroup.LayoutParams(screenWidth, screenWidth);
		  container.setLayoutParams(wrap);
		  container.setBackgroundColor(Color.parseColor("#949190"));
		  
		  fl.addView(container);
		  
		  ViewPager pager=new ViewPager(this);
		  // A ViewPager created in code needs a view id to host fragments from the support
		  // FragmentManager.
		  pager.setId(R.id.pager);
		  
		  wrap = new ViewGroup.LayoutParams(screenWidth, screenWidth);
		  
		  pager.setLayoutParams(wrap);
		  container.addView(pager);
		  // The 13 place-stamp pages
		  mAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
		  pager.setAdapter(mAdapter);

		LinearLayout llBottom = (LinearLayout) findViewById(R.id.llbottom);
		
		ViewGroup.LayoutParams lp = llBottom.getLayoutParams();
	    // The bottom bar is one ninth of the screen height, e.g. 800/9 = 88 px.
	    lp.height = pnt.y/9;
	    llBottom.setLayoutParams(lp);
		
		llBottom.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mAdapter.notifyDataSetChanged();
			}
		});
		
		etEdit = (EditText) findViewById(R.id.etEdit);
		
		etEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Every keystroke saves the trimmed text under the current editKey and refreshes
				// the pages at once, with no wait for Done.
				Tools.SavePreferences(getApplicationContext(), editKey, s.toString().trim());

				mAdapter.notifyDataSetChanged();
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			
			public void afterTextChanged(Editable s) {
			
			}
			});
		
		etEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done only hides the editor; returning false lets the TextView's default Done
				// handling still run.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					Log.d(className,  "keypress done");
					etEdit.setVisibility(View.GONE);
				
				}
				return false;
			}
		});
		
		   // Location lookup and the venue popup need a connection; otherwise only an info dialog
		   // appears.
		   if (checkInternetConnection(getApplicationContext())) {
			   
			   getGPSPosition();
			   popVenues();
			   
		    } else 
		    	setDialogInfo(this, "Info", "No Internet Connection");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
	
		finish();
	}
	
	// To detect Display, size can be handled by Api 13 onward
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private Point getDisplaySize(Display display) {
		Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		// Although this code doesn't depend on the correct orientation of the screen, some features require this information.
		if (point.x > point.y) // increasing size with "y" (let's say, because portrait mode all use x as width)
		{
			int x = point.y;
			point.y = point.x;
			point.x = x;
		}
		
		return point;
	}
	
	/*----------------------------- implement listener to obtain gps info -------------------------------*/

	@Override
	public void onLocationChanged(android.location.Location location) {
		// Only logs; getGPSPosition calls it directly with the last known location.
		Log.d(className, "onLocationChanged");
		Log.d(className, "lat=" + location.getLatitude() + " long=" + location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(className, "provider " + provider + " disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(className, "provider " + provider + " enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		String s = "";
		// An unrecognised status leaves s empty in the log line.
		switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				s = "OUT_OF_SERVICE";
				break;

			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				s = "TEMPORARILY_UNAVAILABLE";
				break;

			case LocationProvider.AVAILABLE:
				s = "AVAILABLE";
				break;
		}
		Log.d(className, "onStatusChanged provider=" + provider + " status=" + s);
	}

	/*-------------------------------- check internet connection -----------------------------------*/
	
	private boolean checkInternetConnection(Context ctx) {
		boolean result;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// test for connection
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			Log.d(className, "Internet Connection : " + cm.getActiveNetworkInfo());
			result = true;
		} else {
			Log.d(className, "Internet Connection Not Present");
			result = false;
		}
		return result;
	}
	
	/*------------------------------------- timer to cancel query -----------------------------------*/

	protected void waitTimer(long dly) {
		// After dly ms the runnable sends code 100, but only if no result has cleared isTimerOn in
		// the meantime.
		isTimerOn = true;
		timeoutTask = new Runnable() {
			public void run() {
				if (isTimerOn) {
					isTimerOn = false;
					Log.d(className, "time out");
					updateHandler(100);
				}
			}
		};
		
		taskHandler.postDelayed(timeoutTask, dly);
	}
/*------------------------------ common dialog for info -------------------------------------------*/	
	public static void setDialogInfo(Context context, String title, String message) {
		// context must be an Activity because of the casts; nothing is shown when that activity is
		// finishing.
		if (!((Activity) context).isFinishing()){
			final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIcon(R.mipmap.ic_launcher);
			dialog.setPositiveButton("Ok", null);
			((Activity) context).getWindow().getDecorView().findViewById(R.id.root).post(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		}
	}
/*------------------------------------ handle update query -------------------------------------*/

	/* Update Handler */
	private void updateHandler(int flag) {
		// messageHandler is bound to the main thread because it is created during construction.
		// update() therefore already runs there.
		Message message = messageHandler.obtainMessage(flag);
		Log.d(className, "sending message=" + message);
		// Background callbacks such as the venue callback reach update on the main thread through
		// this handler.
		messageHandler.sendMessage(message);
	}

	private final Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			Log.d(className, "retrieve message=" + message);
			update(message.what);
		}
	};

	private void update(final int code) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Any progress dialog is dismissed first, whatever the code; a failing dismiss is
				// ignored.
				if ((pd != null) && (pd.isShowing())) {
					try {
						pd.dismiss();
					} catch (Exception e) {}
				}
		
				switch (code) {
				case 35: // venue query started
					if (checkInternetConnection(PlaceActivity.this)) {
						// start count down timer
						waitTimer(60000);
					} else
						setDialogInfo(PlaceActivity.this, "Info", "No Internet Connection");
					break;
				case 36: // draw venues
					// Cancelling the pending timeout and clearing the flag together keeps a late
					// timeout from reporting after the venues are drawn.
					taskHandler.removeCallbacks(timeoutTask);
					isTimerOn = false;

					drawVenue();
					break;
				case 37: // loading venues failed
					taskHandler.removeCallbacks(timeoutTask);
					isTimerOn = false;
					Toast.makeText(PlaceActivity.this, "Load places unsuccessful", Toast.LENGTH_SHORT).show();
					break;
				case 38: // venues did not change
					taskHandler.removeCallbacks(timeoutTask);
					isTimerOn = false;
					Log.d(className, "venue no update");
					break;
				// A timeout hides the progress bar but leaves the popup open, so a later result
				// can still be drawn.
				case 100: // timeout
					taskHandler.removeCallbacks(timeoutTask);
					if (pBar != null)
						pBar.setVisibility(View.GONE);
					showToast(PlaceActivity.this, "Time out");
					break;
				}
			}
		});
	}

	public static void showToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}
/*------------------------------------- draw venues -------------------------------------------*/	

	private void drawVenue() {
	// Runs only while the popup exists; onDismiss sets pw to null, so a result that arrives after
	// the popup closes is dropped.
	if (pw != null) {
		Log.d(className, "drawVenue");
		pBar.setVisibility(View.GONE);

		synchronized (venueList)
		{
			VenueAdapter adapter = new VenueAdapter(this, venueList);
			lv.setAdapter(adapter);
		}
		// click listener
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				Log.d(className, "venue position = " + pos);
				// Saves the chosen venue and closes the popup; onDismiss then clears pw.
				setVenue(3, venueList.get(pos).getName(), venueList.get(pos).getLocation().getAddress());
				pw.dismiss();
			}
		});
	}
	}

/*------------------------------------- venues popup windows -------------------------------------------*/	

	private void popVenues() {
		// Skipped while finishing; any open popup is closed before a new one is built, and the
		// list is first bound to whatever venueList already holds, possibly from an earlier
		// instance.
		if (!isFinishing()) {
			if ((pw != null) && (pw.isShowing())) {
				try {
					pw.dismiss();
				} catch (Exception e) {}
			}
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View pview = inflater.inflate(R.layout.popvenuelist, null);
			lv = (ListView) pview.findViewById(R.id.listview);
			pBar = (ProgressBar) pview.findViewById(R.id.pbar);

			synchronized (venueList) {
				VenueAdapter adapter = new VenueAdapter(this, venueList);
				lv.setAdapter(adapter);
			}
			
			// click listener
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					Log.d(className, "venue position = " + pos);
					setVenue(3, venueList.get(pos).getName(), venueList.get(pos).getLocation().getAddress());
					pw.dismiss();
				}
			});
			
			// The popup is 20 px narrower and shorter than the display and focusable, so it takes
			// key and touch input.
			pw = new PopupWindow(pview, pnt.x - 20, pnt.y - 20, true);
			
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
				pw.setBackgroundDrawable(new BitmapDrawable());
			} else {
				pw.setBackgroundDrawable(new BitmapDrawable());
			}

			pw.setOutsideTouchable(false);

			pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					Log.d(className, "popVenues popupwindow onDismiss");
					// Clearing pw makes drawVenue ignore results that arrive after the popup
					// closed.
					pw = null;
				}
			});
			
			// Shown through a post on the root so the window can be attached first; calling it
			// directly inside onCreate could fail.
			findViewById(R.id.root).post(new Runnable() {
				public void run() {
					pw.showAtLocation((View) findViewById(R.id.root), Gravity.CENTER, 0, 0);
				}
			});
	// Code 35 is sent before the request so the 60-second timeout is running while it is in
	// flight.
	updateHandler(35);
	// Nearby venues for the device location: 36 draws them, 37 reports the failure.
	VenueManager.getInstance(this).getCategories(new ListCallback() {
		@SuppressWarnings("unchecked")
		public void onComplete(List<?> data) {
			// The replacement uses the same lock as the adapter binding, so a list is never bound
			// halfway through being refilled.
			synchronized (venueList) {
				venueList.clear();
				venueList.addAll((List<VenueGroup>) data);
			}
			updateHandler(36);
		}

		public void onError(String message) {
			updateHandler(37);
		}
	});
	
	}
}

	/**
	 * Stores the venue under fixed preference keys and refreshes the pages.
	 */
	private void setVenue(int idx, String name, String address) {
		Tools.SavePreferences(getApplicationContext(), "locationName", name);
		Tools.SavePreferences(getApplicationContext(), "locationAddress", address);
	mAdapter.notifyDataSetChanged();
	}
	
	// shows the editor for the tapped text, whose changes are saved under the given key
	public static void modify( View v, String key)
	{
		// editKey must be set before setText: setText fires onTextChanged, which at once saves the
		// current text under editKey. It needs onCreate to have set etEdit.
		editKey = key;
		TextView tv = (TextView)v;
		etEdit.setText(tv.getText());
		etEdit.setVisibility(View.VISIBLE);
		
		 // to give a scroll touch and focus touch
	    new Handler().postDelayed(new Runnable(){
	     public void run(){
	    	 
	     	/// Simulate a press on the screen	           	   

	      	    etEdit.dispatchTouchEvent(MotionEvent.obtain(
	      	        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	      	        MotionEvent.ACTION_DOWN, 0, 0, 0));
	      	    etEdit.dispatchTouchEvent(MotionEvent.obtain(
	      	        SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	      	        MotionEvent.ACTION_UP, 0, 0, 0));

	     }

	    }, 5);
	    
	}
	
	/**
	 * Uses only the last known fix from the best enabled provider with coarse accuracy; no
	 * location updates are requested.
	 */
	private void getGPSPosition() {
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
	       criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	       String provider = locationManager.getBestProvider(criteria, true);
	       // no provider is enabled when location services are off
	       android.location.Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
	       if (location != null) {
	    	   Log.d(className, "Provider " + provider + " has been selected.");
	    	   onLocationChanged(location);
	       }
	       else
	    	   Log.d(className, "location not available");
			
	}
}
