/*
 * Receives an Http result: the String body on success, otherwise the Exception.
 */
package com.lanlano.ad.util;

public interface HttpListener {
	public void onHttpFinish(boolean success, Object data, Object tag);
}
