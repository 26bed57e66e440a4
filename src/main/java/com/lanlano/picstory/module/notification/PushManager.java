/*
 * Registers the device for Google Cloud Messaging (GCM) push, reports the registration ID and the
 * user's push preferences to the server, and turns incoming push intents into stored
 * notifications. registerPush either asks GCM for a new ID or, when one is already cached, posts
 * it straight away. A newly issued ID comes in through onRegistered, which stores it and posts in
 * the same way. mRegistrationID is the state these three methods share. onMessage copies the
 * intent extras into a NotificationData, fetches the sender's profile, and the profile listener
 * adds the nickname and avatar before handing the record to NotificationManager.
 */
package com.lanlano.picstory.module.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.module.profile.ProfileManager;
import com.lanlano.picstory.module.setting.SettingManager;
import com.lanlano.picstory.module.user.UserProfileData;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class PushManager {

	private static final String		TAG				= PushManager.class.getSimpleName();

	/**
	 * Single shared instance, created on the first getInstance call and reused after that.
	 */
	private static PushManager		mInstance		= null;
	/**
	 * Holds the last ID read from GCMRegistrar or delivered to onRegistered; while it is empty,
	 * postUpdatePush leaves pushInfo out of the request.
	 */
	private String					mRegistrationID	= "";

	/**
	 * Private, so instances come only from getInstance.
	 */
	private PushManager() {}

	public static PushManager getInstance() {
		MLog.i(TAG, "getInstance");
		if (mInstance == null) {
			mInstance = new PushManager();
		}
		return mInstance;
	}

	public void registerPush() {
		MLog.i(TAG, "registerPush");
		try {
			// These checks throw when the device lacks GCM support or the manifest is not set up
			// for it; the catch below then ends the call without registering or posting.
			GCMRegistrar.checkDevice(Tools.getAppContext());
			GCMRegistrar.checkManifest(Tools.getAppContext());
			mRegistrationID = GCMRegistrar.getRegistrationId(Tools.getAppContext());
			MLog.i(TAG, "mRegistrationID=" + mRegistrationID);
			// An empty ID means the device is not registered yet; register only starts the
			// request, and the new ID is expected through onRegistered, which then posts it.
			if (mRegistrationID.equals("")) {
				GCMRegistrar.register(Tools.getAppContext(), "YOUR_GCM_SENDER_ID");
			} else {
				postUpdatePush();
			}
		} catch (Exception e) {
			MLog.e(TAG, "Register Push Exception=" + e.toString());
			e.printStackTrace();
		}
	}

	public void onError(Context context, String errorId) {
		MLog.e(TAG, "onError=" + errorId);
	}

	public void onMessage(Context context, Intent intent) {
		MLog.i(TAG, "onMessage=" + intent.getExtras().toString());

		// type, userID and message are always copied and become null when absent; the optional
		// extras are set only when present, so the NotificationData defaults stay otherwise.
		NotificationData data = new NotificationData();
		data.type = intent.getStringExtra("type");
		data.userid = intent.getStringExtra("userID");
		if (intent.hasExtra("photoID")) {
			data.photoid = intent.getStringExtra("photoID");
		}
		if (intent.hasExtra("uniqueID")) {
			data.uniqueid = intent.getStringExtra("uniqueID");
		}
		data.message = intent.getStringExtra("message");
		if (intent.hasExtra("asset")) {
			data.asset = intent.getStringExtra("asset");
		}
		if (intent.hasExtra("url")) {
			data.url = intent.getStringExtra("url");
		}
		// Stamped with the time of receipt on this device, not the time the server sent it.
		data.date = new Date();
		// The notification is stored only after the profile lookup answers with status OK; if the
		// lookup fails, the message is not recorded.
		ProfileManager.getUserProfile(data.userid, null, responseProfileDataListener(context, data));
	}

	public void onRegistered(Context context, String registrationId) {
		MLog.i(TAG, "onRegistered=" + registrationId);
		// The ID is stored before posting, so postUpdatePush sees it and includes pushInfo.
		mRegistrationID = registrationId;
		postUpdatePush();
	}

	public void onUnregistered(Context context, String registrationId) {
		MLog.i(TAG, "onUnregistered=" + registrationId);
	}

	/**
	 * Builds a body such as {"sessionID":s,
	 * "pushInfo":{"appVersion":"1.2","pushAddress":id,"deviceType":"ANDROID"},
	 * "acceptPush":{"like":true,"comment":false,...}} and queues it as a POST.
	 */
	private void postUpdatePush() {

		MLog.i(TAG, "postUpdatePush");
		JSONObject js = new JSONObject();
		try {
			js.put("sessionID", Tools.getSessionID());
			if (mRegistrationID != null && mRegistrationID.length() > 0) {
				JSONObject pushInfo = new JSONObject();
				Context context = Tools.getAppContext();
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// The concatenation turns a null versionName into the text "null" rather than
				// failing.
				pushInfo.put("appVersion", "" + pInfo.versionName);
				pushInfo.put("pushAddress", mRegistrationID);
				pushInfo.put("deviceType", "ANDROID");
				js.put("pushInfo", pushInfo);
			}
			JSONObject acceptPush = new JSONObject();

			// Each preference is compared to "true" without regard to case, so "TRUE" maps to true
			// and any other stored text maps to false.
			HashMap<String, String> settingMap = SettingManager.readData();

			if (settingMap.get("like").equalsIgnoreCase("true")) {
				acceptPush.put("like", true);
			} else {
				acceptPush.put("like", false);
			}
			if (settingMap.get("comment").equalsIgnoreCase("true")) {
				acceptPush.put("comment", true);
			} else {
				acceptPush.put("comment", false);
			}
			if (settingMap.get("follow").equalsIgnoreCase("true")) {
				acceptPush.put("follow", true);
			} else {
				acceptPush.put("follow", false);
			}
			if (settingMap.get("announcement").equalsIgnoreCase("true")) {
				acceptPush.put("announcement", true);
			} else {
				acceptPush.put("announcement", false);
			}
			if (settingMap.get("viewProfile").equalsIgnoreCase("true")) {
				acceptPush.put("viewProfile", true);
			} else {
				acceptPush.put("viewProfile", false);
			}
			js.put("acceptPush", acceptPush);

			// The JSON body is sent as a string, and Gson parses the reply into PushResponse.
			CustomGsonRequest<PushResponse> mRequest = new CustomGsonRequest<PushResponse>(Request.Method.POST,
					URLConsts.URL_UPDATE_PUSH, PushResponse.class, js.toString(), updatePushListener(),
					errorUpdatePushListener());

			// HIGH priority lets Volley dispatch this request ahead of normal-priority requests
			// already waiting in the queue.
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {}
	}

	private Response.Listener<PushResponse> updatePushListener() {
		return new Response.Listener<PushResponse>() {

			@Override
			public void onResponse(PushResponse response) {
				MLog.i(TAG, "updatePushListener = " + response.toString());
			}
		};
	}

	private Response.ErrorListener errorUpdatePushListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorUpdatePushListener  = " + error.toString());
			}
		};
	}

	/**
	 * Captures the context and the partly filled record, so the profile reply can complete that
	 * record.
	 */
	public Response.Listener<UserProfileData> responseProfileDataListener(final Context context,
			final NotificationData notificationData) {

		return new Response.Listener<UserProfileData>() {

			@Override
			public void onResponse(UserProfileData response) {
				if (response.getStatus().equals("OK"))
				{
					MLog.i(TAG,
							"status ->" + response.getStatus() + "--" + response.getUsers().getID() + "--"
									+ response.getUsers().getNickName() + "--" + response.isFollow());
					notificationData.nickname = response.getUsers().getNickName();
					notificationData.avatarID = response.getUsers().getAvatarID();
					NotificationManager.getInstance(context).addNotification(notificationData);
				}
				else
				{
					MLog.i(TAG, "invalid Error " + response.getStatus());
				}

			}
		};
	}

	/**
	 * Gson maps the reply fields status and errorMessage onto this class; it is used only for
	 * logging.
	 */
	class PushResponse {

		@SerializedName("status")
		private String	status;

		@SerializedName("errorMessage")
		private String	errorMessage;

		public void setStatus(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			return this.getClass().getName() + " [status=" + status + ", errorMessage=" + errorMessage + "]";
		}
	}

}
