/*
 * A square FrameLayout overlay, as wide as the screen, that holds StickerControl views for either
 * stickers or shapes, depending on the constructor flag. It listens on the event bus. Tab events
 * switch sticker mode on or off, and added-bitmap events create new stickers while that mode is
 * on. In sticker mode it watches touches and drives the selected control's resize, rotation or
 * move, without consuming the events. Saved Sticker or Shape data is downloaded, scaled from
 * TARGET_DIMENSION units to screen pixels and placed by its centre. createBitmap renders the
 * overlay into a bitmap that the caller supplies.
 */
package com.lanlano.picstory.module.sticker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.internal.nineoldandroids.view.animation.AnimatorProxy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.ViewUtil;
import com.lanlano.picstory.module.edit.EditTab;
import com.lanlano.picstory.module.edit.TabSelectedEvent;
import com.lanlano.picstory.module.shape.Shape;
import com.squareup.otto.Subscribe;

import ly.count.android.api.Countly;

public class StickerCanvasManager extends FrameLayout implements StickerControl.StickerEventListener{

	private final String TAG = this.getClass().getSimpleName();
		
	public static final float MAX_SCALE = 2.5f;
	public static final float MIN_SCALE = 0.6f;
	
	/**
	 * True only while this manager's tab is selected; it gates touch handling, selection and
	 * adding bitmaps from events.
	 */
	public boolean mInStickerMode = false;
	/**
	 * Decides whether the Sticker tab or the Shape tab turns sticker mode on for this instance.
	 */
	public boolean mIsStickerManager = true;
	
	/**
	 * The control that receives gestures; null when none is selected.
	 */
	private StickerControl selectedSticker;
	
	public StickerCanvasManager(Context context, boolean isStickerManager){
		super(context);
		mIsStickerManager = isStickerManager;
		// Bus registration lets onStickerAddedEvent and onTabSelected receive events.
		BusProvider.getInstance().register(this);

        // make sure stick canvas is a square
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int scWidth = displaymetrics.widthPixels;
        MLog.i(TAG, "sticker canvas width = " + scWidth);

        // Both dimensions use the screen width, which keeps the canvas square.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scWidth, scWidth);

        setLayoutParams(params);

	}
	
	/**
	 * Adds a newly chosen bitmap as a focused, movable sticker at offset (100, 50) and scale 1,
	 * and removes focus from the other controls.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addSticker(Bitmap bmpSticker) {
		StickerControl sticker = new StickerControl(getContext(), bmpSticker, this);
		
		sticker.setId(ViewUtil.generateViewId());
		sticker.addStickerEventListener(this);
		sticker.mIsFixed = false;
		
		sticker.setOnFocus(true);
		sticker.setStickerTag();

		selectedSticker = sticker;
		// This runs before addView, so the new control is not a child yet and keeps the focus it
		// was given directly above.
		showHideControls();
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		addView(sticker, params);
		sticker.setPosition(100, 50);
		sticker.resize(1);
		sticker.setInitLayoutParams();
	}
	
	/**
	 * Rebuilds a saved sticker. It downloads the image, then in the callback creates an unfocused,
	 * movable control sized and placed from the stored values.
	 */
	@SuppressLint("NewApi")
	public void addSticker(final Sticker s) {
		StickerManager.getInstance().downloadSticker(s.getStickerImageUrl(), new Response.Listener<Bitmap>(){

			@Override
			public void onResponse(Bitmap bmpSticker) {
				try{
				StickerControl sticker = new StickerControl(getContext(), bmpSticker, StickerCanvasManager.this);
				
				sticker.setId(ViewUtil.generateViewId());
				sticker.addStickerEventListener(StickerCanvasManager.this);
				sticker.mIsFixed = false;
				
				sticker.setOnFocus(false);
				sticker.setStickerTag();

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;

				// Stored width is in TARGET_DIMENSION units and is scaled by the screen width: on
				// a screen twice TARGET_DIMENSION wide, width 100 becomes 200. Height keeps the
				// bitmap's aspect ratio, so a 400x200 bitmap with w 200 gives h 100.
				int w = s.width * Tools.getDisplay().widthPixels / Const.TARGET_DIMENSION;
				int h = bmpSticker.getHeight() * w / bmpSticker.getWidth();

				params.width = w;
				params.height = h;
				
				addView(sticker, params);

				// Stored x and y mark the centre, so half the size is subtracted to get the
				// top-left corner; at 1:1 scale, a centre of 300 with w 200 gives x 200.
				int x = (s.x*Tools.getDisplay().widthPixels/Const.TARGET_DIMENSION) - w/2;
				int y = (s.y*Tools.getDisplay().widthPixels/Const.TARGET_DIMENSION) - h/2;
				sticker.setPosition(x, y);
				sticker.setInitLayoutParams();
				
				// The scale passed in is placed width over bitmap width, for example 200/400 =
				// 0.5.
				sticker.resize((float)w/(float)bmpSticker.getWidth());

				sticker.setRotation(s.rotation);
				} catch(Exception e){
					
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
	
	/**
	 * Places a shape the same way as addSticker(Sticker), but recolours the bitmap first and keeps
	 * the shape's fixed flag.
	 */
	@SuppressLint("NewApi")
	public void addShape(final Shape s) {
		StickerManager.getInstance().downloadSticker(s.getImageUrl(), new Response.Listener<Bitmap>(){

			@Override
			public void onResponse(Bitmap bmpSticker) {
				try{
					// If parsing or recolouring throws, the bitmap is still placed with its
					// original colours.
					try{
						// Starts as opaque black; "red" becomes opaque red, and any other string
						// is parsed as a decimal integer and ORed into the RGB bits under full
						// alpha.
						int color = 0xFF000000;
						if(s.color.equalsIgnoreCase("red")) {
							color = 0xFFFF0000;
						} else{
							color |= Integer.parseInt(s.color);
						}
						
						JniBitmapHolder.changeColor(bmpSticker, color);
					} catch(Throwable t) {
						t.printStackTrace();
					}
					StickerControl sticker = new StickerControl(getContext(), bmpSticker, StickerCanvasManager.this);
					
					sticker.setId(ViewUtil.generateViewId());
					sticker.addStickerEventListener(StickerCanvasManager.this);
					sticker.mIsFixed = s.fixed;
					
					sticker.setOnFocus(false);
					sticker.setStickerTag();

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.TOP | Gravity.LEFT;
	
					int w = s.width * Tools.getDisplay().widthPixels / Const.TARGET_DIMENSION;
					int h = bmpSticker.getHeight() * w / bmpSticker.getWidth();
	
					params.width = w;
					params.height = h;
					
					addView(sticker, params);
	
					int x = (s.x*Tools.getDisplay().widthPixels/Const.TARGET_DIMENSION) - w/2;
					int y = (s.y*Tools.getDisplay().widthPixels/Const.TARGET_DIMENSION) - h/2;
					sticker.setPosition(x, y);
					sticker.setInitLayoutParams();
					
					sticker.resize((float)w/(float)bmpSticker.getWidth());
	
					sticker.setRotation(s.rotation);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
			}
		});
	}

	/**
	 * Last touch point, updated by computeSpacing so each move applies only the change since the
	 * previous event.
	 */
	float mStartX;
	float mStartY;

	/**
	 * Returns the offset from the stored point to (x, y), then stores (x, y) as the new start.
	 */
	private PointF computeSpacing(float x, float y, StickerControl stickerControl) {
		float difX = x - mStartX;
		float difY = y - mStartY;

		PointF diff = new PointF(difX, difY);

		mStartX = x;
		mStartY = y;

		return diff;
	}

	/**
	 * Returns false on every path, so the child controls still get each event; this method only
	 * follows the gesture to update the selected control.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(!mInStickerMode) {
			return false;
		}

		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Seeds the move offset so the first ACTION_MOVE is measured from the touch-down
                // point.
                mStartX = event.getX();
                mStartY = event.getY();

            break;
            case (MotionEvent.ACTION_MOVE):
				// mode 1: rotate and resize around the center
				if (selectedSticker != null
				&& selectedSticker.getMode() == StickerControl.MODE_RESIZE){

					final float x = event.getX();
					final float y = event.getY();

					// The finger's distance from the sticker centre sets the scale, and its angle
					// around the centre sets the rotation.
					PointF center = selectedSticker.getCenterPoint();
					double dx1 = x - center.x;
					double dy1 = y - center.y;
					double dis1 = Math.sqrt(dx1 * dx1 + dy1 * dy1);

					// rotate only where views support rotation natively
					if (!AnimatorProxy.NEEDS_PROXY) {
						// acos yields 0 to 180 degrees; when the finger is above the centre (dy1 <
						// 0) the angle is mirrored into 180 to 360, so dx1 = 0 and dy1 = -50 give
						// 90 and then 270.
						double angle = Math.acos(dx1 / dis1) * (180 / Math.PI);
						if (dy1 < 0) {
							angle = 360 - angle;
						}
						selectedSticker.setRotation((float) angle);
					}
					// Distance divided by mPreviousScale: a distance of 150 with mPreviousScale
					// 100 gives 1.5.
					float scale = (float) (dis1 / selectedSticker.mPreviousScale);

					selectedSticker.resize(scale);
				// mode 2: move
				} else if (selectedSticker != null && selectedSticker.getMode() == StickerControl.MODE_MOVE) {
					PointF diff = computeSpacing(event.getX(), event.getY(), selectedSticker);
					selectedSticker.move(diff.x, diff.y);
				}

            break;
        }

		return false;
	}
	
	/**
	 * Focuses the selected control and unfocuses every other one; when selectedSticker is null,
	 * all controls lose focus.
	 */
	private void showHideControls() {
		int total = getChildCount();
		ViewGroup view;
		for(int i=0; i<total; i++) {
			view = (ViewGroup) getChildAt(i);
			if(view instanceof StickerControl){
				StickerControl aSticker = (StickerControl) view;
				if(selectedSticker != aSticker) {
					aSticker.setOnFocus(false);	
				} else{
					aSticker.setOnFocus(true);
				}
			}
		}
	}
	
	public void hideControls() {
		selectedSticker = null;
		showHideControls();
	}
	
	@Override
	public void onSelected(int id) {
		// Outside sticker mode, selections are ignored, so controls can't be activated from
		// another tab.
		if(mInStickerMode){
			selectedSticker = (StickerControl) findViewById(id);
			MLog.i(TAG, "a sticker is selected:" + id);
			showHideControls();
		}
	}

	@Override
	public void onDeselected(int id) {
		// Only the reference is cleared; the controls' focus state is not changed here.
		selectedSticker = null;
	}

	@Override
	public void onDeleted(int id) {
		// Finds the control by the id it was given when added; the selection is cleared whether or
		// not the control was found.
		selectedSticker = (StickerControl) findViewById(id);
		if(selectedSticker != null){
			removeView(selectedSticker);
		}
		selectedSticker = null;
	}
	
	@Subscribe
	public void onStickerAddedEvent(StickerAddedEvent event) {
		if(mInStickerMode) {
			addSticker(event.getBitmap());
			// send event to analytics
			Countly.sharedInstance().recordEvent("Add Sticker", 1);
		}
	}
	
	@Subscribe
	public void onTabSelected(TabSelectedEvent event) {
		// Share-tab events leave the mode unchanged.
		if(!event.isShare()) {
			EditTab.Tab lastTab = event.getLastTab();
			EditTab.Tab check;
			if(mIsStickerManager){
				check = EditTab.Tab.Sticker;
			} else{
				check = EditTab.Tab.Shape;
			}
			// Entering the matching tab turns sticker mode on, and leaving it turns the mode off
			// and unfocuses every control; moving between two other tabs changes nothing.
			if (event.getTab() == check) {
	            mInStickerMode = true;
			} else if(lastTab == check){
				mInStickerMode = false;
				selectedSticker = null;
				showHideControls();
			}
		}
	}
	
	/**
	 * b begins as smallBmp scaled to the overlay's size, and the overlay is drawn on top of it.
	 * The result is scaled to TARGET_DIMENSION square and drawn back onto smallBmp at (0, 0).
	 */
	public void createBitmap(Bitmap smallBmp) {
    	Bitmap b = Bitmap.createScaledBitmap(smallBmp, getLayoutParams().width, getLayoutParams().height, false);
        // Gives the view bounds of its layout-param size so draw() renders the children within
        // them.
        layout(0, 0, getLayoutParams().width, getLayoutParams().height);

        Canvas c = new Canvas(b);
        draw(c);
        MLog.i(TAG, "sticker canvas bitmap width = " + b.getWidth() + " height = " + b.getHeight());

        // scale to the target dimension
        Bitmap destBmp = Bitmap.createScaledBitmap(b, Const.TARGET_DIMENSION, Const.TARGET_DIMENSION, false);
        // Each intermediate bitmap is recycled once it has been copied, which frees its pixel
        // memory early.
        b.recycle();

        Canvas smallCanvas = new Canvas(smallBmp);
        smallCanvas.drawBitmap(destBmp, 0, 0, null);
        destBmp.recycle();
    }
}
