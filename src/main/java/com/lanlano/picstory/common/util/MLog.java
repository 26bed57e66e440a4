/*
 * DEBUG is public and mutable, so info logging can be turned off at run time. "" + msg turns a
 * null message into "null".
 */
package com.lanlano.picstory.common.util;

import android.util.Log;

/**
 * Log wrapper used across the app. Info lines are written only while DEBUG is on; errors always.
 */
public class MLog {

	public static boolean DEBUG = true;

	public static void i(String tag, String msg) {
		if (DEBUG)
			Log.i(tag, "" + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
