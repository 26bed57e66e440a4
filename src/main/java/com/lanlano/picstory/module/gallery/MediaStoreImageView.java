/*
 * Shows a MediaStoreImage thumbnail, taken from the shared memory cache when valid and otherwise
 * loaded by PhotoLoadRunnable on the shared multi-thread executor. Each requestImage first cancels
 * the view's previous load and clears its drawable, so a reused view never keeps an old picture.
 * The runnable decodes and caches the thumbnail off the UI thread, then posts it through the
 * view's Handler, where it is applied only if its Future is still the view's current request.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.lanlano.picstory.common.task.BitmapThreadRunnable;
import com.lanlano.picstory.common.util.Tools;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class MediaStoreImageView extends CacheableImageView {
	static final String TAG = "MediaStoreImageView";

	private Future<?> mCurrentRunnable;
	/**
	 * Zero means no placeholder is shown while loading.
	 */
	private int mDefaultImageId;
	
	public Handler mHandler = new Handler();

	public MediaStoreImageView(Context context) {
		super(context);
	}

	public MediaStoreImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultImageResId(int defaultImage) {
		mDefaultImageId = defaultImage;
	}

	public void requestImage(MediaStoreImage photo) {
		resetForRequest(true);

		final String key = photo.getUri().toString();
		final BitmapLruCache cache = Tools.getImageCache();
		CacheableBitmapDrawable wrapper = cache.getFromMemoryCache(key);

		if (wrapper != null && wrapper.isBitmapValid()) {
			Log.v(TAG, "from cache");
			setImageDrawable(wrapper);
		} else {
			if (mDefaultImageId != 0) {
				setImageResource(mDefaultImageId);
			}

			// A cached entry whose bitmap is no longer valid is removed, so the runnable decodes a
			// fresh one.
			if (wrapper != null) {
				cache.remove(key);
			}

			final PhotoLoadRunnable r = new PhotoLoadRunnable(this, photo, cache);
			r.mHandler = mHandler;
			
			mCurrentRunnable = Tools.getMultiThreadExecutorService().submit(r);
			// Set right after submit so the posted result can compare its own Future with the
			// view's current request.
			r.mFuture = mCurrentRunnable;
		}
	}

	public void cancelRequest() {
		if (mCurrentRunnable != null) {
			mCurrentRunnable.cancel(true);
			mCurrentRunnable = null;
		}
	}

	private void resetForRequest(boolean clearDrawable) {
		cancelRequest();

		if (clearDrawable) {
			setImageDrawable(null);
		}
	}

	static final class PhotoLoadRunnable extends BitmapThreadRunnable {

		/**
		 * Weak reference so a queued load does not keep a discarded view alive; if the view is
		 * gone the load does nothing.
		 */
		private final WeakReference<MediaStoreImageView> mImageView;

		private final MediaStoreImage mPhoto;
		private final BitmapLruCache mCache;

		public Handler mHandler;
		// This load's own request, set on the UI thread once submitted.
		public Future<?> mFuture;
		public PhotoLoadRunnable(final MediaStoreImageView imageView,
				final MediaStoreImage photo, final BitmapLruCache cache) {
			mImageView = new WeakReference<MediaStoreImageView>(imageView);
			mPhoto = photo;
			mCache = cache;
		}

		@Override
		public void runImpl() {
			final MediaStoreImageView imageView = mImageView.get();
			if (imageView != null) {
				final String key = mPhoto.getUri().toString();
				final Context context = imageView.getContext();

				// Decodes and caches the thumbnail only on a cache miss; a failed decode gives a
				// null bitmap from getThumbnailImageFromMediaStore.
				CacheableBitmapDrawable wrapper = mCache.get(key, null);
				if (wrapper == null) {
					Bitmap b = mPhoto.getThumbnailImageFromMediaStore(context);
					wrapper = mCache.put(key, b);
				}

				if (!isInterrupted() && wrapper != null) {
					final CacheableBitmapDrawable c = wrapper;
					// Finally post the drawable onto the ImageView on the UI
					// thread, unless the view has been bound to another photo since
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// cancelRequest sets mCurrentRunnable to null and a newer request
							// replaces it, so in both cases this stale result is dropped.
							if (imageView.mCurrentRunnable == mFuture)
								imageView.setImageDrawable(c);
						}
					});
				}
			}
		}
	}

}
