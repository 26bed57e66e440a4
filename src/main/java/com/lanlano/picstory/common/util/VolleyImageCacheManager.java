/*
 * Gives the app one lazily created holder of Volley image loaders. init must run first: it builds
 * an in-memory LRU cache of the given size and two loaders that share it, one on the main request
 * queue and one on the asset queue. It also builds a third loader backed by a disk cache in the
 * app cache directory. Before init, getImageLoader, getAssetImageLoader and getImageCache return
 * null; only getImageLoaderEx builds its loader on demand.
 */
package com.lanlano.picstory.common.util;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

public class VolleyImageCacheManager {
    private static VolleyImageCacheManager mInstance;
    private ImageLoader.ImageCache mImageCache;
    private ImageLoader mImageLoader;
    private ImageLoader mImageLoaderEx;
    private ImageLoader mAssetImageLoader;

    public static VolleyImageCacheManager getInstance() {
        if (mInstance == null) {
            mInstance = new VolleyImageCacheManager();
        }
        return mInstance;
    }

    public void init(Context context, int cacheSize) {
        mImageCache = new VolleyBitmapLruCache(cacheSize);
        mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), mImageCache);
        setImageLoaderEx(new ImageLoader(RequestManager.getRequestQueue(), new DiskBitmapCache(Tools.getAppContext().getCacheDir())));
        mAssetImageLoader = new ImageLoader(RequestManager.getAssetRequestQueue(), mImageCache);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public ImageLoader getAssetImageLoader() {
    	return mAssetImageLoader;
    }
    
    public ImageLoader.ImageCache getImageCache() {
        return mImageCache;
    }

	public void setImageLoaderEx(ImageLoader mImageLoaderEx) {
		this.mImageLoaderEx = mImageLoaderEx;
	}

	public ImageLoader getImageLoaderEx() {
		if(mImageLoaderEx==null) setImageLoaderEx(new ImageLoader(RequestManager.getRequestQueue(), new DiskBitmapCache(Tools.getAppContext().getCacheDir())));				
		return mImageLoaderEx;
	}
}
