/*
 * Keeps one Drawable that comes from a resource, the default resource, or a bitmap delivered by a
 * Volley ImageLoader request. Every source change goes through setImage, which redraws.
 * setImageUrl and setDrawable cancel any earlier request first, so a late response from an old URL
 * cannot overwrite the newer image. onDraw paints the checked background, then the fitted image,
 * then the RadioButton's own drawing on top.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * RadioButton that shows an image (a resource or a bitmap loaded from a URL) inside its bounds,
 * inset by the image margin and fitted with its aspect ratio kept. The caption text is drawn over
 * it. While checked, the selected background drawable (if any) is drawn behind the image.
 */
public class NetworkRadioButton extends RadioButton {
	private Drawable mImage;
	private Drawable mSelectedBackground;
	private int mImageMargin = 0;
	private int mDefaultImageId = 0;
	private String mUrl;
	/**
	 * Handle for the current Volley request. It is kept so a later call can cancel it or skip
	 * reloading the same URL.
	 */
	private ImageLoader.ImageContainer mImageContainer;

	public NetworkRadioButton(Context context) {
		super(context);
	}

	public NetworkRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NetworkRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageMargin(int margin) {
		mImageMargin = margin;
		invalidate();
	}

	/**
	 * Shows a drawable resource; a pending URL load is cancelled.
	 */
	public void setDrawable(int resId) {
		cancelLoad();
		mUrl = null;
		setImage(getResources().getDrawable(resId));
	}

	/**
	 * Image shown while the URL loads, when it fails and when the URL is empty.
	 */
	public void setDefaultImageResId(int resId) {
		mDefaultImageId = resId;
		if (mImage == null) {
			showDefault();
		}
	}

	public void setSelectedBackgroundDrawable(Drawable drawable) {
		mSelectedBackground = drawable;
		invalidate();
	}

	/**
	 * Loads the image at url through imageLoader; the default image shows until it arrives.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// If the same URL is already loaded with a bitmap, nothing happens. A pending load for the
		// same URL (no bitmap yet) is cancelled and started again.
		if (mImageContainer != null && TextUtils.equals(url, mUrl) && mImageContainer.getBitmap() != null) {
			return;
		}
		cancelLoad();
		mUrl = url;
		if (TextUtils.isEmpty(url)) {
			showDefault();
			return;
		}
		// Volley may call onResponse at once with isImmediate true and a null bitmap; that case
		// shows the default image until the real result arrives.
		mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bitmap = response.getBitmap();
				if (bitmap != null) {
					setImage(new BitmapDrawable(getResources(), bitmap));
				} else {
					showDefault();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				showDefault();
			}
		});
	}

	private void cancelLoad() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			mImageContainer = null;
		}
	}

	private void showDefault() {
		// Resource id 0 means there is no default, so the image is cleared.
		setImage(mDefaultImageId != 0 ? getResources().getDrawable(mDefaultImageId) : null);
	}

	private void setImage(Drawable drawable) {
		mImage = drawable;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on state changes such as checking, so the selected background appears or goes.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (isChecked() && mSelectedBackground != null) {
			mSelectedBackground.setBounds(0, 0, w, h);
			mSelectedBackground.draw(canvas);
		}
		if (mImage != null) {
			int availW = w - 2 * mImageMargin;
			int availH = h - 2 * mImageMargin;
			int iw = mImage.getIntrinsicWidth();
			int ih = mImage.getIntrinsicHeight();
			if (availW > 0 && availH > 0) {
				int dw = availW;
				int dh = availH;
				// Fit inside the margins keeping the aspect ratio; drawables without a size fill
				// the area.
				if (iw > 0 && ih > 0) {
					// Example: with 200x100 available after margins and a 50x50 image, scale is
					// min(4, 2) = 2, so the image is drawn 100x100, centered in the whole view.
					float scale = Math.min(availW / (float) iw, availH / (float) ih);
					dw = Math.round(iw * scale);
					dh = Math.round(ih * scale);
				}
				int left = (w - dw) / 2;
				int top = (h - dh) / 2;
				mImage.setBounds(left, top, left + dw, top + dh);
				mImage.draw(canvas);
			}
		}
		// The superclass draws last, so its text and button lie over the image.
		super.onDraw(canvas);
	}
}
