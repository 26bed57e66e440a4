// Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar: registration ids are made on the
// device and answered as GCM does, in a REGISTRATION broadcast to the app (its GCMBroadcastReceiver).
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** GCM needs Android 2.2 (API 8) or later. */
	public static void checkDevice(Context context) {
		// The library also throws when the Google Services Framework package is not installed;
		// only the API level is checked here.
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
	}

	/** The manifest must declare a service that extends GCMBaseIntentService. */
	public static void checkManifest(Context context) {
		// The library checks the declared permissions and the receivers for the GCM actions; this
		// stub looks only for a service.
		if (findService(context) == null)
			throw new IllegalStateException("No GCMBaseIntentService subclass declared in the manifest");
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	/** Makes a registration id and broadcasts it to the app, as the GCM registration answer does. */
	public static void register(Context context, String... senderIds) {
		checkManifest(context);
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	static ComponentName findService(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			if (services != null)
				for (ServiceInfo s : services)
					if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(s.name)))
						return new ComponentName(context.getPackageName(), s.name);
		} catch (PackageManager.NameNotFoundException e) {
		} catch (ClassNotFoundException e) {
		}
		return null;
	}
}
