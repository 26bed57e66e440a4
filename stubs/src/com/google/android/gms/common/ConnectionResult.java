// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the result codes used here.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
