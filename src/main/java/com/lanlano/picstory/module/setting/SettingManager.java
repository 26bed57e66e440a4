/*
 * Stores the app settings as a string map, serialized with Gson into one SharedPreferences entry,
 * and performs the server logout. readData returns the stored map, or a default map with three
 * extra flags when nothing has been saved. logout posts the session ID through the Volley request
 * queue. On status "OK" it clears the Facebook session, the WebView cookies, two stored keys in
 * the default preferences and the notifications. It then resets the settings to the defaults,
 * saves null profile and login data, and notifies the listener.
 */
package com.lanlano.picstory.module.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.notification.NotificationManager;
import com.lanlano.picstory.module.profile.ProfileManager;
import com.lanlano.picstory.module.user.UsersData;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SettingManager {
	/**
	 * Name of the preferences file; the whole settings map lives under the single entry "GSON".
	 */
	private static final String key = "SETTING_PREF";

	private static final String TAG = "SettingManager";

	/**
	 * Save data into sharedPreference.
	 */
	public static void saveData(HashMap<String, String> param) {
		// Each call replaces the whole stored map. commit() writes synchronously, so a readData
		// call made right afterwards sees the new values.
		Gson gson = new GsonBuilder().create();

		String jsonString = gson.toJson(param);
		MLog.i(TAG, "setting json string = " + jsonString);
		SharedPreferences mPrefs = Tools.getAppContext()
		        .getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("GSON", jsonString);
		edit.commit();

		MLog.i(TAG, "Save setting string, key = " + key);

	}

	/**
	 * Read data from sharedPreference.
	 */
	public static HashMap<String, String> readData() {

		HashMap<String, String> restoreObj = new HashMap<String, String>();
		Gson gson = new GsonBuilder().create();

		SharedPreferences mPrefs = Tools.getAppContext()
		        .getSharedPreferences(key, Context.MODE_PRIVATE);

		String jsonString = mPrefs.getString("GSON", "");

		// An empty string means nothing has been saved yet.
		if (jsonString.length() != 0) {
			Type mapType = new TypeToken<HashMap<String, String>>() {
			}.getType();

			// The TypeToken lets the JSON come back as HashMap<String, String>.
			restoreObj = gson.fromJson(jsonString, mapType);
		} else {
			// Create Default Data
			restoreObj = SettingManager.createDefaultData();
			// These three flags are added only to defaults built here. The map saved at logout by
			// saveData(createDefaultData()) lacks them, so a later readData returns that map
			// without these keys.
			restoreObj.put("homeTutorialShown", "false");
			restoreObj.put("editTutorialShown", "false");
			restoreObj.put("accountWarned", "false");
		}

		// Only logs each entry; the map is returned unchanged.
		Iterator<Map.Entry<String, String>> it = restoreObj.entrySet()
		        .iterator();

		while (it.hasNext()) {
			Map.Entry<String, String> pairs = it
			        .next();
			MLog.i(TAG, "setting json | " + pairs.getKey() + " = "
			        + pairs.getValue());
		}

		return restoreObj;
	}
	public static void logout(final OnLogoutListener listener) {

		final String url = "https://www.photoapp.example/user/logout";

		JSONObject js = new JSONObject();

		try {
			// If building or queueing the request throws, the exception is swallowed and neither
			// listener method runs.
			js.put("sessionID", Tools.getSessionID());

			CustomGsonRequest<UsersData> logoutReq = new CustomGsonRequest<UsersData>(
			        Request.Method.POST, url, UsersData.class,
			        js.toString(), new Response.Listener<UsersData>() {

				        @Override
				        public void onResponse(UsersData response) {

					        MLog.i(TAG, "post update profile = "
					                + response.getStatus());

					        // Only status "OK" clears local state and reaches onLogoutComplete.
					        // Any other status goes to onError with the server's message.
					        if (response.getStatus().equals("OK")) {
						        // Each cleanup step has its own try, so a failure in one step does
						        // not stop the later steps or the reset of settings.
						        try {
							        Session session = Session
							                .getActiveSession();
							        session.closeAndClearTokenInformation();
						        } catch (Exception e) {
						        }

						        try {
						        	// The CookieSyncManager instance is created before
						        	// CookieManager is used; every WebView cookie is removed and
						        	// then two stored keys are removed from the default
						        	// preferences.
						        	CookieSyncManager.createInstance(Tools.getAppContext());
						        	CookieManager cookieManager = CookieManager.getInstance();
						        	cookieManager.removeAllCookie();
						        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Tools.getAppContext());
						         SharedPreferences.Editor prefEditor =  pref.edit();
						         prefEditor.remove("twitter key");
						         prefEditor.remove("twitter secret");
						         prefEditor.commit(); // commit changes
						        	
						        } catch(Exception e){
						        	e.printStackTrace();
						        }
						        
						        try{
						        	NotificationManager.getInstance(Tools.getAppContext()).clearAllNotification();
						        }catch(Exception e){		        	
						        	
						        }

						        // Local state is reset only after the server has accepted the
						        // logout: settings go back to createDefaultData, and the profile
						        // and login data are saved as null.
						        saveData(createDefaultData());
						        ProfileManager.saveProfileData(null);
						        LoginManager.getInstance().saveData(null);

						        listener.onLogoutComplete(response
						                .getStatus());
					        } else {
						        // Any status other than "OK" reaches onError with the server's
						        // error message and leaves all local state untouched.
						        listener.onError(response.getErrorMessage());
					        }

				        }
			        }, new Response.ErrorListener() {
				        @Override
				        public void onErrorResponse(VolleyError error) {
					        MLog.i(TAG, "post Error Comment = "
					                + error.toString());
					        // Transport or parse failures report VolleyError.toString() rather
					        // than a server message.
					        listener.onError(error.toString());

				        }
			        });

			// HIGH priority lets the queue dispatch this request ahead of waiting requests of
			// lower priority.
			logoutReq.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(logoutReq);
		} catch (Exception e) {
		}
	}

	/**
	 * For each request that gets a response, one of these two methods is called.
	 */
	public interface OnLogoutListener {
		void onLogoutComplete(String status);

		void onError(String message);
	}

	private static HashMap<String, String> createDefaultData() {
		// Defaults turn on every notification type and its switch, along with "save", and turn off
		// sharing and "private".
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("like", "true");
		data.put("comment", "true");
		data.put("follow", "true");
		data.put("announcement", "true");
		data.put("viewProfile", "true");
		data.put("likeOnOff", "true");
		data.put("commentOnOff", "true");
		data.put("followOnOff", "true");
		data.put("announcementOnOff", "true");
		data.put("viewProfileOnOff", "true");
		data.put("shareFacebook", "false");
		data.put("shareTwitter", "false");
		data.put("private", "false");
		data.put("save", "true");

		return data;
	}
}
