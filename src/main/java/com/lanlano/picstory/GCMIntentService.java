/*
 * Each callback of the GCM base service is passed straight on to the PushManager singleton with
 * its context, so registration ids, messages and errors are all handled there.
 */
package com.lanlano.picstory;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.lanlano.picstory.module.notification.PushManager;

/**
 * The app's GCM intent service (GCM looks for <package>.GCMIntentService): hands registration,
 * unregistration, messages and errors to PushManager.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base class is given the sender id that GCM registration uses.
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		PushManager.getInstance().onRegistered(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		PushManager.getInstance().onUnregistered(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		PushManager.getInstance().onMessage(context, intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		PushManager.getInstance().onError(context, errorId);
	}
}
