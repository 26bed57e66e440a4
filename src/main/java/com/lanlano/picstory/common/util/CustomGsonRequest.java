/*
 * Volley asks each request for its body, content type and priority when it queues or sends it.
 * This subclass answers those from its fields, while GsonRequest parses the answer.
 */
package com.lanlano.picstory.common.util;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * GsonRequest that sends a JSON text as the request body, as every call to the app's API does
 * (POST with a JSON object holding sessionID and the call's fields). Answers are not cached,
 * since the same URL answers differently for each body.
 */
public class CustomGsonRequest<T> extends GsonRequest<T> {

	private static final String PROTOCOL_CHARSET = "utf-8";

	private final String mBody;
	private Priority mPriority = Priority.NORMAL;

	public CustomGsonRequest(int method, String url, Class<T> clazz, String body,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, clazz, listener, errorListener);
		mBody = body;
		setShouldCache(false);
	}

	/**
	 * Order of this request among those waiting in the queue; NORMAL unless set.
	 */
	public void setPriority(Priority priority) {
		// Volley orders a request when it is added to the queue, so set the priority before adding
		// it.
		mPriority = priority;
	}

	@Override
	public Priority getPriority() {
		return mPriority;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=" + PROTOCOL_CHARSET;
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body sends none. The text is encoded as UTF-8 to match the content type, a
			// charset every JVM supports, so the catch is not reached.
			return mBody == null ? null : mBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
