/*
 * Adapts Android's LruCache to Volley's ImageCache interface, keyed by the string Volley passes.
 * Eviction is driven by the byte size each bitmap reports in sizeOf.
 */
package com.lanlano.picstory.common.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the Volley image loaders. maxSize is in bytes of bitmap memory; the least
 * recently used bitmaps are dropped beyond it.
 */
public class VolleyBitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public VolleyBitmapLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// The size is bytes per row times rows. For example, a 100x50 ARGB_8888 bitmap counts 400
		// * 50 = 20000 bytes against maxSize.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
