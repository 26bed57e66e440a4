/*
 * Clips a plain ImageView's drawing to the oval inside its padding, with no border. The path is
 * rebuilt from the current size on each draw, and the clip is removed again once the image is
 * drawn.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for local images (resources, bitmaps) that shows its image clipped to the oval inside
 * its padding, like a RoundedImageView set to oval.
 */
public class RoundedImageViewLocal extends ImageView {
	private final Path mClipPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageViewLocal(Context context) {
		super(context);
	}

	public RoundedImageViewLocal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageViewLocal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Recomputed on every draw so that size and padding changes apply at once. A non-square
		// area, such as 200 by 100, gives an ellipse rather than a circle.
		mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		mClipPath.reset();
		mClipPath.addOval(mRect, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
