/*
 * Runs the login screens under Robolectric against the test server that TestSupport.server()
 * brings up, then checks LoginManager's owner, the activity result and the next started activity.
 * Before each test the LoginManager singleton is cleared by reflection, so the manager is rebuilt
 * from stored data the way a fresh process would rebuild it. tearDown resets croutons, the
 * progress dialog and the Facebook and Twitter test accounts so that one test's sign-in never
 * carries into the next. Server answers arrive asynchronously, so every wait goes through
 * TestSupport.idleUntil with a 5000 ms limit. The helpers make unique ids, type into ClearEditText
 * fields and read the message a click adds to the screen.
 */
package com.lanlano.picstory.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.AllEditText;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.User;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Accounts as a user runs them against the stand-in server: the login options, email login, sign up,
 * forgot password, social logins through the sign-in stand-ins, and the stored session's check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	/**
	 * Counter appended by unique(). It is static, so ids stay distinct across every test in the
	 * run. It is only touched inside the synchronized unique().
	 */
	private static int sUnique;

	@Before
	public void setUp() throws Exception {
		// Only the server's side effect is needed here; the returned server object is not kept.
		TestSupport.server();
		// Clearing the singleton makes each test start with a LoginManager rebuilt from storage
		// rather than one left over in memory from an earlier test.
		restartProcess();
	}

	@After
	public void tearDown() {
		Crouton.cancelAllCroutons();
		Tools.dismissProgressDialog();
		// Every social test account is reset to null so that a test expecting no account on the
		// device reaches the failure path.
		Session.setTestAccount(null, null);
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.FACEBOOK, null, null);
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, null, null);
	}

	@Test
	public void optionsOpenEmailLoginAndSignUpWithTheTarget() throws Exception {
		// The "toBeOpened" extra names the screen to open after login. Both option buttons must
		// pass it on unchanged to the screen they start.
		Intent in = new Intent().putExtra("toBeOpened", ProfileScreen.class.getCanonicalName());
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class, in).setup().get();
		String shown = TestSupport.screenText(options.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Login with email") && shown.contains("Sign up with email"));
		options.findViewById(R.id.imgbtnlogin).performClick();
		Intent next = shadowOf(options).getNextStartedActivity();
		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(ProfileScreen.class.getCanonicalName(), next.getStringExtra("toBeOpened"));
		assertTrue(options.isFinishing());

		// A new screen is built because the first one is already finishing after its click.
		options = Robolectric.buildActivity(LoginOptionScreen.class, in).setup().get();
		options.findViewById(R.id.imgbtnSignUpEmail).performClick();
		next = shadowOf(options).getNextStartedActivity();
		assertEquals(SignUpScreen.class.getName(), next.getComponent().getClassName());
		assertEquals(ProfileScreen.class.getCanonicalName(), next.getStringExtra("toBeOpened"));
	}

	@Test
	public void facebookLoginLogsInToTheServerAndOpensTheTarget() throws Exception {
		// A unique id makes the server create a new account for this Facebook user in each run.
		String fbId = "fb" + unique();
		Session.setTestAccount(fbId, "Fay Book");
		Intent in = new Intent().putExtra("toBeOpened", ProfileScreen.class.getCanonicalName());
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class, in).setup().get();
		options.findViewById(R.id.imgbtnloginfb).performClick();
		// Finishing is the sign that the server answered the login. idleUntil returns false if
		// that does not happen within 5000 ms.
		assertTrue("login answered", TestSupport.idleUntil(() -> options.isFinishing(), 5000));

		Owner owner = LoginManager.getInstance().getOwner();
		assertTrue(LoginManager.getInstance().isLoggedIn());
		assertEquals(fbId, owner.getFbData().getId());
		// The stored session ID must be one the server still accepts.
		assertEquals("OK", TestSupport.api("/user/checkSession", "sessionID", owner.getSessionID()).get("status").getAsString());
		// the same Facebook account logs in to the same server account
		assertEquals(owner.getUserId(), TestSupport.api("/user/login", "facebook", "{\"id\":\"" + fbId + "\"}").get("userID").getAsString());
		// The result code tells the caller that started the options screen that the login
		// succeeded.
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		Intent next = shadowOf(options).getNextStartedActivity();
		assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
		// The started screen gets the logged-in user as a Serializable under the "y" extra, built
		// from the owner's id and nickname.
		User user = (User) next.getSerializableExtra("y");
		assertEquals(owner.getUserId(), user.getID());
		assertEquals(owner.getNickname(), user.getNickName());
	}

	@Test
	public void socialLoginWithoutAnAccountShowsTheFailure() throws Exception {
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class).setup().get();
		// tearDown left no test account for either provider, so both buttons take their failure
		// paths and show a crouton instead of finishing.
		assertEquals("Facebook login failed", clickForCrouton(options, R.id.imgbtnloginfb));
		assertEquals("No twitter account on this device", clickForCrouton(options, R.id.imgbtnlogintwitter));
		assertFalse(options.isFinishing());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void facebookLoginWhoseProfileRequestFailsShowsTheFailure() throws Exception {
		Session.setTestAccount("fb" + unique(), "Fay Gone");
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class).setup().get();
		options.findViewById(R.id.imgbtnloginfb).performClick();
		// the session closes once it has its permission, before the me request it then sends is answered
		for (int i = 0; i < 50 && (Session.getActiveSession() == null || !Session.getActiveSession().getPermissions().contains("publish_actions")); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// The close is posted through a Handler so it runs on the main looper among the session's
		// own callbacks, ahead of the profile request's answer.
		new Handler(Looper.getMainLooper()).post(() -> Session.getActiveSession().closeAndClearTokenInformation());
		assertTrue(TestSupport.idleUntil(() -> TestSupport.screenText(options.getWindow().getDecorView()).contains("Facebook login failed"), 5000));
		// The progress dialog opened for the login must be dismissed again once the failure is
		// shown.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void twitterLoginGivesTheCallerOkAndIsNotOfferedTwice() throws Exception {
		String twId = "tw" + unique();
		// The Twitter account is installed through SocialAuthAdapter, not through the Facebook
		// Session.
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, twId, "Tom Tweet");
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class).setup().get();
		options.findViewById(R.id.imgbtnlogintwitter).performClick();
		assertTrue("login answered", TestSupport.idleUntil(() -> options.isFinishing(), 5000));

		Owner owner = LoginManager.getInstance().getOwner();
		assertTrue(LoginManager.getInstance().isLoggedIn());
		assertEquals(twId, owner.getTwData().getId());
		assertEquals("Tom Tweet", owner.getNickname());
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		// Without a "toBeOpened" extra the screen only sets its result and starts nothing.
		assertNull("no target: only the result", shadowOf(options).getNextStartedActivity());

		LoginOptionScreen again = Robolectric.buildActivity(LoginOptionScreen.class).setup().get();
		again.findViewById(R.id.imgbtnlogintwitter).performClick();
		// With an owner already logged in through Twitter, the second click shows a toast instead
		// of starting another login.
		assertEquals("You are already logged in with Twitter", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailLoginStoresTheOwnerForTheNextStart() throws Exception {
		Intent in = new Intent().putExtra("toBeOpened", ProfileScreen.class.getCanonicalName());
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, in).setup().get();
		type(login, R.id.edittxt_username, "ana@picstory.example");
		type(login, R.id.edittxt_password, "ana12345");
		login.findViewById(R.id.imgbtnlogin).performClick();
		assertTrue("login answered", TestSupport.idleUntil(() -> login.isFinishing(), 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
		String sessionID = LoginManager.getInstance().getOwner().getSessionID();

		// The next getInstance() now rebuilds the owner from what the login saved. A matching
		// session ID therefore proves that the owner was written to storage.
		restartProcess();
		Owner owner = LoginManager.getInstance().getOwner();
		assertEquals(sessionID, owner.getSessionID());
		assertEquals("Ana Lens", owner.getNickname());
		assertEquals(((User) next.getSerializableExtra("y")).getID(), owner.getUserId());
	}

	@Test
	public void emailLoginShowsWhatIsWrong() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		// The missing "@" fails the local email check, so no request is sent.
		type(login, R.id.edittxt_username, "ana.picstory.example");
		type(login, R.id.edittxt_password, "ana12345");
		assertEquals("Please enter a valid email address", clickForCrouton(login, R.id.imgbtnlogin));

		type(login, R.id.edittxt_username, "ana@picstory.example");
		// A password made only of spaces counts as empty.
		type(login, R.id.edittxt_password, "  ");
		assertEquals("Please enter your password", clickForCrouton(login, R.id.imgbtnlogin));

		type(login, R.id.edittxt_password, "wrong-password");
		// Only this case reaches the server; the two cases above stop before any request.
		assertEquals("Wrong email or password", clickForCrouton(login, R.id.imgbtnlogin));
		assertFalse(login.isFinishing());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void signUpRegistersAndStoresTheOwner() throws Exception {
		// The email is unique so the registration can never hit "Email already registered".
		String email = "sam" + unique() + "@picstory.example";
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		type(signUp, R.id.edittxt_email, email);
		// This call returns a different value from the one in the email, because the counter
		// increments on every call.
		type(signUp, R.id.edittxt_nickname, "Sam " + unique());
		type(signUp, R.id.edittxt_password, "sam12345");
		signUp.findViewById(R.id.imgbtnsignup).performClick();
		assertTrue("sign up answered", TestSupport.idleUntil(() -> signUp.isFinishing(), 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		String userId = LoginManager.getInstance().getOwner().getUserId();
		assertNotNull(userId);

		restartProcess();
		assertTrue(LoginManager.getInstance().isLoggedIn());
		assertEquals(userId, LoginManager.getInstance().getOwner().getUserId());
		JsonObject creds = new JsonObject();
		creds.addProperty("email", email);
		creds.addProperty("password", "sam12345");
		// Logging in through the API with the same credentials returns the same user id, which
		// shows the server stored the password given at sign up.
		assertEquals(userId, TestSupport.api("/user/login", creds).get("userID").getAsString());
	}

	@Test
	public void signUpShowsWhatIsWrong() throws Exception {
		SignUpScreen signUp = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		type(signUp, R.id.edittxt_email, "not-an-email");
		type(signUp, R.id.edittxt_nickname, "Someone New");
		type(signUp, R.id.edittxt_password, "secret12");
		// The checks run one field at a time. Each step below corrects the field that failed
		// before it, so the next rule in order gets its turn.
		assertEquals("Please enter a valid email address", clickForCrouton(signUp, R.id.imgbtnsignup));

		type(signUp, R.id.edittxt_email, "new" + unique() + "@picstory.example");
		type(signUp, R.id.edittxt_password, "");
		assertEquals("Please enter your password", clickForCrouton(signUp, R.id.imgbtnsignup));

		type(signUp, R.id.edittxt_password, "secret12");
		type(signUp, R.id.edittxt_nickname, " ");
		assertEquals("Please enter a nickname", clickForCrouton(signUp, R.id.imgbtnsignup));

		type(signUp, R.id.edittxt_nickname, "Someone " + unique());
		type(signUp, R.id.edittxt_password, "abc");
		// The password "abc" has 3 characters, below the minimum of 6 that this message names.
		assertEquals("Password must have at least 6 characters", clickForCrouton(signUp, R.id.imgbtnsignup));

		type(signUp, R.id.edittxt_email, "ben@picstory.example");
		type(signUp, R.id.edittxt_password, "secret12");
		// The seeded address is already registered, so this error can only come from the server.
		assertEquals("Email already registered", clickForCrouton(signUp, R.id.imgbtnsignup));
		assertFalse(signUp.isFinishing());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void forgotPasswordSendsAKnownEmailAndRejectsOthers() throws Exception {
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();
		login.findViewById(R.id.txtforgotpassword).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordScreen.class.getName(), next.getComponent().getClassName());
		ForgotPasswordScreen forgot = Robolectric.buildActivity(ForgotPasswordScreen.class, next).setup().get();
		AllEditText email = (AllEditText) forgot.findViewById(R.id.edittxt_email);

		email.setText("ben@picstory.example");
		forgot.findViewById(R.id.imgbtnsend).performClick();
		// The progress dialog stays up while the request is pending, and its dismissal marks the
		// answer.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue("answered", TestSupport.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 5000));
		// No toast after the answer means the known email was accepted.
		assertNull("no error shown", ShadowToast.getTextOfLatestToast());

		email.setText("nobody@picstory.example");
		forgot.findViewById(R.id.imgbtnsend).performClick();
		assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertEquals("Email not registered", ShadowToast.getTextOfLatestToast());

		email.setText("nobody");
		forgot.findViewById(R.id.imgbtnsend).performClick();
		// The format check is local and synchronous, so the toast is already there without any
		// wait.
		assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

		email.setText("");
		// The keyboard's Done action triggers the same send as the button, starting with the
		// empty-field check.
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());

		// with the network down the wait ends and the failure shows
		System.setProperty(RequestManager.SERVER_PROPERTY, "http://127.0.0.1:1");
		email.setText("ben@picstory.example");
		forgot.findViewById(R.id.imgbtnsend).performClick();
		assertTrue(TestSupport.idleUntil(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 5000));
		// Once the request fails, the dialog is dismissed and the error's class name appears in
		// the screen text.
		assertTrue(TestSupport.screenText(forgot.getWindow().getDecorView()).contains("NoConnectionError"));
	}

	@Test
	public void storedSessionIsCheckedWithTheServer() throws Exception {
		// The anonymous listener can only capture an effectively final local, so its answers go
		// into array slots: 0 holds msg and 1 holds err.
		String[] answer = new String[2];
		LoginManager.getInstance().setCheckSessionListener(new LoginManager.OnCheckSessionListener() {
			@Override
			public void onCheckSessionComplete(String msg, String err) {
				answer[0] = msg;
				answer[1] = err;
			}

			@Override
			public void onError(String message) {
			}
		});
		Owner owner = new Owner();
		// A real session ID comes from an API login with the seeded account.
		owner.setSessionID(TestSupport.api("/user/login", creds("ben@picstory.example", "ben12345")).get("sessionID").getAsString());
		LoginManager.getInstance().saveData(owner);
		// checkSession works on the owner saved just before it, so the save has to come first.
		LoginManager.getInstance().checkSession();
		assertTrue(TestSupport.idleUntil(() -> answer[0] != null, 5000));
		assertEquals("OK", answer[0]);

		// The first answer is cleared so the wait below sees only the answer to the second check.
		answer[0] = null;
		owner.setSessionID("unknown-session");
		LoginManager.getInstance().saveData(owner);
		LoginManager.getInstance().checkSession();
		assertTrue(TestSupport.idleUntil(() -> answer[0] != null, 5000));
		assertEquals("ERROR", answer[0]);
		assertEquals("Invalid session", answer[1]);
	}

	@Test
	public void disabledAccountShowsItsDialogAndCloses() throws Exception {
		// a new user whose photo ten others flag
		String nick = "Dee " + unique();
		// The creds() helper gives the email and password keys, and register also needs
		// "nickName".
		JsonObject account = creds("dee" + unique() + "@picstory.example", "dee12345");
		account.addProperty("nickName", nick);
		JsonObject dee = TestSupport.api("/user/register", account);
		Owner owner = new Owner();
		owner.setSessionID(dee.get("sessionID").getAsString());
		owner.setUserId(dee.get("userID").getAsString());
		owner.setNickname(nick);
		LoginManager.getInstance().saveData(owner);
		JsonObject photo = new JsonObject();
		photo.addProperty("sessionID", owner.getSessionID());
		// The photo is posted as not public, and the PNG is sent base64-encoded in the "file"
		// field.
		photo.addProperty("public", "false");
		photo.addProperty("file", PNG);
		String photoID = TestSupport.api("/photo/postPhotoV2", photo).get("photoID").getAsString();
		// Each of the ten flags comes from a newly registered account, so no two flags share a
		// user.
		for (int i = 0; i < 10; i++) {
			JsonObject flagger = creds("flag" + unique() + "@picstory.example", "flag1234");
			flagger.addProperty("nickName", "Flagger " + unique());
			JsonObject flag = new JsonObject();
			flag.addProperty("sessionID", TestSupport.api("/user/register", flagger).get("sessionID").getAsString());
			flag.addProperty("photoID", photoID);
			TestSupport.api("/photo/flag", flag);
		}

		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		// The wait holds until the latest alert dialog is showing this exact message.
		assertTrue("dialog shown", TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Your account has been disabled.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With a condition that is never true, this call simply runs the looper for 200 ms so the
		// click's follow-up work can finish.
		TestSupport.idleUntil(() -> false, 200);
		Intent exit = shadowOf(home).getNextStartedActivity();
		assertEquals(StoryFragment.class.getName(), exit.getComponent().getClassName());
		// The screen restarts itself with the "Exit me" extra and finishes.
		assertTrue(exit.getBooleanExtra("Exit me", false));
		assertTrue(home.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** A new app process: LoginManager is made again from what is stored. */
	private static void restartProcess() throws Exception {
		// The field name must match LoginManager's static holder, or getDeclaredField throws
		// NoSuchFieldException.
		Field instance = LoginManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private static synchronized String unique() {
		// The current time in milliseconds modulo 100000000 is written in base 36, then the
		// counter is appended. For example, 36 ms gives "10", and with a counter of 1 the result
		// is "101". The counter keeps two calls made in the same millisecond apart.
		return Long.toString(System.currentTimeMillis() % 100000000L, 36) + (++sUnique);
	}

	/**
	 * ClearEditText wraps the actual input field, so the text is set on its inner EditText.
	 */
	private static void type(Activity screen, int id, String text) {
		((ClearEditText) screen.findViewById(id)).getEditText().setText(text);
	}

	/** Clicks the view and returns the message the screen shows as a crouton. */
	private static String clickForCrouton(Activity screen, int id) throws Exception {
		// Earlier croutons are cancelled so the text snapshot taken next does not include an old
		// message.
		Crouton.cancelAllCroutons();
		String before = TestSupport.screenText(screen.getWindow().getDecorView());
		screen.findViewById(id).performClick();
		// The wait ends when the screen text changes or after 5000 ms; its result is not checked.
		TestSupport.idleUntil(() -> !TestSupport.screenText(screen.getWindow().getDecorView()).equals(before), 5000);
		String after = TestSupport.screenText(screen.getWindow().getDecorView());
		// When the new text is appended after the old, only the added part is returned. For
		// example, "Login" followed by "Login Wrong email or password" gives "Wrong email or
		// password". Otherwise the whole trimmed text is returned.
		return after.startsWith(before) ? after.substring(before.length()).trim() : after.trim();
	}

	/**
	 * Builds the JSON with the "email" and "password" keys that both /user/login and
	 * /user/register read.
	 */
	static JsonObject creds(String email, String password) {
		JsonObject o = new JsonObject();
		o.addProperty("email", email);
		o.addProperty("password", password);
		return o;
	}


	/** An 8x8 PNG, base64. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGM44OCAFTEMLQkAYplQATyfsGkAAAAASUVORK5CYII=";
}
