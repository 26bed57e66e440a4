/*
 * Square overlay, one screen width on each side, that holds the draggable text controls over the
 * picture and renders them into the output image. It listens on the Otto bus: a TextAddedEvent
 * adds a control, a TabSelectedEvent switches text mode on or off, and selecting a control posts a
 * TextSelectedEvent. Touch handling runs only in text mode and acts on the single selected
 * control, either rotating and resizing it around its centre or dragging it, depending on that
 * control's mode. Saved Text configs are restored by scaling their coordinates from the target
 * dimension to the display width.
 */
package com.lanlano.picstory.module.text;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.module.edit.EditTab;
import com.lanlano.picstory.module.edit.TabSelectedEvent;
import com.squareup.otto.Subscribe;

import java.io.File;

import ly.count.android.api.Countly;

public class TextCanvasManager extends FrameLayout implements TextControl.TextEventListener {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Set by tab events. While it is false, touches are ignored and selection callbacks change
	 * nothing.
	 */
	public boolean mInTextMode = false;	
	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 3.0f;
	/**
	 * At most one control is selected, and showHideControls keeps only that one in focus mode.
	 */
	private TextControl mSelectedText;
	/**
	 * Last touch point. It is set on ACTION_DOWN and moved forward on each drag step.
	 */
	float mStartX, mStartY;
	
	public TextCanvasManager(Context context) {
		super(context);
		
		// Register to otto event bus
        BusProvider.getInstance().register(this);
		
		// The width is used for both sides, making the canvas square; this is why restored y
		// values are scaled by the display width too.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		MLog.i(TAG, "text canvas width = " + screenWidth);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenWidth);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		setLayoutParams(params);
	}
	
	/**
	 * Adds a user-typed text at a fixed starting offset, makes it the only focused and selected
	 * control, and announces the selection on the bus.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addText(String str) {	
		// Create a new text
		TextControl text = new TextControl(this.getContext(), str, this);	
		text.setId(ViewUtil.generateViewId());		
		text.addTextEventListener(this);
		
		text.setOnFocus(true);		// put to focus mode
		text.setTextTag();
		mSelectedText = text;
		
		// Runs before addView, so the new control is not yet a child and only the existing
		// controls lose focus.
		showHideControls();
										
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
										
		addView(text, params);
		text.setPosition(100.0f, 50.0f);
		text.setInitLayoutParams();
		
		BusProvider.getInstance().post(new TextSelectedEvent(mSelectedText));
	}
	
	/**
	 * Restores a saved text unfocused. If the font file exists locally it is applied now;
	 * otherwise it is fetched in the background and applied later. Errors while loading the font
	 * are swallowed, so restoration continues with the default font.
	 */
	@SuppressLint("NewApi")
	// restoration of a text from its config
	public TextControl addText(Text text) {
		TextControl tc = new TextControl(this.getContext(), text.getText(), this);
		try {
			if (text.font != null && text.font.length() > 0) {
				// check if font file exists
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {                
			        File file = new File(Environment.getExternalStorageDirectory(), "PicStory/fonts/" + text.font);
			        MLog.i(TAG, "file " + file.toString() + " exist = " + file.exists());
			        	
			        if (file.exists()) {			            
			            Typeface face = Typeface.createFromFile(file);
						tc.mTextView.setTypeface(face, Typeface.NORMAL);
			        } else {
			        	// fetch the font file in the background
			        	FontTask ft = new FontTask();
			        	ft.tv = tc.mTextView;
			        	ft.execute(text.font);
			        }
			    }
			}
		} catch (Exception e) {
			
		}
												
		tc.setId(ViewUtil.generateViewId());
		tc.addTextEventListener(this);
		tc.mIsFixed = text.fixed;
		
		tc.setOnFocus(false);
		
		tc.setTextTag();
		mSelectedText = tc;
				
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
				
		// scale and reposition based on display width
		int width = text.width * Tools.getDisplay().widthPixels / Const.TARGET_DIMENSION;
		// Fits the text into the scaled width and the display height, and the returned size
		// becomes the layout size. For example, with display width W and target dimension T, a
		// saved width of T/2 asks for W/2 pixels.
		Point size = tc.mTextView.cekSize(width, Tools.getDisplay().heightPixels);
		
		params.width = size.x;
    	params.height = size.y;		
												
		addView(tc, params);
		
		// Saved x and y mark the centre in target-dimension units, so half the measured size is
		// subtracted to get the top-left corner. A saved x of T/2 with measured width w lands at
		// W/2 - w/2.
		int x = text.x * Tools.getDisplay().widthPixels / Const.TARGET_DIMENSION - size.x / 2;
		int y = text.y * Tools.getDisplay().widthPixels / Const.TARGET_DIMENSION - size.y / 2;
		tc.setPosition(x, y);			
						
		tc.setInitLayoutParams();

	    tc.setRotation(text.rotation);
	    
	    return tc;
	}
	
	  /**
     * Determine the distance moved since the last touch point
     */
    private PointF computeSpacing(float x, float y, TextControl sticker) {
    	// Returns the movement since the previous call and moves the reference point forward, so
    	// each ACTION_MOVE yields only the step since the last event.
    	PointF space = new PointF();    	   	
    	space.x = x - mStartX;
        space.y = y - mStartY;
        mStartX = x;
        mStartY = y;
        return space;
    }
    
	/**
	 * Watches touches in text mode to drive the selected control. It always returns false, so the
	 * events still reach the children.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		if (mInTextMode) {			
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
					// 1 pointer down
					mStartX = ev.getX();
					mStartY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				// mode 1: rotate and resize, mode 2: move
				if (mSelectedText != null && mSelectedText.getMode() == TextControl.MODE_RESIZE) {
						float x = ev.getX();
						float y = ev.getY();					
						
				        // Both the angle and the distance are measured from the selected control's
				        // centre to the finger.
				        PointF point = mSelectedText.getCenterPoint();
				        
				        double px = point.x;
				        double py = point.y;
				        
				        double dx = x - point.x;
				        double dy = y - point.y;
				        double d = Math.sqrt(dx*dx + dy*dy);
				        				        
				        // Rotation is applied only when no animator proxy is needed; otherwise the
				        // gesture only resizes.
				        if (!AnimatorProxy.NEEDS_PROXY) {
				        	// acos gives 0 to 180 degrees, and a negative dy (finger above the
				        	// centre, since screen y grows downward) maps this to 180 to 360. For
				        	// example, dx=10, dy=0 gives 0; dx=0, dy=10 gives 90; dx=0, dy=-10
				        	// gives 270.
				        	double rx = dx/d;
					        double angle = (Math.acos(rx) * 180) / Math.PI;
					        if (dy < 0) angle = 360 - angle;
					        
					        mSelectedText.setRotation((float) angle);
				        }              
				                
					    // The distance from the centre to the finger, divided by mPreviousScale,
					    // is the scale passed to resize.
					    double r = Math.sqrt(Math.pow(x - px, 2) + Math.pow(y - py, 2));						    	
						float scale = (float) (r/mSelectedText.mPreviousScale);
						mSelectedText.resize(scale);
					
				} else if (mSelectedText != null && mSelectedText.getMode() == TextControl.MODE_MOVE) {
					// Drag: the offset since the last event, which on the first move is measured
					// from the ACTION_DOWN point.
					PointF space = computeSpacing(ev.getX(), ev.getY(), mSelectedText);											   
					mSelectedText.move(space.x, space.y);	
				}				
			}
			break;
			}
		}
			
		return false;
	}
		
	/**
	 * Puts the selected control in focus mode and every other child control out of it. With no
	 * selection, all controls lose focus.
	 */
	private void showHideControls() {
		int totalChild = getChildCount();
		for (int i = 0; i < totalChild; i++) {
			ViewGroup vg = (ViewGroup) getChildAt(i);	        
			if (vg instanceof TextControl) {
				TextControl text = (TextControl) vg;

				if (mSelectedText != text) {
					text.setOnFocus(false);
				} else {										
					text.setOnFocus(true);
				}
			}			
		}	
	}
		
	/**
	 * Clears the selection, so every control leaves focus mode.
	 */
	public void hideControls() {			
		mSelectedText = null;
		
		showHideControls();
	}
	
	/**
	 * Outside text mode, a tap on a control changes neither the selection nor focus.
	 */
	@Override
	public void onSelected(int textId) {
		if (mInTextMode) {
			mSelectedText = (TextControl) findViewById(textId);
			MLog.i(TAG, "a text is selected:" + textId);
			showHideControls();
			
			BusProvider.getInstance().post(new TextSelectedEvent(mSelectedText));
		}
	}

	/**
	 * Only clears the reference; the focus state of the controls is left as it is.
	 */
	@Override
	public void onDeselected(int textId) {
		mSelectedText = null;
	}
	
	 /**
	  * Looks up the control by id and removes it if found; either way, nothing is selected
	  * afterwards.
	  */
	 @Override
     public void onDeleted(int textId) {
         mSelectedText = (TextControl) findViewById(textId);
         if (mSelectedText != null) {
             removeView(mSelectedText);
         }
         mSelectedText = null;
	 }
	 
	 /**
	  * Handles text typed elsewhere: it adds the text and records an Add Text analytics event with
	  * a count of 1.
	  */
	 @Subscribe
	 public void onTextAddedEvent(TextAddedEvent event) {
		 // 1. add this text to canvas
		 addText(event.getText());
		 
		 // 2. record this event to Countly
		 Countly.sharedInstance().recordEvent("Add Text", 1);
	 }
	 
	 /**
	  * Share events are ignored. Entering the text tab turns text mode on. Leaving the text tab
	  * clears the selection and unfocuses all controls. Switching between other tabs changes
	  * nothing.
	  */
	 @Subscribe
	 public void onTabSelected(TabSelectedEvent event) {
		 if (!event.isShare()) {
			 EditTab.Tab lastTab = event.getLastTab();
			 
			 if (event.getTab() == EditTab.Tab.Text) mInTextMode = true;
			 else {
				 if (lastTab == EditTab.Tab.Text) {
					 mInTextMode = false;
					 
					 mSelectedText = null;
					 
					 // hide modification control
					 showHideControls();					 
				 }
			 }
		 }		 		 
	 }
	 
	 /**
	  * Renders the canvas at its layout size, scales the result to a TARGET_DIMENSION square and
	  * draws it onto bmp at the origin. bmp must be mutable to be wrapped in a Canvas. Both
	  * intermediate bitmaps are recycled here.
	  */
	 public void createBitmap(Bitmap bmp) {
			Bitmap b = Bitmap.createBitmap(getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888);
	        
	        Canvas c = new Canvas(b);
	        // Lays the view out at its layout-param size so that draw uses those bounds for the
	        // whole square.
	        layout(0, 0, getLayoutParams().width, getLayoutParams().height);
	        draw(c);
	        
	        MLog.i(TAG, "sticker canvas bitmap width = " + b.getWidth() + " height = " + b.getHeight());
	        Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, Const.TARGET_DIMENSION, Const.TARGET_DIMENSION, false);
	        b.recycle();
			
	        Canvas canvas = new Canvas(bmp);
	        canvas.drawBitmap(scaledBitmap, 0, 0, null);
	        scaledBitmap.recycle();
	 }
	 
	 /**
	  * Fetches a missing font file off the UI thread and applies it to one text view. It shows no
	  * progress bar, and a null result leaves the current font in place.
	  */
	 private class FontTask extends AsyncTask<String, Void, File>  {
					
			public TextView tv;
					
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected File doInBackground(String... params) {
									
				return Tools.getFont(params[0]);
				
			}
			
			@Override
			protected void onPostExecute(File file) {		
				MLog.i(TAG, "onPostExecute");
				if (file != null) {						
						MLog.i(TAG, "file=" + file.toString());
												
						if (tv != null) {
				            Typeface face = Typeface.createFromFile(file);					
							tv.setTypeface(face, Typeface.NORMAL);							
						}											
				}						
			}	
		}
}
