/*
 * Offers the ways into the app: it opens the email login or sign-up screen, starts a Facebook
 * login through the Facebook SDK session, or starts a Twitter login through LoginManager. Each
 * forward passes on the incoming intent's extras and the toBeOpened class name. The Facebook path
 * runs through call: once the session is open and holds the publish permission, a Graph request
 * fetches the user and hands the id, name and access token to LoginManager. LoginManager reports
 * back through the OnLoginListener methods. On a social success the screen returns RESULT_OK,
 * closes, and opens the activity named by toBeOpened, if there is one.
 */
package com.lanlano.picstory.module.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.common.BetterPanelFragment;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.story.StoryArrayAdapter;
import com.lanlano.picstory.module.user.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LoginOptionScreen extends BetterPanelFragment implements LoginManager.OnLoginListener, Session.StatusCallback, View.OnClickListener {
	/**
	 * Permissions the Facebook session must hold before the user is fetched; they are requested as
	 * publish permissions when missing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String className = LoginOptionScreen.class.getSimpleName();
	/**
	 * Fully qualified class name of the activity to open after a successful login, read from the
	 * toBeOpened extra; it is null when the extra is absent.
	 */
	private String mActivityToBeOpened = null;
	private LinearLayout imgbtnlogin;
	private RelativeLayout imgbtnloginfb,imgbtnlogintwitter, imgbtnSignUpEmail;
	StoryArrayAdapter.StoryCategory cat = StoryArrayAdapter.StoryCategory.POPULAR;

	protected void onResume() {
		super.onResume();
		MLog.i(className,
				"onResume");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MLog.i(className,
				"onCreate");
		try {
			// Any exception from reading the extra is swallowed, which leaves the target null so
			// no follow-up activity is opened.
			mActivityToBeOpened = getIntent().getStringExtra(
					"toBeOpened");
		} catch (Exception e) {
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fullscreen and the no-title feature are set before setContentView, which Android
		// requires for window features.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.login_options_screen);

		NetworkImageView iv = (NetworkImageView) findViewById(R.id.imglogo);
		iv.setResize(true);
		iv.setImageUrl("http://media.example/assets/drawable/xxhdpi/picstory_logo.png", VolleyImageCacheManager.getInstance().getImageLoaderEx(), Request.Priority.HIGH);

		imgbtnlogin = (LinearLayout) findViewById(R.id.imgbtnlogin);
		imgbtnloginfb = (RelativeLayout) findViewById(R.id.imgbtnloginfb);
		
		imgbtnlogintwitter = (RelativeLayout) findViewById(R.id.imgbtnlogintwitter);
		imgbtnSignUpEmail = (RelativeLayout) findViewById(R.id.imgbtnSignUpEmail);

		imgbtnlogin.setOnClickListener(this);
		imgbtnloginfb.setOnClickListener(this);
		imgbtnlogintwitter.setOnClickListener(this);
		imgbtnSignUpEmail.setOnClickListener(this);

		LoginManager.getInstance().setOnLoginListener(this);
	}

	@Override
	public void call(Session session, SessionState state,
			Exception exception) {
	    
	    // A session error closes the progress dialog that the Facebook button opened, and shows a
	    // failure crouton.
	    if (exception != null) {
			Tools.dismissProgressDialog();
			Tools.showCrouton(LoginOptionScreen.this,
					getResources().getString(R.string.login_fb_fail), Style.ALERT);
			} else if (session != null && state.isOpened()) {
			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// When the permission is missing, only the new permission request is made; the user
			// fetch is left to a later call of this method in which the session holds it.
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else
			{
				com.facebook.Request request = com.facebook.Request.newMeRequest(session,
						new com.facebook.Request.GraphUserCallback() {
							// callback after Graph API response with user
							// object
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								// A null user ends the flow here, as a session error does. Otherwise
								// the id, name and session token go to LoginManager, whose answer
								// arrives in onFacebookComplete or onError.
								if (user != null) {
									Tools.showCancelableProgressDialog(
											getString(R.string.pleasewait),
											LoginOptionScreen.this);
									String fb_userid = user.getId();
									String nickname = user.getName();
									LoginManager.getInstance().setFbData(
											LoginOptionScreen.this, fb_userid, session.getAccessToken(),	nickname);
								} else {
									Tools.dismissProgressDialog();
									Tools.showCrouton(LoginOptionScreen.this,
											getResources().getString(R.string.login_fb_fail), Style.ALERT);
								}
							}
						});
				// The Graph request is sent asynchronously, so call returns before the user is
				// known.
				request.executeAsync();
			}

		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	private void loginScreenShow() {
		Intent intent = new Intent(this, LoginScreen.class);
		// All incoming extras are copied first, and then toBeOpened is written, so the login
		// screen keeps the same target.
		intent.putExtras(getIntent());
		intent.putExtra("toBeOpened",
				mActivityToBeOpened);
		startActivity(intent);
		// Finishing here means back from the login screen does not return to this one; the zero
		// animations make the switch instant.
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The Facebook SDK has to see the activity result to complete the login it started in
			// openActiveSession. With no active session the call throws, and that exception is
			// ignored.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode,	data);
		} catch (Exception e) {
		}
		super.onActivityResult(requestCode, resultCode,	data);
	}

	/**
	 * Returns true when every element of subset is in superset, and true for an empty subset. With
	 * PERMISSIONS holding one entry, [public_profile] gives false and [public_profile,
	 * publish_actions] gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onFacebookComplete(Owner owner) {
		MLog.i(className, "onFacebookComplete");
		Tools.dismissProgressDialog();
		Tools.showCrouton(LoginOptionScreen.this,
				getResources().getString(R.string.login_fb_success), Style.INFO);
		// RESULT_OK is set before finish so that a caller which started this screen for a result
		// sees the login as done.
		setResult(Activity.RESULT_OK);
		finish();
		try {
			if (mActivityToBeOpened != null) {
				// Class.forName throws for a name that is not a loadable class; the outer catch
				// then skips opening anything.
				Intent intent = new Intent(this, Class.forName(mActivityToBeOpened));
				intent.putExtras(getIntent());
				try {
					// Only for the profile screen is a User built from the logged-in owner's
					// nickname and id, and passed under the extra y.
					if (mActivityToBeOpened.equals(ProfileScreen.class
							.getCanonicalName())) {
						User user = new User();
						MLog.i(className,"login USERID->" + LoginManager.getInstance().getOwner().getUserId());
						user.setNickName(LoginManager.getInstance().getOwner().getNickname());
						user.setID(LoginManager.getInstance().getOwner().getUserId());
						intent.putExtra("y",
										user);
					}
				} catch (Exception e) {
				}
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onTwitterComplete(Owner owner) {
		// Same follow-up as onFacebookComplete, but with the Twitter success message.
		MLog.i(className, "onTwitterComplete");
		Tools.dismissProgressDialog();
		Tools.showCrouton(LoginOptionScreen.this,
				getResources().getString(R.string.login_tw_success), Style.INFO);
		setResult(Activity.RESULT_OK);
		finish();
		try {
			if (mActivityToBeOpened != null) {
				Intent intent = new Intent(this, Class.forName(mActivityToBeOpened));
				intent.putExtras(getIntent());
				try {
					if (mActivityToBeOpened.equals(ProfileScreen.class
							.getCanonicalName())) {
						User user = new User();
						MLog.i(className,"login USERID->" + LoginManager.getInstance().getOwner().getUserId());
						user.setNickName(LoginManager.getInstance().getOwner().getNickname());
						user.setID(LoginManager.getInstance().getOwner().getUserId());
						intent.putExtra("y",
										user);
					}
				} catch (Exception e) {
				}
				startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onEmailComplete(Owner owner) {
		// Only closes the progress dialog; no result is set and the screen stays open.
		Tools.dismissProgressDialog();
	}

	@Override
	public void onError(String msg) {
		MLog.i(className, "onSocialError");
		Tools.dismissProgressDialog();
		final String message = msg;
		// runOnUiThread runs the crouton at once on the UI thread, and otherwise queues it there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Tools.showCrouton(LoginOptionScreen.this, message, Style.INFO);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == imgbtnlogin) {
			finish();
			loginScreenShow();
		} else if (v == imgbtnSignUpEmail) {
			Intent intent = new Intent(this, SignUpScreen.class);
			intent.putExtras(getIntent());
			intent.putExtra("toBeOpened",
					mActivityToBeOpened);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		} else if (v == imgbtnloginfb) {
			Tools.showCancelableProgressDialog(
					getString(R.string.pleasewait),
					LoginOptionScreen.this);
			
			// Opens or reuses the active Facebook session, showing the login UI when needed
			// because the second argument is true; each state change arrives in call.
			Session.openActiveSession(this, true, this);
		
		} else if (v == imgbtnlogintwitter) {
			// With an empty session id, Twitter login starts directly. With a session, it starts
			// only if the owner has no Twitter data yet; otherwise a toast shows the
			// already-logged-in message.
			if (Tools.getSessionID().equals("") == true)
				LoginManager.getInstance().loginByTwitter(this);
			else {
				if (LoginManager.getInstance().getOwner().getTwData() == null)
					LoginManager.getInstance().loginByTwitter(this);
				else
					Toast.makeText(this,
							getResources().getString(R.string.already_login_twitter),
							Toast.LENGTH_SHORT).show();
			}
		}
	}
}
