/*
 * Volley calls parseNetworkResponse on a worker thread and deliverResponse on the main thread.
 * Gson turns the body into T in between, using one instance shared by every request.
 */
package com.lanlano.picstory.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * Volley request whose JSON answer is turned by Gson into an instance of the given class and
 * handed to the listener. An answer Gson can't read, like any network error, goes to the error
 * listener.
 */
public class GsonRequest<T> extends Request<T> {

	/**
	 * Gson instances are thread-safe, so network threads can share this one.
	 */
	protected static final Gson gson = new Gson();

	private final Class<T> mClass;
	private final Response.Listener<T> mListener;

	public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mClass = clazz;
		mListener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Charset from the Content-Type header, else UTF-8.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			T result = gson.fromJson(json, mClass);
			// Cache headers come from the response, so a request that allows caching follows the
			// server's headers.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		// A null listener simply drops the result.
		if (mListener != null)
			mListener.onResponse(response);
	}
}
