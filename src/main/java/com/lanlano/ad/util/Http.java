/*
 * Performs one HTTP GET or POST per instance through a shared static Apache client, then hands the
 * body or the exception to an HttpListener together with the caller's tag. Callers add form
 * parameters and choose the method. They then run the request on its own thread with start(), or
 * serially with startOnQueue, where one worker thread drains a static queue. Responses are
 * requested gzip-compressed and unpacked when the server marks them so. cancel suppresses the
 * callback and aborts the request in flight.
 */
package com.lanlano.ad.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class Http extends Thread {

    /**
     * One client is shared by all requests, so cookies carry across them until clearCookies. Its
     * thread-safe connection manager lets requests started with start() run at the same time.
     */
    private static DefaultHttpClient mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());

    /**
     * True while a queue worker exists; it is read and written only while holding mQueue's lock.
     */
    private static boolean mIsQueueRunning = false;

    private static Vector<Http> mQueue = new Vector<Http>();

    /**
     * Never null, since setDefaultUserAgent ignores null. Empty means run falls back to the system
     * http.agent property, and AdTracker reads this value too.
     */
    private static String mDefaultUserAgent = "";

    public static void clearCookies() {
        mHttpClient.getCookieStore().clear();
    }

    public static void clearQueue() {
        mQueue.clear();
    }

    public static final int HTTP_METHOD_GET = 0;
    public static final int HTTP_METHOD_POST = 1;

    private String mUrl;
    private Object mTag;
    private HttpListener mListener;
    private HttpGet httpGet;
    private HttpPost httpPost;

    public Http(String url, Object tag, HttpListener listener) {
        mUrl = url;
        mTag = tag;
        mListener = listener;
        mParam = new ArrayList<NameValuePair>();
        mIsCanceled = false;
        iMethod = HTTP_METHOD_GET;
    }

    /**
     * Pairs with a null or empty key, or with a null value, are dropped; an empty value is kept.
     * Parameters are sent in the order they were added.
     */
    public void addParameter(String key, String value) {

        if (key != null && key.length() > 0 && value != null) {
            mParam.add(new BasicNameValuePair(key, value));
        }
    }

    public void setMethod(int method) {
        iMethod = method;
    }

    public void setListener(HttpListener listener) {
        mListener = listener;
    }

    public static void setDefaultUserAgent(String ua) {
        if (ua != null) {
            mDefaultUserAgent = ua;
        }
    }

    public static String getDefaultUserAgent() {
        return mDefaultUserAgent;
    }

    public void run() {
        boolean state = false;
        Object result;
        try {

            // Timeout values
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            // The 30 s connect and read timeouts are set on the shared client, so they apply to
            // every request it runs, not only this one.
            mHttpClient.setParams(params);

            // Http Methods
            HttpResponse hr;

            if (iMethod == HTTP_METHOD_POST) {
                // url
                httpPost = new HttpPost(mUrl);

                // user agent
                if (mDefaultUserAgent == null
                        || mDefaultUserAgent.length() == 0) {
                    httpPost.setHeader("User-Agent", "" + System.getProperties().getProperty("http.agent"));
                } else {
                    httpPost.setHeader("User-Agent", "" + mDefaultUserAgent);
                }

                // accept compressed data
                httpPost.addHeader("Accept-Encoding", "gzip");

                // param
                httpPost.setEntity(new UrlEncodedFormEntity(mParam, "UTF-8"));

                // get response
                hr = mHttpClient.execute(httpPost);
            } else {
                // url
                if (mParam.size() > 0) {
                    // Example: parameters a=1 and b=2 give mUrl + "?a=1&b=2", with each name and
                    // value URL-encoded as UTF-8.
                    String parameter = URLEncodedUtils.format(mParam, "utf-8");
                    httpGet = new HttpGet(mUrl + "?" + parameter);
                } else {
                    httpGet = new HttpGet(mUrl);
                }

                // user agent
                if (mDefaultUserAgent == null
                        || mDefaultUserAgent.length() == 0) {
                    httpGet.setHeader("User-Agent", "" + System.getProperties().getProperty("http.agent"));
                } else {
                    httpGet.setHeader("User-Agent", "" + mDefaultUserAgent);
                }

                // accept compressed data
                httpGet.addHeader("Accept-Encoding", "gzip");

                // get response
                hr = mHttpClient.execute(httpGet);
            }

            // response
            InputStream in = hr.getEntity().getContent();

            // check the header if the stream is compressed
            Header contentEncoding = hr.getFirstHeader("Content-Encoding");
            // Only a gzip Content-Encoding is unwrapped; any other encoding reaches the listener
            // as raw bytes.
            if (contentEncoding != null
                    && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);
            }

            // read stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 * 64];
            int r = 0;

            while (r != -1) {
                r = in.read(buf);
                if (r != -1) {
                    baos.write(buf, 0, r);
                }
            }
            in.close();

            // ISO-8859-1 maps each byte to exactly one char, so the body passes through unchanged
            // and its bytes can be recovered to decode with the real charset.
            result = new String(baos.toByteArray(), "ISO-8859-1");
            state = true;

        } catch (Exception e) {
            // On any failure, including a timeout or an abort from cancel, the listener gets false
            // and the exception itself as data.
            result = e;
        }

        // The callback runs on whichever thread executed run(): the request's own thread, the
        // queue worker, or a direct caller.
        if (mListener != null && !mIsCanceled) {
            mListener.onHttpFinish(state, result, mTag);
        }
    }

    public void start() {
        super.start();
    }

    public void startOnQueue() {
        // Adding and the worker's last look at an empty queue hold the queue's lock, so a request
        // added as the worker stops starts a new one.
        synchronized (mQueue) {
            mQueue.add(this);

            if (!mIsQueueRunning) {
                mIsQueueRunning = true;

                // start
                (new Thread() {

                    public void run() {
                        while (true) {
                            synchronized (mQueue) {
                                if (mQueue.size() == 0) {
                                    mIsQueueRunning = false;
                                    break;
                                }
                            }
                            try {
                                // mQueue is a Vector, so remove(0) synchronizes on its own. The
                                // catch also absorbs the error thrown if clearQueue emptied the
                                // queue after the size check; the loop then finds the queue empty
                                // and exits.
                                mQueue.remove(0).run();
                            } catch (Exception e) {
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Only the request type built in run is non-null, so aborting the other throws
     * NullPointerException, which its catch absorbs. Cancelling before run starts only sets the
     * flag: the request is still sent, but its callback is skipped.
     */
    public void cancel() {
        mIsCanceled = true;

        try {
            httpPost.abort();
        } catch (Exception e) {
        }

        try {
            httpGet.abort();
        } catch (Exception e) {
        }


    }

    List<NameValuePair> mParam;
    private int iMethod;
    private boolean mIsCanceled;
}
