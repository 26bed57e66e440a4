/*
 * init and the two getters share the static queues under the class lock, so each queue is built
 * once, whichever call comes first. The getters fall back on Tools.getAppContext when init was not
 * called. newQueue starts each queue at once, and its HurlStack sends every URL through
 * rewriteUrl, which Tools.getFont also uses.
 */
package com.lanlano.picstory.common.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's Volley queues: one for the API and the images, one for the design assets (frames,
 * stickers, filter thumbnails, venues) with its own disk cache. Built by init, or on first use
 * from Tools.getAppContext().
 *
 * Both queues go through rewriteUrl: when the system property picstory.server is set (e.g.
 * http://127.0.0.1:8089), every URL is sent to that server instead of the host it names.
 */
public class RequestManager {

	public static final String SERVER_PROPERTY = "picstory.server";

	/**
	 * 20 MB for assets, against 5 MB for the API and images.
	 */
	private static final int ASSET_CACHE_SIZE = 20 * 1024 * 1024;

	private static RequestQueue mRequestQueue;
	private static RequestQueue mAssetRequestQueue;

	public static synchronized void init(Context context) {
		// The application context outlives any activity, so the static queues hold no screen.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mRequestQueue == null) {
			// Separate cache folders keep the two disk caches from evicting each other's files.
			mRequestQueue = newQueue(new File(app.getCacheDir(), "volley"), 5 * 1024 * 1024);
		}
		if (mAssetRequestQueue == null) {
			mAssetRequestQueue = newQueue(new File(app.getCacheDir(), "volley_assets"), ASSET_CACHE_SIZE);
		}
	}

	public static synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null)
			init(Tools.getAppContext());
		return mRequestQueue;
	}

	public static synchronized RequestQueue getAssetRequestQueue() {
		if (mAssetRequestQueue == null)
			init(Tools.getAppContext());
		return mAssetRequestQueue;
	}

	private static RequestQueue newQueue(File cacheDir, int cacheSize) {
		HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
			@Override
			public String rewriteUrl(String originalUrl) {
				return RequestManager.rewriteUrl(originalUrl);
			}
		});
		RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, cacheSize), new BasicNetwork(stack));
		// Started at once, so requests run as soon as they are added.
		queue.start();
		return queue;
	}

	/**
	 * With picstory.server set, replaces the scheme and host (and port) of an http or https URL
	 * by the server's, keeping path, query and fragment: with http://127.0.0.1:8089,
	 * https://www.photoapp.example/user/login?x=1 becomes http://127.0.0.1:8089/user/login?x=1.
	 * Unset or empty, and for other schemes, the URL is returned as it is.
	 */
	public static String rewriteUrl(String url) {
		// Read for every URL, so setting or clearing the property applies to the next request.
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.trim().length() == 0 || url == null)
			return url;
		String lower = url.toLowerCase();
		int authority;
		if (lower.startsWith("http://"))
			authority = 7;
		else if (lower.startsWith("https://"))
			authority = 8;
		else
			return url;
		// The host part ends at the first '/', '?' or '#' after the scheme.
		int end = url.length();
		for (int i = authority; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				end = i;
				break;
			}
		}
		server = server.trim();
		while (server.endsWith("/"))
			server = server.substring(0, server.length() - 1);
		return server + url.substring(end);
	}
}
