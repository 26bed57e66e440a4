// Stand-in for Volley's com.android.volley.toolbox.NetworkImageView (replaces the served 1.0.19 class): the same
// loading through an ImageLoader, plus setImageUrl with a Priority, setResize and a NetworkImageViewListener.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

public class NetworkImageView extends ImageView {

	/** Told when a load ends: with its image (true) or with an error (false). */
	public interface NetworkImageViewListener {
		void updateState(boolean ok);
	}

	private String mUrl;
	private int mDefaultImageId;
	private int mErrorImageId;
	private ImageLoader mImageLoader;
	private ImageContainer mImageContainer;
	private boolean mResize;
	private NetworkImageViewListener mListener;

	public NetworkImageView(Context context) {
		this(context, null);
	}

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Loads url through imageLoader once the view is laid out; an earlier load for another url is cancelled. */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		loadImageIfNecessary(false);
	}

	/**
	 * As setImageUrl(url, imageLoader): the served ImageLoader builds its requests itself and gives them no
	 * other priority, so the priority is not passed on.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, Request.Priority priority) {
		setImageUrl(url, imageLoader);
	}

	public String getImageURL() {
		return mUrl;
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void setErrorImageResId(int errorImage) {
		mErrorImageId = errorImage;
	}

	/** With resize on, the view's height follows the loaded image's aspect ratio at the view's width. */
	public void setResize(boolean resize) {
		mResize = resize;
		requestLayout();
	}

	public void setNetworkImageViewListener(NetworkImageViewListener listener) {
		mListener = listener;
	}

	void loadImageIfNecessary(final boolean isInLayoutPass) {
		int width = getWidth();
		int height = getHeight();
		boolean wrapWidth = false, wrapHeight = false;
		if (getLayoutParams() != null) {
			wrapWidth = getLayoutParams().width == LayoutParams.WRAP_CONTENT;
			wrapHeight = getLayoutParams().height == LayoutParams.WRAP_CONTENT;
		}
		// Not laid out yet and not wrapping its content: wait for onLayout.
		if (width == 0 && height == 0 && !(wrapWidth && wrapHeight))
			return;
		if (TextUtils.isEmpty(mUrl)) {
			if (mImageContainer != null) {
				mImageContainer.cancelRequest();
				mImageContainer = null;
			}
			setDefaultImageOrNull();
			return;
		}
		if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
			if (mImageContainer.getRequestUrl().equals(mUrl))
				return;
			mImageContainer.cancelRequest();
			setDefaultImageOrNull();
		}
		// Volley's own class passes 0 (no size limit) only for a side that wraps its content; this
		// stub also passes 0 for both sides when resize is on, so the bitmap is fetched at full
		// size and the view's height can follow its aspect ratio.
		int maxWidth = wrapWidth || mResize ? 0 : width;
		int maxHeight = wrapHeight || mResize ? 0 : height;
		mImageContainer = mImageLoader.get(mUrl, new ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mErrorImageId != 0)
					setImageResource(mErrorImageId);
				// Volley's class has no listener; here a failed load reports false, and a response
				// with a bitmap reports true, while a response without a bitmap reports nothing.
				if (mListener != null)
					mListener.updateState(false);
			}

			@Override
			public void onResponse(final ImageContainer response, boolean isImmediate) {
				// A cached answer during layout is applied after it, not inside it.
				if (isImmediate && isInLayoutPass) {
					post(new Runnable() {
						@Override
						public void run() {
							onResponse(response, false);
						}
					});
					return;
				}
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					if (mListener != null)
						mListener.updateState(true);
				} else {
					if (mDefaultImageId != 0)
						setImageResource(mDefaultImageId);
				}
			}
		}, maxWidth, maxHeight, getScaleType());
	}

	private void setDefaultImageOrNull() {
		if (mDefaultImageId != 0)
			setImageResource(mDefaultImageId);
		else
			setImageBitmap(null);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		loadImageIfNecessary(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		if (mResize && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			int w = getMeasuredWidth();
			setMeasuredDimension(w, w * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mImageContainer != null) {
			mImageContainer.cancelRequest();
			setImageBitmap(null);
			mImageContainer = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}
}
