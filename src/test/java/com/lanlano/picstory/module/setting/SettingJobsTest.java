/*
 * Exercises the settings screen with a freshly registered account placed in LoginManager. setUp
 * clears the LoginManager singleton by reflection and registers an account through
 * TestSupport.api. It saves that account as the owner and adds a listener to the shared Volley
 * queue that counts this owner's push-setting requests. tearDown removes the listener and resets
 * the static Facebook and Twitter test accounts, so no test inherits another's logins. Each test
 * clicks views, polls with idleUntil, and checks the result both on screen and with direct server
 * calls.
 */
package com.lanlano.picstory.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.lanlano.picstory.GCMIntentService;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.Owner;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Settings as a user runs them against the stand-in server, logged in as a new account: the push
 * toggles, connecting Facebook and Twitter, and logout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingJobsTest {

	/**
	 * Counter appended by unique(), so two ids made in the same millisecond still differ.
	 */
	private static int sUnique;

	private Owner mOwner;
	/**
	 * Finished user/updatePush requests that carried this owner's session id. Tests only read it
	 * inside idleUntil conditions.
	 */
	private int mPushUpdates;
	/**
	 * Counting happens when a request finishes, not when it is sent, so a test waiting for a count
	 * knows the server has answered. Matching the session id in the body leaves out push updates
	 * sent for any other session.
	 */
	private final RequestQueue.RequestFinishedListener<Object> mCounter = new RequestQueue.RequestFinishedListener<Object>() {
		@Override
		public void onRequestFinished(Request<Object> request) {
			try {
				// getBody declares AuthFailureError, which is why the check sits in a try. A
				// request whose body throws is not counted.
				if (request.getUrl().endsWith("user/updatePush") && new String(request.getBody(), StandardCharsets.UTF_8).contains(mOwner.getSessionID()))
					mPushUpdates++;
			} catch (AuthFailureError e) {
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		// Clears LoginManager's static mInstance by reflection, dropping any instance an earlier
		// test left with its owner.
		Field instance = LoginManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// RequestManager's queue is shared. The listener is added for each test and removed in
		// tearDown, so it never counts requests from a later test.
		RequestManager.getRequestQueue().addRequestFinishedListener(mCounter);

		// a new account, logged in on this device as LoginManager stores it
		String nick = "Set " + unique();
		JsonObject account = new JsonObject();
		account.addProperty("email", "set" + unique() + "@picstory.example");
		account.addProperty("password", "set12345");
		account.addProperty("nickName", nick);
		JsonObject answer = TestSupport.api("/user/register", account);
		mOwner = new Owner();
		mOwner.setSessionID(answer.get("sessionID").getAsString());
		mOwner.setUserId(answer.get("userID").getAsString());
		mOwner.setNickname(nick);
		LoginManager.getInstance().saveData(mOwner);
	}

	@After
	public void tearDown() {
		RequestManager.getRequestQueue().removeRequestFinishedListener(mCounter);
		Crouton.cancelAllCroutons();
		Tools.dismissProgressDialog();
		Session.setTestAccount(null, null);
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, null, null);
	}

	@Test
	public void pushToggleIsKeptAndSentToTheServer() throws Exception {
		// the device's push registration (saveData asked GCM for it)
		Intent registration = TestSupport.nextStartedService(5000);
		// Robolectric only records started services, so the registration intent is run through
		// GCMIntentService by hand. The count of 1 expected next shows that this run sent the
		// first updatePush.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		assertTrue("registered", TestSupport.idleUntil(() -> mPushUpdates == 1, 5000));
		// The registration id now held by GCMRegistrar is the key used below to read the pushes
		// the server recorded for this device.
		String pushAddress = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());

		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		ImageView follow = (ImageView) settings.findViewById(R.id.ivfollow);
		// The toggle's state is visible only through its drawable's resource id: icon_sound_on
		// means follow pushes are on.
		assertEquals(R.mipmap.icon_sound_on, shadowOf(follow.getDrawable()).getCreatedFromResId());
		follow.performClick();
		assertEquals(R.mipmap.icon_sound_off, shadowOf(follow.getDrawable()).getCreatedFromResId());
		// One click must change the icon at once, send a second updatePush, and store "false"
		// under "follow" in SettingManager.
		assertTrue("sent", TestSupport.idleUntil(() -> mPushUpdates == 2, 5000));
		assertEquals("false", SettingManager.readData().get("follow"));

		// another user follows: with follow pushes off, nothing waits for this device
		JsonObject other = new JsonObject();
		other.addProperty("email", "fan" + unique() + "@picstory.example");
		other.addProperty("password", "fan12345");
		other.addProperty("nickName", "Fan " + unique());
		JsonObject fan = new JsonObject();
		fan.addProperty("sessionID", TestSupport.api("/user/register", other).get("sessionID").getAsString());
		fan.addProperty("userID", mOwner.getUserId());
		TestSupport.api("/user/follow", fan);
		// Nothing is recorded for this device's address while the stored follow setting is off.
		assertTrue(TestSupport.server().pushesFor(pushAddress).isEmpty());

		// the screen opened again shows the stored choice; switching it back on lets the push through
		SettingScreen again = Robolectric.buildActivity(SettingScreen.class).setup().get();
		follow = (ImageView) again.findViewById(R.id.ivfollow);
		assertEquals(R.mipmap.icon_sound_off, shadowOf(follow.getDrawable()).getCreatedFromResId());
		follow.performClick();
		// After the third updatePush, exactly one push of type FOLLOW is recorded for the address.
		// The earlier follow shows up only once the setting is back on.
		assertTrue("sent", TestSupport.idleUntil(() -> mPushUpdates == 3, 5000));
		List<Map<String, String>> pushes = TestSupport.server().pushesFor(pushAddress);
		assertEquals(1, pushes.size());
		assertEquals("FOLLOW", pushes.get(0).get("type"));
	}

	@Test
	public void facebookConnectLinksTheAccount() throws Exception {
		// A unique Facebook id keeps this link apart from any account already linked on the same
		// server.
		String fbId = "fb" + unique();
		Session.setTestAccount(fbId, "Fay Set");
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		LinearLayout connect = (LinearLayout) settings.findViewById(R.id.ivfbconnect);
		assertEquals("Connect Facebook", ((TextView) connect.getChildAt(0)).getText().toString());
		connect.performClick();
		// Success is detected by the text "Facebook connected" anywhere in the window, not by a
		// view id. The button label then changes to "Connected".
		assertTrue("answered", TestSupport.idleUntil(() -> screen(settings).contains("Facebook connected"), 5000));
		assertEquals("Connected", ((TextView) connect.getChildAt(0)).getText().toString());
		// logging in with that Facebook account now reaches this account
		assertEquals(mOwner.getUserId(), TestSupport.api("/user/login", "facebook", "{\"id\":\"" + fbId + "\"}").get("userID").getAsString());
	}

	@Test
	public void facebookConnectWithoutAnAccountShowsTheFailure() throws Exception {
		// No Facebook test account is set here (tearDown clears it), so connecting must fail and
		// the label stays "Connect Facebook".
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.ivfbconnect).performClick();
		assertTrue(TestSupport.idleUntil(() -> screen(settings).contains("Could not connect to Facebook"), 2000));
		assertEquals("Connect Facebook", ((TextView) ((LinearLayout) settings.findViewById(R.id.ivfbconnect)).getChildAt(0)).getText().toString());
	}

	@Test
	public void twitterConnectLinksTheAccount() throws Exception {
		String twId = "tw" + unique();
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, twId, "Tom Set");
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		LinearLayout connect = (LinearLayout) settings.findViewById(R.id.ivtwconnect);
		connect.performClick();
		assertTrue("answered", TestSupport.idleUntil(() -> screen(settings).contains("Twitter connected"), 5000));
		assertEquals("Connected", ((TextView) connect.getChildAt(0)).getText().toString());
		// Besides the server link, the Twitter id is also kept on the owner held by LoginManager.
		assertEquals(twId, LoginManager.getInstance().getOwner().getTwData().getId());
		assertEquals(mOwner.getUserId(), TestSupport.api("/user/login", "twitter", "{\"id\":\"" + twId + "\"}").get("userID").getAsString());
	}

	@Test
	public void logoutEndsTheSessionAndForgetsTheOwner() throws Exception {
		String sessionID = mOwner.getSessionID();
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.ivlogout).performClick();
		// ShadowAlertDialog keeps the latest alert shown, so its message can be read and its
		// positive button clicked directly.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Logout finishes asynchronously, so isLoggedIn is polled for up to 5000 ms.
		assertTrue("logged out", TestSupport.idleUntil(() -> !LoginManager.getInstance().isLoggedIn(), 5000));

		Intent home = shadowOf(settings).getNextStartedActivity();
		assertEquals(StoryFragment.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP makes the home screen drop the activities stacked above it
		// instead of opening a second copy.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(LoginManager.getInstance().getOwner());
		// Asks the server directly about the old session. "Invalid session" shows that the logout
		// request reached it.
		JsonObject check = TestSupport.api("/user/checkSession", "sessionID", sessionID);
		assertEquals("Invalid session", check.get("errorMessage").getAsString());
		// nor does the next start find it
		Field instance = LoginManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// A fresh LoginManager can only know what was stored, so isLoggedIn false here means the
		// owner was removed from storage as well as from memory.
		instance.set(null, null);
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void logoutOfASessionTheServerEndedSaysWhy() throws Exception {
		// The session is ended on the server before the screen opens, so the screen's logout meets
		// a session that no longer exists.
		TestSupport.api("/user/logout", "sessionID", mOwner.getSessionID());
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		settings.findViewById(R.id.ivlogout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.idleUntil(() -> screen(settings).contains("Invalid session"), 5000));
		// Once the error shows, the last dialog of any kind (not only the alert) must no longer be
		// showing.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	// ------------------------------------------------------------------ helpers

	private static String screen(SettingScreen settings) {
		// Reads the whole window's text, so messages shown outside the settings layout are found
		// too.
		return TestSupport.screenText(settings.getWindow().getDecorView());
	}

	private static synchronized String unique() {
		// For example, at 1700000000123 ms the remainder mod 100000000 is 123, which is "3f" in
		// base 36. The first call then appends 1, giving "3f1". synchronized keeps the counter
		// increments from overlapping.
		return Long.toString(System.currentTimeMillis() % 100000000L, 36) + (++sUnique);
	}

}
