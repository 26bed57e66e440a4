package com.lanlano.ad.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fire-and-forget GET of a tracking URL on its own thread. The body is never read and all errors
 * are ignored.
 */
public class AdTracker extends Thread {

	private AdTracker(String url) {
		mUrl = url;
	}
	
	@Override
	public void run() {
		// A null or empty URL sends no request.
		if (mUrl != null && mUrl.length() > 0) {
			HttpURLConnection cn = null;
			try {
				// create URL
				URL u = new URL(mUrl);
				
				// run GET
				cn = (HttpURLConnection)u.openConnection();
				cn.setRequestMethod("GET");
				
				// user agent
				if (Http.getDefaultUserAgent() != null && Http.getDefaultUserAgent().length() > 0) {
					cn.setRequestProperty("User-Agent", Http.getDefaultUserAgent());
				} else {
					// Used only when no default user agent has been set on Http.
					cn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent"));
				}
				
				// timeout
				cn.setConnectTimeout(60000);
				cn.setReadTimeout(60000);
				
				// connect
				cn.connect();

                // response code
                int rc = cn.getResponseCode();
                if (rc >= 200 && rc < 300) {

                    // stream
                    InputStream in = cn.getInputStream();

                    // dispose stream
                    in.close();
                } else if (rc >= 300 && rc < 400) {
                    // A 3xx is followed by requesting the Location target again on this thread. A
                    // redirect to the same URL ends the chain, and so does the twentieth in a row. A
                    // missing header sets the URL to null, which also ends it.
                    if (!mUrl.equals(cn.getHeaderField("location")) && ++mRedirects < 20) {
                        mUrl = cn.getHeaderField("location");

                        run();
                    }
                }

			} catch (Exception e) {
			} finally {
				try {
					cn.disconnect();
				}catch (Exception e) {
				}
			}
		}
	}
	
	private String mUrl;
	private int mRedirects;

	public static void fireTrackingURL(String url) {
		(new AdTracker(url)).start();
	}
}
