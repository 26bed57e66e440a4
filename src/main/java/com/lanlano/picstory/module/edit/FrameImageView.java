/*
 * Shows a photo inside one slot of the canvas and holds that slot's placement. A photo arrives
 * through setBitmap, which runs coverRect against the slot rect from setRect and then
 * updateMatrix; every later zoom, rotation or drag only changes the fields and calls updateMatrix
 * again. Touches post a FrameFocusEvent, and every slot sets mFocused by comparing indexes, which
 * gates the adjustment and filter handlers. Filtering runs off the main thread and comes back
 * through setFilterBitmap. mCurrentBitmap stays the unfiltered source, and cancelFilter drops a
 * pending task whenever the photo changes or the slot is detached.
 */
package com.lanlano.picstory.module.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.filter.Filter;
import com.lanlano.picstory.module.filter.FilterSelectedEvent;
import com.lanlano.picstory.module.filter.FilterThreadRunnable;
import com.squareup.otto.Subscribe;

import java.util.concurrent.Future;

/**
 * One photo slot of the frame on the canvas. The photo is kept scaled to cover the slot rect
 * (getCurrentBitmap), then shown zoomed by getGlobalScale, rotated by getRotate and moved by
 * (getPosX + getXOffset, getPosY + getYOffset) in view pixels, the same way
 * CanvasManager.drawLayouts renders it at full size. The offsets centre the zoomed and rotated
 * photo in the slot; posX/posY are the user's drag. Adjustments and filters from the bus apply
 * to the focused slot only. It registers itself on the bus when built; unSubscribe(), or leaving
 * the window, unregisters.
 */
public class FrameImageView extends ImageView {

	private static final String TAG = FrameImageView.class.getSimpleName();
	/**
	 * Each step multiplies or divides by 1.1. From 1.0, reaching MAX_SCALE takes 15 steps, since
	 * 1.1^14 is about 3.80 and 1.1^15, about 4.18, is clamped to 4.
	 */
	private static final float ZOOM_STEP = 1.1f;
	private static final float MAX_SCALE = 4.0f;

	private RectF mRect = new RectF();
	/**
	 * Compared with the index in each FrameFocusEvent.
	 */
	private int mIndex;
	private boolean mIsMultiFrame;
	private int mBorder;
	private boolean mFocused;
	/**
	 * Updated by CanvasModeChangedEvent. Dragging and the focus outline happen only in Edit.
	 */
	private CanvasManager.Mode mMode = CanvasManager.Mode.Edit;

	private Bitmap mBitmapMask;
	/**
	 * The canvas is scaled by this before the mask is drawn at 0,0: a mask 100 px wide at scale 2
	 * covers 200 px.
	 */
	private float mMaskScale = 1.0f;
	private Paint mMaskPaint;
	private Paint mBorderPaint;

	/**
	 * The photo as scaled by coverRect. Filters always start from it, and mFilterBitmap holds
	 * their result at the same size.
	 */
	private Bitmap mCurrentBitmap;
	private Bitmap mFilterBitmap;
	private String mImagePath;
	/**
	 * A fresh Filter stands for no filter chosen.
	 */
	private Filter mFilter = new Filter();
	/**
	 * The last submitted filter task, cancelled when a new photo or filter arrives or the slot is
	 * detached.
	 */
	private Future<?> mFilterTask;
	/**
	 * Ensures that unregister is called at most once.
	 */
	private boolean mSubscribed;

	private float mGlobalScale = 1.0f;
	private float mRotate;
	private float mPosX, mPosY;
	private float mXOffset, mYOffset;
	private float mLastTouchX, mLastTouchY;

	public FrameImageView(Context context) {
		super(context);
		mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// With DST_IN, the photo already drawn keeps only the parts covered by the mask's alpha.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.STROKE);

		// Registered when the slot is built, so it receives bus events even before it is attached.
		BusProvider.getInstance().register(this);
		mSubscribed = true;
	}

	public void unSubscribe() {
		if (mSubscribed) {
			mSubscribed = false;
			BusProvider.getInstance().unregister(this);
		}
	}

	/**
	 * A slot leaves the window when its screen is destroyed; it stops listening then, so an old
	 * editor's slots do not answer the next editor's events.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// The pending filter task is dropped before the slot stops listening.
		cancelFilter();
		unSubscribe();
		super.onDetachedFromWindow();
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void setIsMultiFrame(boolean isMultiFrame) {
		mIsMultiFrame = isMultiFrame;
	}

	public void setBorder(int width) {
		mBorder = width;
		invalidate();
	}

	/**
	 * The mask is drawn over the slot at mask scale, keeping the photo only where the mask is
	 * opaque. null removes it.
	 */
	public void setBitmapMask(Bitmap mask) {
		mBitmapMask = mask;
		invalidate();
	}

	public void setMaskScale(float scale) {
		mMaskScale = scale;
	}

	/**
	 * Slot rect in canvas pixels. A photo already shown is fitted again to the new size.
	 */
	public void setRect(RectF rect) {
		// Copied, so later changes to the caller's rect do not move the slot.
		mRect = new RectF(rect);
		// The refit goes through setBitmap, so zoom, rotation, drag and filter are reset too, and
		// the already scaled photo is scaled again.
		if (mCurrentBitmap != null)
			setBitmap(mCurrentBitmap);
	}

	public RectF getRect() {
		return mRect;
	}

	public boolean hasBitmap() {
		return mCurrentBitmap != null;
	}

	public Bitmap getCurrentBitmap() {
		return mCurrentBitmap;
	}

	/**
	 * Shows a new photo: scaled to cover the slot, centred, with zoom, rotation, drag and filter
	 * reset.
	 */
	public void setBitmap(Bitmap bitmap) {
		cancelFilter();
		// Cover scaling uses the current mRect, so setRect should come first; with an empty rect,
		// the photo is kept at its own size.
		mCurrentBitmap = coverRect(bitmap);
		mFilterBitmap = null;
		mFilter = new Filter();
		mGlobalScale = 1.0f;
		mRotate = 0;
		mPosX = 0;
		mPosY = 0;
		setImageBitmap(mCurrentBitmap);
		updateMatrix();
	}

	public void setImagePath(String path) {
		mImagePath = path;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * Drops the filtered copy and shows the unfiltered photo again.
	 */
	public void clearBitmap() {
		// Does nothing when no filtered copy is shown, leaving the matrix untouched.
		if (mFilterBitmap != null) {
			mFilterBitmap = null;
			setImageBitmap(mCurrentBitmap);
			updateMatrix();
		}
	}

	/**
	 * Shows the filtered copy of the current photo; it has the same size, so the placement
	 * stays.
	 */
	public void setFilterBitmap(Bitmap bitmap) {
		mFilterBitmap = bitmap;
		setImageBitmap(bitmap);
		updateMatrix();
	}

	public float getGlobalScale() {
		return mGlobalScale;
	}

	public float getRotate() {
		return mRotate;
	}

	public float getPosX() {
		return mPosX;
	}

	public float getPosY() {
		return mPosY;
	}

	public float getXOffset() {
		return mXOffset;
	}

	public float getYOffset() {
		return mYOffset;
	}

	private Bitmap coverRect(Bitmap bitmap) {
		if (bitmap == null || mRect.width() <= 0 || mRect.height() <= 0)
			return bitmap;
		// Example: a 300x200 slot and a 600x300 photo give max(0.5, 0.667) = 0.667, so 400x200:
		// the width overhangs by 100 and the height fits exactly.
		float scale = Math.max(mRect.width() / bitmap.getWidth(), mRect.height() / bitmap.getHeight());
		// The minimum of 1 keeps a very small scale from asking for a zero-sized bitmap.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		// When the size already matches, the same bitmap object is kept and no copy is made.
		if (w == bitmap.getWidth() && h == bitmap.getHeight())
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * Zoom and rotation give the photo's bounding box; the offsets centre that box in the slot and
	 * the drag is kept inside the part that overhangs, so the slot stays covered where it can.
	 */
	private void updateMatrix() {
		if (mCurrentBitmap == null)
			return;
		Matrix m = new Matrix();
		// Scaling and then rotating about the origin can push the box into negative coordinates,
		// which is why -bounds.left and -bounds.top appear in the translation below.
		m.postScale(mGlobalScale, mGlobalScale);
		m.postRotate(mRotate);
		RectF bounds = new RectF(0, 0, mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight());
		m.mapRect(bounds);

		// Continuing the 400x200 photo in a 300x200 slot: at no zoom or rotation, xOffset is -50
		// and yOffset is 0, so a drag may move ±50 horizontally and not at all vertically. Turned
		// 90 degrees, the box is 200x400, giving xOffset 50 and yOffset -100. Because of abs, a
		// photo narrower than the slot can also be dragged within the spare space.
		mXOffset = (mRect.width() - bounds.width()) / 2;
		mYOffset = (mRect.height() - bounds.height()) / 2;
		float maxX = Math.abs(mXOffset);
		float maxY = Math.abs(mYOffset);
		mPosX = Math.max(-maxX, Math.min(maxX, mPosX));
		mPosY = Math.max(-maxY, Math.min(maxY, mPosY));

		// The box is first brought back to the origin, then centred and moved by the drag.
		m.postTranslate(-bounds.left + mPosX + mXOffset, -bounds.top + mPosY + mYOffset);
		setImageMatrix(m);
		invalidate();
	}

	private void cancelFilter() {
		if (mFilterTask != null) {
			// cancel(true) may also interrupt a task that is already running.
			mFilterTask.cancel(true);
			mFilterTask = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchX = event.getX();
			mLastTouchY = event.getY();
			// Touching a slot focuses it; CanvasManager and the other slots hear the index.
			BusProvider.getInstance().post(new FrameFocusEvent(mIndex));
			// Consuming ACTION_DOWN is what brings the ACTION_MOVE events.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mMode == CanvasManager.Mode.Edit && mCurrentBitmap != null) {
				// Adds the movement since the last event. updateMatrix then clamps the total, so a
				// drag beyond the overhang is dropped: with a limit of 50, a total of 70 becomes
				// 50.
				mPosX += event.getX() - mLastTouchX;
				mPosY += event.getY() - mLastTouchY;
				updateMatrix();
			}
			// Updated in every mode, so the next move is measured from this point.
			mLastTouchX = event.getX();
			mLastTouchY = event.getY();
			return true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmapMask != null) {
			// An offscreen layer keeps the DST_IN mask to this view's photo, so it does not cut
			// into what lies beneath.
			int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
			super.onDraw(canvas);
			canvas.save();
			canvas.scale(mMaskScale, mMaskScale);
			canvas.drawBitmap(mBitmapMask, 0, 0, mMaskPaint);
			canvas.restore();
			canvas.restoreToCount(count);
		} else {
			super.onDraw(canvas);
		}

		if (mBorder > 0) {
			// The colour and width are set on each draw because the same paint also draws the
			// focus outline.
			mBorderPaint.setColor(Color.WHITE);
			mBorderPaint.setStrokeWidth(mBorder);
			// Insetting by half the stroke keeps the whole border inside the view: a border of 8
			// draws its path 4 px in from each edge.
			canvas.drawRect(mBorder / 2f, mBorder / 2f, getWidth() - mBorder / 2f, getHeight() - mBorder / 2f,
					mBorderPaint);
		}
		// The focused slot is outlined while editing a frame with several slots.
		if (mFocused && mIsMultiFrame && mMode == CanvasManager.Mode.Edit) {
			// Two density-independent pixels, converted to pixels.
			float w = getResources().getDisplayMetrics().density * 2;
			mBorderPaint.setColor(getResources().getColor(R.color.frame_focus));
			mBorderPaint.setStrokeWidth(w);
			canvas.drawRect(w / 2, w / 2, getWidth() - w / 2, getHeight() - w / 2, mBorderPaint);
		}
	}

	// ****** EVENTS ******

	@Subscribe
	public void onFrameFocusEvent(FrameFocusEvent event) {
		// Every slot hears the event, and only the one with a matching index becomes focused.
		mFocused = event.getIndex() == mIndex;
		invalidate();
	}

	@Subscribe
	public void onCanvasModeChanged(CanvasModeChangedEvent event) {
		mMode = event.getMode();
		invalidate();
	}

	@Subscribe
	public void onImageAdjustmentEvent(ImageAdjustmentEvent event) {
		// Unfocused or empty slots, and events with no mode, leave the placement as it is.
		if (!mFocused || mCurrentBitmap == null || event.getMode() == null)
			return;
		switch (event.getMode()) {
		case RotateLeft:
			// Adding 270 and taking mod 360 turns left by 90 without going negative: 0 becomes
			// 270, and 90 becomes 0.
			mRotate = (mRotate + 270) % 360;
			break;
		case RotateRight:
			mRotate = (mRotate + 90) % 360;
			break;
		case ZoomIn:
			mGlobalScale = Math.min(MAX_SCALE, mGlobalScale * ZOOM_STEP);
			break;
		case ZoomOut:
			// Never below 1.0, so the photo never becomes smaller than its cover size.
			mGlobalScale = Math.max(1.0f, mGlobalScale / ZOOM_STEP);
			break;
		default:
			// Any other mode returns without touching the placement.
			return;
		}
		updateMatrix();
	}

	/**
	 * Filters the focused slot's photo on a worker thread; FilterThreadRunnable shows the result
	 * and closes the progress dialog. Index 0 or below is no filter: the photo is shown as it is.
	 */
	@Subscribe
	public void onFilterSelected(FilterSelectedEvent event) {
		if (!mFocused || mCurrentBitmap == null)
			return;
		MLog.i(TAG, "filter " + event.getFilter().getCaption() + " on slot " + mIndex);
		// A newer filter replaces any one still being computed.
		cancelFilter();
		mFilter = event.getFilter();
		if (mFilter.getIndex() <= 0) {
			clearBitmap();
			return;
		}
		// The dialog is shown before the task is submitted; FilterThreadRunnable closes it.
		Tools.showCancelableProgressDialog(getResources().getString(R.string.pleasewait), getContext());
		// The unfiltered mCurrentBitmap is the input every time, so filters never stack on each
		// other.
		mFilterTask = Tools.getMultiThreadExecutorService().submit(
				new FilterThreadRunnable(getContext(), this, mCurrentBitmap, mFilter));
	}
}
