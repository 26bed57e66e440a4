/*
 * Volley's ImageLoader calls getBitmap before a download and putBitmap after one. Both go through
 * DiskBasedCache's get and put, keyed by the string the loader passes. Each image is therefore one
 * file, decoded again on every hit.
 */
package com.lanlano.picstory.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;

/**
 * Image cache on disk for the loader whose pictures should survive a restart (logos, covers,
 * panel icons). Bitmaps are kept as PNG files in the "bitmaps" folder of the given directory.
 */
public class DiskBitmapCache extends DiskBasedCache implements ImageLoader.ImageCache {

	public DiskBitmapCache(File rootDirectory) {
		super(new File(rootDirectory, "bitmaps"));
		// Reads the index of the files already there.
		initialize();
	}

	@Override
	public Bitmap getBitmap(String url) {
		Cache.Entry entry = get(url);
		if (entry == null || entry.data == null)
			return null;
		// Decoded at full size on the calling thread, with no sampling.
		return BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless and keeps transparency, and ignores the quality value. If compression
		// fails, nothing is stored.
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos))
			return;
		Cache.Entry entry = new Cache.Entry();
		entry.data = bos.toByteArray();
		entry.serverDate = System.currentTimeMillis();
		// Maximum TTLs keep entries from expiring; they leave only when DiskBasedCache evicts them
		// for its size limit.
		entry.ttl = Long.MAX_VALUE;
		entry.softTtl = Long.MAX_VALUE;
		entry.responseHeaders = Collections.<String, String>emptyMap();
		put(url, entry);
	}
}
