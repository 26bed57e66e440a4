// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient: an advertising
// id made on the device once and kept in the app's preferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

	public static final class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) {
		// Any thread may call this here, whereas Play services throws IllegalStateException on the
		// main thread.
		SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		String id = prefs.getString("adid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("adid", id).commit();
		}
		return new Info(id);
	}
}
