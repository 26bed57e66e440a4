package com.lanlano.picstory.network;

import com.android.volley.Response;

/**
 * One object that takes both the answer and the error of a request, so it can be passed as
 * both listeners (see NetworkManager.getApi).
 */
public abstract class DefaultListener<T> implements Response.Listener<T>, Response.ErrorListener {
}
