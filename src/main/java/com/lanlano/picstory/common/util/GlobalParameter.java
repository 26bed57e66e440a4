package com.lanlano.picstory.common.util;

import android.util.DisplayMetrics;

/**
 * Process-wide values shared between screens.
 */
public class GlobalParameter {

	/**
	 * Screen metrics, set by PicstoryApplication at start.
	 */
	public static DisplayMetrics mScreensize;

	/**
	 * Subscriber id sent with the device info; filled by Tools.getPhoneID. Empty when unknown.
	 */
	public static String mImsi = "";

	/**
	 * The device's public IP address as answered by the IP lookup; empty until it has answered.
	 * The nearby feed uses it when no country code is known.
	 */
	public static String mPublicIp = "";

	/**
	 * 1 asks ProfileScreen to reload its lists on its next resume; it sets it back to 0.
	 */
	public static int flagRefreshProfileScreen = 0;

	/**
	 * 1 once the comment list has been requested, so avatars are drawn as circles.
	 */
	public static int flagImageDrawableCircle = 0;
}
