/*
 * Wraps a media-store image URI and decodes a thumbnail for it, sized by screen density, returning
 * null instead of throwing when decoding fails.
 */
package com.lanlano.picstory.module.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanlano.picstory.common.util.BitmapUtil;

public class MediaStoreImage{
	private Uri mUri;

	public MediaStoreImage(Uri uri){
		mUri = uri;
	}
	
	public Uri getUri(){
		return mUri;
	}
	
	/**
	 * Maps exact density buckets to sizes: xhigh 160, high 120, medium 80, low 60; any other
	 * density, such as xxhigh or tvdpi, gets 240.
	 */
	public static int getThumbSizeByDensity(Context cx){
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		int size =240;
		if (metrics.densityDpi==DisplayMetrics.DENSITY_XHIGH){
			size = 160;
		} else if (metrics.densityDpi==DisplayMetrics.DENSITY_HIGH){
			size = 120;
		} else if (metrics.densityDpi==DisplayMetrics.DENSITY_MEDIUM){
			size = 80;
		} else if (metrics.densityDpi==DisplayMetrics.DENSITY_LOW){
			size = 60;
		}
		
		return size;
	}
	
	public Bitmap getThumbnailImageFromMediaStore(Context cx) {
		Bitmap thumbBitmap = null;
		try {
			thumbBitmap = BitmapUtil.decodeImage(cx.getContentResolver(),
					mUri, getThumbSizeByDensity(cx));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thumbBitmap;
	}
}
