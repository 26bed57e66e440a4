/*
 * Keeps the app's single signed-in Owner and runs its account calls to the server: email login,
 * sign-up, forgot password, session check, and Facebook or Twitter login and linking. The owner is
 * read once from private SharedPreferences as Gson JSON and written back by saveData after each
 * successful login or sign-up. Social flows run SocialAuthAdapter authorization, then
 * ResponseListener fetches the profile through ProfileDataListener, which hands ids and tokens to
 * setFbData, setTwitterData or updateTwitterData. Each server call posts a JSON body on Volley's
 * queue, and results go to whichever On...Listener the caller set beforehand.
 */
package com.lanlano.picstory.module.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.CustomGsonRequest;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.notification.PushManager;
import com.lanlano.picstory.module.post.PhotoShareActivity;
import com.lanlano.picstory.module.setting.SettingScreen;

import java.lang.reflect.Type;

import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONObject;

public class LoginManager {

	private final String TAG = getClass().getSimpleName();

	// SharePreference name
	private final String key = "OWNER_PREF";

	/**
	 * Replaced by each loginByFacebook, loginByTwitter and updateWithTwitter call; the nested
	 * listeners read it back to reach the current provider's access grant and to fetch the
	 * profile, so only the most recently started flow's adapter is reachable.
	 */
	private SocialAuthAdapter socialAuthAdapter;
	/**
	 * The one in-memory owner shared by all flows; social data, session ID and user id are written
	 * onto it, and saveData also replaces it with the object passed in.
	 */
	private Owner owner;
	/**
	 * Created lazily by getInstance; because the constructor reads stored preferences,
	 * Tools.getAppContext must already return a context when the first call is made.
	 */
	private static LoginManager mInstance = null;
	/**
	 * True only when an owner exists and carries a session ID, which comes from a successful login
	 * or sign-up reply or from the JSON restored at startup.
	 */
	public boolean isLoggedIn() {
		return LoginManager.getInstance().getOwner() != null && LoginManager.getInstance().getOwner().getSessionID() != null;
	}
	public static LoginManager getInstance(){
		if (mInstance == null) {
			mInstance = new LoginManager();
		}
		return mInstance;
	}
	/**
	 * Restores the owner from the "GSON" string in the OWNER_PREF preferences; a missing or empty
	 * string yields a fresh Owner instead of a parsed one.
	 */
	private LoginManager(){
		Gson gson = new GsonBuilder().create();
		SharedPreferences sharedPref = Tools.getAppContext().getSharedPreferences(key, Context.MODE_PRIVATE);
		String json = sharedPref.getString("GSON", "");
		if(json.length()!=0){
			// The TypeToken gives Gson the target type; for a plain, non-generic class this is the
			// same as passing Owner.class.
			Type userType = new TypeToken<Owner>(){}.getType();
			owner = gson.fromJson(json, userType);
		}else{
			owner = new Owner();
		}
	}
	/**
	 * Replaces the in-memory owner only; nothing reaches preferences until saveData runs.
	 */
	public void setOwner(Owner o){
		owner = o;
	}
	public Owner getOwner(){
		return owner;
	}
	/**
	 * -------------------------------Login Social
	 */
	// Handle Facebook data
	public void setFbData(Context ctx, String id, String accessToken,String fullName) {
		// ProfileDataListener calls this once the Facebook profile arrives; only whether the token
		// is present is logged, never its value.
		MLog.i(TAG, "setFbData");
		MLog.i(TAG, "id=" + id);
		MLog.i(TAG, "accessToken set=" + (accessToken != null));
		MLog.i(TAG, "fullName=" + fullName);

		FacebookData fbData = new FacebookData(id, accessToken, fullName);
		if (owner == null)
			owner = new Owner();
		// The data goes on the singleton owner itself, so it stays there even if the server later
		// rejects the login.
		owner.setFbData(fbData);
		// isFb true makes the login reply report through onFacebookComplete; postLoginSocial sends
		// every social block the owner holds, so any earlier Twitter data is sent along too.
		postLoginSocial(ctx, owner, true);
	}

	/**
	 * Starts Facebook authorization with _todo 0, so the resulting profile is treated as a login;
	 * unlike the Twitter flows, no progress dialog is shown here.
	 */
	public void loginByFacebook(Context ctx) {
		MLog.i(TAG, "loginByFacebook");
		ResponseListener listener = new ResponseListener(0);
		listener.setCtx(ctx);
		socialAuthAdapter = new SocialAuthAdapter(listener);
		// Add FACEBOOK Provider
		socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.FACEBOOK, R.drawable.facebook);
		// Login with FACEBOOK
		socialAuthAdapter.authorize(ctx, SocialAuthAdapter.Provider.FACEBOOK);
	}

	// Handle Twitter data

	public void loginByTwitter(Context ctx) {
		MLog.i(TAG, "loginByTwitter");
		// The dialog is closed by ResponseListener on back, cancel, completion or error, or by
		// ProfileDataListener when the profile or its error arrives.
		Tools.showCancelableProgressDialog(ctx.getString(R.string.pleasewait), ctx);

		ResponseListener listener = new ResponseListener(0);
		listener.setCtx(ctx);
		socialAuthAdapter = new SocialAuthAdapter(listener);
		// Add Twitter Provider
		socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		// Sets the redirect the Twitter provider uses to finish authorization; updateWithTwitter
		// sets the same value.
		socialAuthAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://www.studio.example");

		// Login with Twitter
		socialAuthAdapter.authorize(ctx, SocialAuthAdapter.Provider.TWITTER);
	}

	// Save owner in SharePreference in GSON
	public void saveData(Owner o) {
		// The in-memory owner becomes o before serializing, so getOwner returns the saved object
		// afterwards.
		MLog.i(TAG, "saveData");
		owner = o;
		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(owner);
		MLog.i(TAG, "owner json length = " + json.length());
		SharedPreferences sharedPref = Tools.getAppContext().getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("GSON", json);
		// commit writes synchronously, so the JSON is stored before push registration starts.
		editor.commit();
		MLog.i(TAG, "Save owner string, key = " + key);
		// Push registration runs after every successful login or sign-up, since each of those
		// paths calls saveData.
		PushManager.getInstance().registerPush();
	}

	/**
	 * Reached from a Twitter login and, after the server accepts a link, from updateTwitterData;
	 * in both cases it stores the data on the owner and posts a full social login with isFb false.
	 */
	private void setTwitterData(Context ctx, String id, String token, String secretToken,String fullName) {
		MLog.i(TAG, "setTwitterData");
		MLog.i(TAG, "Secret token set=" + (secretToken != null));
		MLog.i(TAG, "token set=" + (token != null));
		MLog.i(TAG, "id=" + id);
		MLog.i(TAG, "Full Name=" + fullName);

		TwitterData twData = new TwitterData(id, token, secretToken, fullName);
		if (owner == null)
			owner = new Owner();
		owner.setTwData(twData);
		postLoginSocial(ctx, owner, false);
	}

	/**
	 * Social auth failures go to the login listener, including those from the Twitter linking flow
	 * that updateWithTwitter starts.
	 */
	private void setSocialError(String msg) {
		if (onLoginListener != null)
			onLoginListener.onError(msg);
	}

	public interface OnCheckSessionListener {
		public void onCheckSessionComplete(String status, String errorMessage);
		public void onError(String message);
	}

	/**
	 * Each listener slot holds one listener; setting a new one replaces the old, and while a slot
	 * is null the matching results are dropped without notice.
	 */
	OnCheckSessionListener onCheckSessionListener = null;
	public void setCheckSessionListener(OnCheckSessionListener listener) {
		this.onCheckSessionListener = listener;
	}
	public interface OnForgotPasswordListener {
		public void onForgotPasswordComplete(String status, String errorMessage);
		public void onError(String message);
	}
	OnForgotPasswordListener onForgotPasswordListener = null;
	public void setOnForgotPasswordListener(OnForgotPasswordListener listener) {
		this.onForgotPasswordListener = listener;
	}
	/**
	 * On success the owner is handed over after its session ID and user id have been saved.
	 */
	public interface OnSignUpListener {
		public void onEmailComplete(Owner owner);
		public void onError(String message);
	}
	OnSignUpListener onSignUpListener = null;
	public void setOnSignUpListener(OnSignUpListener listener) {
		this.onSignUpListener = listener;
	}
	/**
	 * Social logins pick onFacebookComplete or onTwitterComplete by the isFb flag, email logins
	 * use onEmailComplete, and server, network and social auth errors all arrive through onError.
	 */
	public interface OnLoginListener {
		public void onFacebookComplete(Owner owner);
		public void onTwitterComplete(Owner owner);
		public void onEmailComplete(Owner owner);
		public void onError(String message);
	}
	OnLoginListener onLoginListener = null;
	public void setOnLoginListener(OnLoginListener listener) {
		this.onLoginListener = listener;
	}

	/**
	 * Results of linking Facebook or Twitter to the signed-in account through the update-profile
	 * call.
	 */
	public interface OnUpdateListener {
		public void onUpdateFacebookComplete();
		public void onUpdateTwitterComplete();
		public void onError(String message);
	}
	OnUpdateListener onUpdateListener = null;
	public void setOnUpdateListener(OnUpdateListener listener) {
		this.onUpdateListener = listener;
	}
	/**
	 * Receives the profile fetched after authorization and routes it by provider id; Facebook
	 * profiles always go to setFbData, while for Twitter _todo 0 means login and any other value
	 * means linking to the current account.
	 */
	private final class ProfileDataListener implements SocialAuthListener<Profile> {

		private Context ctx;

		int _todo;

		ProfileDataListener(int todo) {
			super();
			_todo = todo;
		}

		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}

		public Context getCtx() {
			return ctx;
		}

		@Override
		public void onError(SocialAuthError socialAuthError) {
			// Closes the dialog shown by the Twitter flows before reporting through the login
			// listener.
			Tools.dismissProgressDialog();
			setSocialError(socialAuthError.getMessage());
		}

		@Override
		public void onExecute(String providerName, Profile profileMap) {

			Tools.dismissProgressDialog();

			// The provider id is compared without regard to case; a profile from any other
			// provider is ignored.
			if (profileMap.getProviderId().equalsIgnoreCase("facebook")) {
				// The Facebook access token is the key of the current provider's access grant,
				// read from the shared socialAuthAdapter.
				setFbData(this.getCtx(), profileMap.getValidatedId(), socialAuthAdapter.getCurrentProvider().getAccessGrant().getKey(), profileMap.getFullName());
			} else if (profileMap.getProviderId().equalsIgnoreCase("twitter")) {
				// login with twitter
				if (_todo == 0)
					setTwitterData(this.getCtx(),
							profileMap.getValidatedId(),
							socialAuthAdapter.getCurrentProvider().getAccessGrant().getKey(),
							socialAuthAdapter.getCurrentProvider().getAccessGrant().getSecret(), profileMap.getFullName());
				else {
					// update twitter data of the current owner
					updateTwitterData(this.getCtx(),
							profileMap.getValidatedId(),
							socialAuthAdapter.getCurrentProvider().getAccessGrant().getKey(),
							socialAuthAdapter.getCurrentProvider().getAccessGrant().getSecret(), profileMap.getFullName());
					// The linking screen is refreshed through its own updateTwitterStatus; any
					// other context type is left alone, and exceptions from the refresh are
					// swallowed.
					try {
						if(ctx!=null && ctx instanceof SettingScreen)
							((SettingScreen) ctx).updateTwitterStatus();
						else if(ctx!=null && ctx instanceof PhotoShareActivity)
							((PhotoShareActivity) ctx).updateTwitterStatus();
					} catch (Exception e) {
					}

				}
			}
		}

	}

	/**
	 * Listens to the SocialAuth authorization dialog and carries _todo and the context on to
	 * ProfileDataListener once authorization completes.
	 */
	private final class ResponseListener implements DialogListener {

		private Context ctx;

		int _todo;

		public ResponseListener(int todo) {
			super();
			_todo = todo;
		}

		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}

		public Context getCtx() {
			return ctx;
		}

		@Override
		public void onBack() {
			// Back or cancel only closes the dialog; no login or update listener is told.
			MLog.i(TAG, "ResponseListener onBack");
			Tools.dismissProgressDialog();
		}

		@Override
		public void onCancel() {
			MLog.i(TAG, "ResponseListener onCancel");
			Tools.dismissProgressDialog();
		}

		@Override
		public void onComplete(Bundle values) {
			Tools.dismissProgressDialog();

			// A new ProfileDataListener for each completion keeps this flow's _todo mode and
			// context.
			ProfileDataListener pl = new ProfileDataListener(_todo);
			pl.setCtx(this.getCtx());
			// Fetches the profile in the background; the result arrives in
			// ProfileDataListener.onExecute or its onError.
			socialAuthAdapter.getUserProfileAsync(pl);
		}

		@Override
		public void onError(SocialAuthError error) {
			Tools.dismissProgressDialog();
			setSocialError(error.getMessage());
		}
	}

	// Forgot password
	public void postForgotPassword(String email) {
		// Sends only the email; the reply's status and errorMessage go to onForgotPasswordListener
		// unchanged, and the owner is not touched.
		JSONObject js = new JSONObject();
		// Any exception while building the body or the request ends the call quietly: nothing is
		// queued and no listener is called.
		try {
			js.put("email", email);
			String url = "https://www.photoapp.example/user/forgotPassword";
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST, url, PostResponse.class, js.toString(),
					forgotPasswordListener(), errorForgotPasswordListener());
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}
	// Check the stored session
	public void checkSession() {
		// The session ID comes from Tools.getSessionID, not from the owner field directly.
		MLog.i(TAG, "checkSession");
		JSONObject js = new JSONObject();
		try {
			// The server replies with status and errorMessage, which are passed on as they are.
			js.put("sessionID", Tools.getSessionID());
			String url = "https://www.photoapp.example/user/checkSession";
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST, url, PostResponse.class, js.toString(),
					checkSessionListener(owner), errorCheckSessionListener());
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}

	// Get device information
	private JSONObject getDeviceInfo() throws Exception {
		// The IMSI is filled lazily: Tools.getPhoneID runs only when the cached value is null or
		// empty, and the value is then read back from GlobalParameter.mImsi.
		Context context = Tools.getAppContext();
		if(GlobalParameter.mImsi==null || GlobalParameter.mImsi.length()==0)
			Tools.getPhoneID(context, false);
		PackageInfo pInfo;
		// A failed package lookup throws here, and the callers' catch blocks absorb it, so no
		// request is sent.
		pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

		JSONObject deviceInfo = new JSONObject();

		// Prefixing with "" turns a null into the text "null", so each field is always a string;
		// for example a null versionName is sent as "null".
		deviceInfo.put("appVersion", "" + pInfo.versionName);
		deviceInfo.put("deviceID", "" + Tools.getDeviceUniqueID(Tools.getAppContext()));
		deviceInfo.put("deviceType", "ANDROID");
		deviceInfo.put("imsi", "" + GlobalParameter.mImsi);

		return deviceInfo;
	}
	// Login by Email
	public void postLoginByEmail(String email, String pwd) {

		// The body holds email, password and deviceInfo; loginEmailListener applies the reply to
		// the current owner.
		JSONObject js = new JSONObject();
		try {
			js.put("email", email);
			js.put("password", pwd);
			js.put("deviceInfo", getDeviceInfo());
			// Makes sure an owner exists before it is captured by the response listener.
			if (owner == null)
				owner = new Owner();
			String url = "https://www.photoapp.example/user/login";
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST, url, PostResponse.class, js.toString(),
					loginEmailListener(owner), errorLoginEmailListener());
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}

	// Sign Up by Email
	public void postSignUpByEmail(String nickName, String email, String pwd) {

		// Same body as the email login with nickName added.
		JSONObject js = new JSONObject();
		try {
			js.put("nickName", nickName);
			js.put("email", email);
			js.put("password", pwd);
			js.put("deviceInfo", getDeviceInfo());
			if (owner == null)
				owner = new Owner();
			String url = "https://www.photoapp.example/user/register";
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST, url, PostResponse.class, js.toString(),
					signUpEmailListener(owner), errorSignUpEmailListener());
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}
	// Post data by Social, facebook or twitter
	private void postLoginSocial(Context ctx, Owner own, boolean isFb) {
		// Builds one login body from whatever social data own holds: a facebook block, a twitter
		// block, both or neither, plus deviceInfo, sent to the same login endpoint as email login.
		JSONObject js = new JSONObject();
		try {
			// For example, after a Facebook login a later Twitter login sends both blocks, because
			// the owner keeps its fbData.
			if (own.getFbData() != null) {
				JSONObject facebook = new JSONObject();
				facebook.put("id", own.getFbData().getId());
				facebook.put("accessToken", own.getFbData().getAccessToken());
				facebook.put("nickName", own.getFbData().getNickName());
				js.put("facebook", facebook);
			}
			if (own.getTwData() != null) {
				JSONObject twitter = new JSONObject();
				twitter.put("id", own.getTwData().getId());
				twitter.put("token", own.getTwData().getToken());
				twitter.put("tokenSecret", own.getTwData().getTokenSecret());
				twitter.put("nickName", own.getTwData().getNickName());
				js.put("twitter", twitter);
			}
			js.put("deviceInfo", getDeviceInfo());
			MLog.i(TAG, "postLoginSocial, isFb = " + isFb);
			Uri.Builder uriBuilder = Uri.parse("https://www.photoapp.example/user/login").buildUpon();
			uriBuilder.build().toString();
			// Shown for both Facebook and Twitter logins while the server call runs, so ctx must
			// be able to show a dialog.
			Tools.showCancelableProgressDialog(ctx.getString(R.string.pleasewait), ctx);
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST,
					"https://www.photoapp.example/user/login", PostResponse.class, js.toString(), loginSocialListener(own, isFb), errorLoginSocialListener());
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}
	/**
	 * On an OK status, copies session ID, user id and nickname onto own and saves it, then applies
	 * any twitter or facebook data from the reply to the owner field. Those two are set after
	 * saveData, so they reach storage only on a later save. Any other status passes errorMessage
	 * to onError.
	 */
	private Response.Listener<PostResponse> loginSocialListener(final Owner own, final boolean isFb) {
		Response.Listener<PostResponse> l = new Response.Listener<PostResponse>() {
			@Override
			public void onResponse(PostResponse response) {
				MLog.i(TAG, "loginSocialListener = " + response.toString());
				// The status check ignores case, so "ok" also counts as success.
				if (response.getStatus().equalsIgnoreCase("OK")) {
					own.setSessionID(response.getSessionID());
					own.setUserId(response.getUserID());
					own.setNickname(response.getNickName());
					saveData(own);

					TwitterData twitter = response.getTwitter();
					if (twitter != null) {
						if (owner == null)
							owner = new Owner();
						owner.setTwData(twitter);
					}
					FacebookData facebook = response.getFacebook();
					if (facebook != null) {
						if (owner == null)
							owner = new Owner();
						owner.setFbData(facebook);
					}
					if (onLoginListener != null) {
						if (isFb)
							onLoginListener.onFacebookComplete(getOwner());
						else
							onLoginListener.onTwitterComplete(getOwner());
					}
				} else {

					if (onLoginListener != null) {
						onLoginListener.onError(response.getErrorMessage());
					}

				}
			}
		};
		return l;
	}
	/**
	 * Volley network or parse failures reach onLoginListener.onError as the error's toString text.
	 */
	private Response.ErrorListener errorLoginSocialListener() {
		Response.ErrorListener l = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorLoginSocialListener  = " + error.toString());

				if (onLoginListener != null) {
					onLoginListener.onError(error.toString());
				}
			}
		};
		return l;
	}


	private Response.Listener<PostResponse> forgotPasswordListener() {
		Response.Listener<PostResponse> l = new Response.Listener<PostResponse>() {
			@Override
			public void onResponse(PostResponse response) {
				MLog.i(TAG, "forgotPasswordListener = " + response.toString());
				if (onForgotPasswordListener != null) {
					onForgotPasswordListener.onForgotPasswordComplete(response.getStatus(), response.getErrorMessage());
				}
			}
		};
		return l;
	}
	private Response.ErrorListener errorForgotPasswordListener() {
		Response.ErrorListener l = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorForgotPasswordListener  = " + error.toString());
				if (onForgotPasswordListener != null) {
					// The text passed on is VolleyError's toString, not a server errorMessage.
					onForgotPasswordListener.onError(error.toString());
				}
			}
		};
		return l;
	}
	/**
	 * Passes status and errorMessage through without changing the owner or the stored session,
	 * whatever the status says.
	 */
	private Response.Listener<PostResponse> checkSessionListener(final Owner own) {
		Response.Listener<PostResponse> l = new Response.Listener<PostResponse>() {
			@Override
			public void onResponse(PostResponse response) {
				MLog.i(TAG, "checkSessionListener = " + response.toString());
				if (onCheckSessionListener != null) {
					onCheckSessionListener.onCheckSessionComplete(response.getStatus(), response.getErrorMessage());
				}
			}
		};
		return l;
	}
	/**
	 * Network failures of checkSession are only logged; no listener is called, so callers get
	 * neither a completion nor an error in that case.
	 */
	private Response.ErrorListener errorCheckSessionListener() {
		Response.ErrorListener l = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorCheckSessionListener  = " + error.toString());
			}
		};
		return l;
	}


	/**
	 * Same success handling as the social listener, except that, when a login listener is set, it
	 * closes the progress dialog before notifying and always reports onEmailComplete.
	 */
	private Response.Listener<PostResponse> loginEmailListener(final Owner own) {
		Response.Listener<PostResponse> l = new Response.Listener<PostResponse>() {
			@Override
			public void onResponse(PostResponse response) {
				MLog.i(TAG, "loginEmailListener = " + response.toString());
				if (response.getStatus().equalsIgnoreCase("OK")) {
					own.setSessionID(response.getSessionID());
					own.setUserId(response.getUserID());
					own.setNickname(response.getNickName());
					saveData(own);

					TwitterData twitter = response.getTwitter();
					if (twitter != null) {
						if (owner == null)
							owner = new Owner();
						owner.setTwData(twitter);
					}
					FacebookData facebook = response.getFacebook();
					if (facebook != null) {
						if (owner == null)
							owner = new Owner();
						owner.setFbData(facebook);
					}
					if (onLoginListener != null) {
						Tools.dismissProgressDialog();
						onLoginListener.onEmailComplete(getOwner());
					}
				} else {
					if (onLoginListener != null) {
						Tools.dismissProgressDialog();
						onLoginListener.onError(response.getErrorMessage());
					}
				}
			}
		};
		return l;
	}
	private Response.ErrorListener errorLoginEmailListener() {
		Response.ErrorListener l = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorLoginEmailListener  = " + error.toString());

				if (onLoginListener != null) {
					onLoginListener.onError(error.toString());
				}
			}
		};
		return l;
	}


	/**
	 * On OK it stores the session ID and user id and saves; the nickname and social data in the
	 * reply are not applied here.
	 */
	private Response.Listener<PostResponse> signUpEmailListener(final Owner own) {
		Response.Listener<PostResponse> l = new Response.Listener<PostResponse>() {
			@Override
			public void onResponse(PostResponse response) {
				MLog.i(TAG, "signUpEmailListener = " + response.toString());
				if (response.getStatus().equalsIgnoreCase("OK")) {
					own.setSessionID(response.getSessionID());
					own.setUserId(response.getUserID());
					saveData(own);

					if (onSignUpListener != null) {
						onSignUpListener.onEmailComplete(getOwner());
					}
				} else {
					if (onSignUpListener != null) {
						onSignUpListener.onError(response.getErrorMessage());
					}
				}
			}
		};
		return l;
	}
	/**
	 * Failures reach onSignUpListener, not the login listener.
	 */
	private Response.ErrorListener errorSignUpEmailListener() {
		Response.ErrorListener l = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.i(TAG, "errorSignUpEmailListener  = " + error.toString());

				if (onSignUpListener != null) {
					onSignUpListener.onError(error.toString());
				}
			}
		};
		return l;
	}

	// -------------------------------Login Social

	// -------------------------------Update Social
	// Update Facebook data for owner
	public void updateFbData(final Context ctx, final String id, final String accessToken,final String fullName) {
		// Links Facebook to the signed-in account using Tools.getSessionID; the owner changes only
		// after an OK reply and only while an update listener is set, because the status check
		// sits inside the listener null check.
		MLog.i(TAG, "updateFbData");
		MLog.i(TAG, "id=" + id);
		MLog.i(TAG, "accessToken set=" + (accessToken != null));
		MLog.i(TAG, "fullName=" + fullName);

		JSONObject js = new JSONObject();
		try {
			JSONObject facebook = new JSONObject();
			facebook.put("id", id);
			facebook.put("accessToken", accessToken);

			js.put("facebook", facebook);
			js.put("sessionID", Tools.getSessionID());
			// Only the id and token are sent. Once the server accepts them the owner keeps them
			// (with fullName), where checkToken and the settings screen look for them.
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST,
					"https://www.photoapp.example/user/updateProfile", PostResponse.class, js.toString(), new Response.Listener<PostResponse>() {
				@Override
				public void onResponse(PostResponse response) {
					if (onUpdateListener != null) {
						if (response.getStatus().equalsIgnoreCase("OK")) {
							// getOwner returns whichever owner is current when the reply arrives,
							// not necessarily the one present at call time.
							getOwner().setFbData(new FacebookData(id, accessToken, fullName));
							onUpdateListener.onUpdateFacebookComplete();
						} else {
							onUpdateListener.onError(response.getErrorMessage());
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

					if (onUpdateListener != null) {
						onUpdateListener.onError(error.toString());
					}

				}
			});
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}


	/**
	 * Same authorization as loginByTwitter but with _todo 1, so the profile goes to
	 * updateTwitterData and the linking screens instead of a login.
	 */
	public void updateWithTwitter(Context ctx) {
		MLog.i(TAG, "updateWithTwitter");
		Tools.showCancelableProgressDialog(ctx.getString(R.string.pleasewait), ctx);

		ResponseListener listener = new ResponseListener(1);
		listener.setCtx(ctx);
		socialAuthAdapter = new SocialAuthAdapter(listener);
		// Add Twitter Provider
		socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.twitter);
		socialAuthAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://www.studio.example");

		// Login with Twitter
		socialAuthAdapter.authorize(ctx, SocialAuthAdapter.Provider.TWITTER);
	}

	// Update Twitter data for owner
	private void updateTwitterData(final Context ctx, final String id, final String token, final String secretToken,final String fullName) {

		// Sends id, token and secret with the current session ID; fullName is not sent and is used
		// only after success.
		JSONObject js = new JSONObject();
		try {
			JSONObject twitter = new JSONObject();
			twitter.put("id", id);
			twitter.put("token", token);
			twitter.put("tokenSecret", secretToken);

			js.put("twitter", twitter);
			js.put("sessionID", Tools.getSessionID());
			CustomGsonRequest<PostResponse> mRequest = new CustomGsonRequest<PostResponse>(Request.Method.POST,
					"https://www.photoapp.example/user/updateProfile", PostResponse.class, js.toString(), new Response.Listener<PostResponse>() {
				@Override
				public void onResponse(PostResponse response) {
					if (onUpdateListener != null) {
						// As with Facebook, nothing is applied while no update listener is set.
						if (response.getStatus().equalsIgnoreCase("OK")) {

							// Through setTwitterData this stores the Twitter data and queues a
							// full social login with isFb false, so onUpdateTwitterComplete fires
							// first and a login listener result follows when that second reply
							// arrives.
							setTwitterData(ctx,id, token, secretToken, fullName);
							onUpdateListener.onUpdateTwitterComplete();
						} else {
							onUpdateListener.onError(response.getErrorMessage());
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (onUpdateListener != null) {
						onUpdateListener.onError(error.toString());
					}
				}
			});
			mRequest.setPriority(Request.Priority.HIGH);
			RequestManager.getRequestQueue().add(mRequest);
		} catch (Exception e) {

		}
	}


	/**
	 * One reply shape for every call here; Gson fills fields by the SerializedName keys, and any
	 * key the reply lacks leaves its field null.
	 */
	class PostResponse {
		@SerializedName("sessionID")
		private String sessionID;
		@SerializedName("status")
		private String status;
		/**
		 * Parsed into the same TwitterData and FacebookData types the owner holds, which the login
		 * listeners store directly.
		 */
		@SerializedName("twitter")
		private TwitterData twitter;
		@SerializedName("facebook")
		private FacebookData facebook;
		@SerializedName("errorMessage")
		private String errorMessage;
		@SerializedName("userID")
		private String userID;
		@SerializedName("nickName")
		private String nickName;

		public void setSessionID(String sessionID) {
			this.sessionID = sessionID;
		}

		public String getSessionID() {
			return sessionID;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		public void setTwitter(TwitterData twitter) {
			this.twitter = twitter;
		}

		public TwitterData getTwitter() {
			return twitter;
		}

		public void setFacebook(FacebookData facebook) {
			this.facebook = facebook;
		}

		public FacebookData getFacebook() {
			return facebook;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		@Override
		public String toString() {
			// Lists only status, sessionID and errorMessage, so the log lines that print a reply
			// never show its social blocks, user id or nickname.
			return this.getClass().getName() + " [status=" + status + ", sessionID=" + sessionID + ", errorMessage=" + errorMessage + "]";
		}

		public void setUserID(String userID) {
			this.userID = userID;
		}

		public String getUserID() {
			return userID;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getNickName() {
			return nickName;
		}
	}
	// -------------------------------Update Social
}
