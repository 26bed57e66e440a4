// Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver: declared in the app's manifest
// for GCM's REGISTRATION and RECEIVE broadcasts, it starts the app's GCMBaseIntentService subclass with each.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The library starts the class named .GCMIntentService by name instead of searching the
		// manifest.
		ComponentName service = GCMRegistrar.findService(context);
		if (service != null)
			context.startService(new Intent(intent).setComponent(service));
	}
}
