/*
 * A draggable sticker made of three parts inside one NineFrameLayout that starts at the bitmap's
 * size: an ImageView scaled by a matrix, a delete button at the top left and a resize button at
 * the bottom right. Touches on the image or the resize button count only while the
 * StickerCanvasManager is in sticker mode and the sticker is not fixed. Each such touch records a
 * mode, a start point and, for resize, the start angle, distance, scale and rectangle, and it
 * reports selection through the StickerEventListener. The move, setRotation and resize methods
 * then change the view relative to the values captured at the last resize touch-down.
 */
package com.lanlano.picstory.module.sticker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.view.NineFrameLayout;

public class StickerControl extends NineFrameLayout {
	/**
	 * Callbacks are keyed by this view's id from getId(). Selection and deselection fire on
	 * touch-down and touch-up of the image or the resize button, and deletion fires on a click of
	 * the delete button.
	 */
	public interface StickerEventListener {
		public void onSelected(int id);

		public void onDeselected(int id);

		public void onDeleted(int id);
	}

	/**
	 * Values of mode; 0 means no gesture is in progress.
	 */
	public static final int MODE_RESIZE = 1;
	public static final int MODE_MOVE = 2;

	private final String TAG = this.getClass().getSimpleName();

	private ImageView sticker;

	private Matrix matrix;

	/**
	 * The bitmap's pixel size, fixed at creation: it is the starting layout size and the unscaled
	 * base that resize multiplies.
	 */
	private int width;

	private int height;

	/**
	 * Frame size snapshot, filled by the first layout or by setInitLayoutParams, and reset to the
	 * unscaled bitmap size on each resize touch-down.
	 */
	private int currentFrameWidth;

	private int currentFrameHeight;

	/**
	 * Touch-down point inside the sticker image, exposed through getStartX and getStartY.
	 */
	private float startX;

	private float startY;

	/**
	 * Translation as last read back after move, setInitLayoutParams or a resize touch-down.
	 */
	private float currentX;

	private float currentY;

	private int mode = 0;

	private ImageView btnDelete;

	private ImageView btnResize;

	private StickerEventListener stickerEventListener;

	private boolean mIsOnFocus = false;

	/**
	 * Distance in pixels from the frame centre to the finger at the last resize touch-down.
	 */
	public float mPreviousScale = 1.0f;

	/**
	 * Scale in effect at the last resize touch-down; resize multiplies its argument by this, so
	 * each gesture scales relative to where it began.
	 */
	public float mPreviousScaleVal = 1.0f;

	float mCurrentScale = 1.0f;

	/**
	 * Angle in degrees, from 0 to 360, of the finger around the centre at the last resize
	 * touch-down; setRotation subtracts it.
	 */
	float mPreviousRotation = 0.0f;

	float mCurrentRotation = 0.0f;

	/**
	 * While true, both touch handlers ignore input, and the resize button stays hidden even when
	 * focused.
	 */
	public boolean mIsFixed = true;

	/**
	 * Set on resize touch-down: left and top hold the position, while right and bottom hold the
	 * layout width and height rather than edges.
	 */
	RectF mPrevRect;

	private StickerCanvasManager mManager;

	public StickerControl(Context context, Bitmap bmpSticker,
			StickerCanvasManager manager) {
		super(context);

		mManager = manager;

		// Must run before the layout params below are built, because it fills width and height
		// from the bitmap.
		createControls(context, bmpSticker);
		// add the container view params
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width,
				height);
		setLayoutParams(layoutParams);

		// Records the first measured size only once. Zero means not yet recorded; once recorded,
		// the listener is removed, so the window does not keep a deleted sticker.
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (currentFrameWidth == 0) {
							currentFrameWidth = getWidth();
							currentFrameHeight = getHeight();
						}
						if (currentFrameWidth != 0)
							getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
	}

	/**
	 * Tags the image with this view's id, so the id must be assigned before this is called.
	 */
	public void setStickerTag() {
		if (sticker != null) {
			sticker.setTag(getId());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setInitLayoutParams() {
		// Re-reads the laid-out size and translation, overwriting what the layout listener or a
		// gesture recorded.
		currentFrameHeight = getHeight();
		currentFrameWidth = getWidth();
		MLog.i(TAG, "currentFrameHeight:" + currentFrameHeight
				+ " currentFrameWidth:" + currentFrameWidth);

		currentX = getTranslationX();
		currentY = getTranslationY();
		MLog.i(TAG, "currentX:" + currentX + " currentY:" + currentY);
	}

	private void createControls(Context context,
			Bitmap bmpSticker) {
		MLog.i(TAG, "createControls");
		width = bmpSticker.getWidth();
		height = bmpSticker.getHeight();
		MLog.i(TAG, "bmpSticker width:" + width + " height:" + height);

		// add the sticker Image View
		sticker = new ImageView(context);
		sticker.setImageBitmap(bmpSticker);
		// The MATRIX scale type makes the image follow the matrix set in resize instead of fitting
		// the view.
		sticker.setScaleType(ImageView.ScaleType.MATRIX);
		matrix = new Matrix();
		addView(sticker);

		// add the two control buttons
		float density = getContext().getResources().getDisplayMetrics().density;
		// The buttons are 25 dp square, so at density 2 they are 50 px.
		int btnWidth = (int) (25 * density);
		MLog.i(TAG, "button width:" + btnWidth);

		btnDelete = new ImageView(context);
		btnDelete.setImageResource(R.mipmap.btn_delete);
		btnDelete.setLayoutParams(new FrameLayout.LayoutParams(btnWidth,
				btnWidth, Gravity.LEFT | Gravity.TOP));
		addView(btnDelete);

		btnResize = new ImageView(context);
		btnResize.setImageResource(R.mipmap.btn_resize);
		btnResize.setLayoutParams(new FrameLayout.LayoutParams(btnWidth,
				btnWidth, Gravity.RIGHT | Gravity.BOTTOM));
		addView(btnResize);

		// Only records where a move gesture starts; the movement itself is not applied in this
		// listener.
		sticker.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves the event unconsumed, so touches pass through when there
				// is no manager, sticker mode is off, or the sticker is fixed.
				if (mManager == null || !mManager.mInStickerMode || mIsFixed) {
					return false;
				}

				boolean ret = true;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					MLog.i(TAG, "sticker down");
					startX = event.getX();
					startY = event.getY();
					mode = MODE_MOVE;
					onSelected();
					break;
				case MotionEvent.ACTION_UP:
					MLog.i(TAG, "sticker up");
					mode = 0;
					onDeselected();
					break;
				// ACTION_MOVE and all other actions are not consumed here.
				default:
					ret = false;
					break;
				}

				return ret;
			}
		});

		btnResize.setOnTouchListener(new OnTouchListener() {

			@Override
			@SuppressLint("NewApi")
			public boolean onTouch(View view, MotionEvent event) {
				if (mManager == null || !mManager.mInStickerMode || mIsFixed) {
					return false;
				}

				boolean ret = true;

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					MLog.i(TAG, "resize down");
					FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
					// Captures the position and size before resizing; resize uses them to keep the
					// frame centred.
					mPrevRect = new RectF(getX(), getY(), p.width, p.height);
					RectF rect = new RectF(0, 0, getRight(), getBottom());
					PointF center = new PointF(rect.centerX(), rect.centerY());
					// The touch point in this view's coordinates: the button's offset plus the
					// touch position inside the button.
					PointF point = new PointF(btnResize.getLeft()
							+ event.getX(), btnResize.getTop() + event.getY());
					double xd = point.x - center.x;
					double yd = point.y - center.y;
					double tempangle = 0.0;

					// Polar form of the touch relative to the centre. acos gives 0 to 180, and a
					// negative yd maps the angle into 180 to 360. For example, xd 0 and yd -10
					// give zd 10, cosA 0, angle 90 and tempangle 270, while xd 3 and yd 4 give zd
					// 5 and about 53.13.
					double zd = Math.sqrt(xd * xd + yd * yd);
					double cosA = xd / zd;
					double angle = (Math.acos(cosA) * 180) / Math.PI;

					if (yd < 0) {
						tempangle = 360 - angle;
					} else {
						tempangle = angle;
					}
					mPreviousRotation = (float) tempangle;
					mPreviousScale = (float) zd;
					mPreviousScaleVal = mCurrentScale;

					// Resets the snapshot to the unscaled bitmap size for this gesture.
					currentFrameWidth = width;
					currentFrameHeight = height;

					currentX = getTranslationX();
					currentY = getTranslationY();

					mode = MODE_RESIZE;
					onSelected();
					break;
				case MotionEvent.ACTION_UP:
					MLog.i(TAG, "resize down");
					mode = 0;
					onDeselected();
					break;
				default:
					ret = false;
					break;
				}

				return ret;
			}
		});

		btnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.i(TAG, "btn delete clicked");
				onDeleted();
			}
		});
	}

	/**
	 * Applies the given angle minus the touch-down angle as the absolute view rotation; for
	 * example, 300 given after a touch-down at 270 turns the frame to 30 degrees.
	 */
	@Override
	public void setRotation(float rotation) {
		try {
			mCurrentRotation = rotation - mPreviousRotation;
			super.setRotation(mCurrentRotation);
		} catch (Exception ex) {
		}
	}

	/**
	 * Moves through NineFrameLayout's setTranslationXY, then records the translation that
	 * resulted.
	 */
	@SuppressLint("NewApi")
	public void move(float x, float y) {
		this.setTranslationXY(x, y);
		currentX = getTranslationX();
		currentY = getTranslationY();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void resize(float scale) {
		MLog.i(TAG, "resize");

		// Clamps the combined scale: an argument of 1.5 with a touch-down scale of 2 gives 3,
		// which is then limited to the range from StickerCanvasManager.MIN_SCALE to MAX_SCALE.
		scale = Math.max(StickerCanvasManager.MIN_SCALE, Math.min(scale * mPreviousScaleVal, StickerCanvasManager.MAX_SCALE));
		mCurrentScale = scale;

		// Resetting first makes the matrix an absolute scale rather than one compounded with
		// earlier calls.
		matrix.reset();
		matrix.postScale(scale, scale);
		sticker.setImageMatrix(matrix);

		// The frame follows the scaled bitmap, truncated to whole pixels; a 100 by 80 bitmap at
		// 1.5 becomes 150 by 120.
		int newWidth = (int) (width * scale);
		int newHeight = (int) (height * scale);

		FrameLayout.LayoutParams p = getFrameLayoutParam();
		p.width = newWidth;
		p.height = newHeight;
		setLayoutParams(p);

		// keep the sticker centred on the rectangle it had when resizing started
		if (mPrevRect != null) {
			// Half the growth goes on each side. An old width of 100 and a new width of 150 give
			// offsetX 25, so the new left is 25 px further left and the centre stays put;
			// shrinking gives a negative offset.
			float offsetX = (newWidth - mPrevRect.right) / 2;
			float offsetY = (newHeight - mPrevRect.bottom) / 2;

			setPosition(mPrevRect.left - offsetX, mPrevRect.top - offsetY);
		}
	}

	public int getCurrentFrameWidth() {
		return currentFrameWidth;
	}

	public int getCurrentFrameHeight() {
		return currentFrameHeight;
	}

	public float getCurrentX() {
		return currentX;
	}

	public float getCurrentY() {
		return currentY;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * The buttons show only while focused, and the resize button also requires the sticker to be
	 * unfixed.
	 */
	public void setOnFocus(boolean isFocus) {
		mIsOnFocus = isFocus;
		if (mIsOnFocus) {
			btnDelete.setVisibility(View.VISIBLE);
			btnResize.setVisibility(mIsFixed ? View.GONE : View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
			btnResize.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Holds a single listener; a later call replaces the earlier one.
	 */
	public void addStickerEventListener(StickerEventListener listener) {
		stickerEventListener = listener;
	}

	private void onSelected() {
		if (stickerEventListener != null) {
			stickerEventListener.onSelected(getId());
		}
	}

	private void onDeleted() {
		if (stickerEventListener != null) {
			stickerEventListener.onDeleted(getId());
		}
	}

	private void onDeselected() {
		if (stickerEventListener != null) {
			stickerEventListener.onDeselected(getId());
		}
	}
}
