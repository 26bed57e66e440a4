/*
 * Draws a network-loaded image clipped to an oval or a rounded rectangle, with a stroked border on
 * top. The setters only store the shape and paint values and invalidate. onDraw rebuilds the clip
 * path on every pass from the current size and padding, so size changes need no extra handling.
 * The path, rect and paint are fields and are reused across draws.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that clips its image to an oval or a rounded rectangle and draws an optional
 * border around it. Border width and corner radius are in pixels.
 */
public class RoundedImageView extends NetworkImageView {
	private boolean mOval = false;
	private float mCornerRadius = 0f;
	private float mBorderWidth = 0f;
	/**
	 * Carries the border colour and stroke width. setBorderWidth keeps the stroke width equal to
	 * mBorderWidth, which onDraw uses to inset the border.
	 */
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// Opaque black until setBorderColor is called.
		mBorderPaint.setColor(0xFF000000);
	}

	public void setOval(boolean oval) {
		mOval = oval;
		invalidate();
	}

	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		invalidate();
	}

	public void setBorderWidth(float width) {
		mBorderWidth = width;
		mBorderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	/**
	 * Clips the image to the shape inside the padding, then strokes the border inside the same
	 * bounds so it is not cut off.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mClipPath.reset();
		if (mOval) {
			mClipPath.addOval(mRect, Path.Direction.CW);
		} else {
			mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		}
		// The clip lasts only until restoreToCount, so it applies to the image but not to the
		// border stroked afterwards.
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);

		if (mBorderWidth > 0) {
			float half = mBorderWidth / 2;
			// A stroke is centred on its path, so insetting by half the width puts its outer edge
			// on the padding bounds: a border of 4 insets the rect by 2 on each side.
			mRect.inset(half, half);
			if (mOval) {
				canvas.drawOval(mRect, mBorderPaint);
			} else {
				// The radius shrinks by the same half so the stroke follows the clipped corner.
				// The max keeps it from going negative: a radius of 1 with a border of 4 gives 0.
				float r = Math.max(0, mCornerRadius - half);
				canvas.drawRoundRect(mRect, r, r, mBorderPaint);
			}
		}
	}
}
