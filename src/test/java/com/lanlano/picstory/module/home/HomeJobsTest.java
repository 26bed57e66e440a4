/*
 * Drives the home screen (StoryFragment) end to end with Robolectric against a seeded server that
 * each test starts and stops. Each test builds the activity, clicks views or dispatches touches,
 * then polls through TestSupport.idleUntil until the adapter holds the expected captions. Feeds,
 * logins, flags and posts set up on the server side go through call and send, which talk to the
 * server directly rather than through the app. Shared singletons (the LoginManager owner,
 * Crouton's queue) are reset before and after every test, so tests don't depend on their order.
 * The helpers read the grid through StoryArrayAdapter, and opened pops the next started intent, so
 * each check sees only the screen its own click started.
 */
package com.lanlano.picstory.module.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.about.AboutScreen;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.frame.FrameFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.login.LoginScreen;
import com.lanlano.picstory.module.login.Owner;
import com.lanlano.picstory.module.notification.NotificationScreen;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.search.SearchScreen;
import com.lanlano.picstory.module.setting.SettingManager;
import com.lanlano.picstory.module.setting.SettingScreen;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.StoryArrayAdapter;
import com.lanlano.picstory.module.user.User;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The home screen's jobs as a user runs them against the stand-in server: the launcher with its
 * story grid and thumbnails, the feed tabs, paging and pull to refresh, the session check for a
 * stored user, and the side menu with each of its entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {

	/**
	 * Started in setUp and stopped in tearDown; its URL is both where the app sends its requests
	 * and where call and send talk to.
	 */
	private StubServer own;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		// A seeded server of this class's own: what the tests add stays out of the shared one, and
		// what other classes add to that one does not change what these tests see.
		own = StubServer.start(0).seed();
		// Points the app's requests, through the property RequestManager reads, at this class's
		// server rather than the shared one.
		System.setProperty(RequestManager.SERVER_PROPERTY, own.getUrl());
		// The owner is kept by the LoginManager singleton across tests: start each one logged out.
		LoginManager.getInstance().setOwner(new Owner());
		// Crouton's queue is global too: a message left showing by an earlier class (its removal
		// was dropped with that test's looper) would hold back the messages these tests look for.
		Crouton.cancelAllCroutons();
	}

	@After
	public void tearDown() throws Exception {
		// The check covers a setUp that failed before start returned.
		if (own != null)
			own.stop();
		LoginManager.getInstance().setOwner(new Owner());
		Crouton.cancelAllCroutons();
		TestSupport.server();
	}

	@Test
	public void startShowsTheServersPopularStoriesWithTheirThumbnails() throws Exception {
		// setup drives the activity through create, start and resume, so its first feed request is
		// already under way when get returns.
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		GridView grid = grid(home);
		// captions stays empty while any placeholder shows, so a size of 3 means all three stories
		// have arrived, not just some of them.
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 3, 10000));
		assertEquals(List.of("Sunset walk", "Picnic in the park", "Morning at the harbour"), captions(grid));
		// Checked separately from the captions because thumbnails arrive after the stories do and
		// may lag behind them.
		assertTrue("every cell shows its photo", TestSupport.idleUntil(() -> thumbnailsShown(grid) == 3, 5000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.navigationBar).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.progressbar).getVisibility());
		assertEquals("at the top there is no scroll-up button", View.GONE, home.findViewById(R.id.ivUp).getVisibility());
		TestSupport.savePng(home, "home-start");
	}

	@Test
	public void feedTabsFollowingAsksForLoginThenNearbyPopularTapAndCreate() throws Exception {
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		GridView grid = grid(home);
		TestSupport.idleUntil(() -> captions(grid).size() == 3, 10000);

		// Following without a user: the login screen, told to come back to the Following feed
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llfollowing).performClick();
		// getNextStartedActivity removes the intent it returns, so later calls in this test see
		// only intents started afterwards.
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginOptionScreen.class.getName(), login.getComponent().getClassName());
		assertEquals(StoryFragment.class.getCanonicalName(), login.getStringExtra("toBeOpened"));
		assertEquals(StoryArrayAdapter.StoryCategory.FOLLOWING, login.getSerializableExtra("category"));
		// The login redirect leaves the loaded Popular stories untouched.
		assertEquals(3, captions(grid).size());

		// After login: Ana's own photos and those of Ben, whom she follows
		logIn("ana@picstory.example", "ana12345");
		home.findViewById(R.id.llfollowing).performClick();
		// Choosing a feed also closes the side menu that the earlier ivMenu click opened.
		assertFalse(home.sm.isMenuShowing());
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 4, 10000));
		assertEquals(List.of("Sunset walk", "Picnic in the park", "Books and rain", "Morning at the harbour"), captions(grid));
		for (int i = 0; i < 4; i++)
			assertTrue(List.of("Ana Lens", "Ben Shutter").contains(story(grid, i).getUser().getNickName()));

		// Nearby by the device's country: the three photos taken in GB, not the one without a place
		shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llnearby).performClick();
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 3 && captions(grid).contains("Books and rain"), 10000));
		assertEquals(List.of("Picnic in the park", "Books and rain", "Morning at the harbour"), captions(grid));

		// Back to Popular, then a tap on a story opens that photo
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llpopular).performClick();
		assertTrue(TestSupport.idleUntil(() -> captions(grid).contains("Sunset walk"), 10000));
		// The result is not asserted; the wait only gives the grid time to lay out three cells, so
		// that getChildAt(1) exists for the click.
		TestSupport.idleUntil(() -> grid.getChildCount() == 3, 2000);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(PhotoDetailScreen.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the whole tapped Photo as a serializable extra named "y", so its
		// id and caption can be compared directly.
		Photo tapped = (Photo) detail.getSerializableExtra("y");
		assertEquals(story(grid, 1).getID(), tapped.getID());
		assertEquals("Picnic in the park", tapped.getCaption());

		// The create button opens the frame picker
		home.findViewById(R.id.ivCreate).performClick();
		assertEquals(FrameFragment.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nearbyByPublicIpGivesWayToPopularAndEndsWhenTheLookupFails() throws Exception {
		// Cleared so that choosing Nearby begins with the public IP lookup this test races
		// against.
		GlobalParameter.mPublicIp = "";
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		GridView grid = grid(home);
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 3, 10000));
		List<String> popular = captions(grid);

		// Popular chosen while Nearby still looks up the public IP: only Popular shows
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llnearby).performClick();
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llpopular).performClick();
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 3, 10000));
		// A condition that is never true makes idleUntil wait the full 1000 ms, giving a late
		// Nearby answer time to arrive before the grid is compared.
		TestSupport.idleUntil(() -> false, 1000);
		assertEquals(popular, captions(grid));

		// The lookup's server can't be reached: the load ends, with no grey tiles left
		System.setProperty(RequestManager.SERVER_PROPERTY, "http://127.0.0.1:1");
		home.findViewById(R.id.ivMenu).performClick();
		home.findViewById(R.id.llnearby).performClick();
		// Both conditions together prove the load finished rather than stalled: the spinner is
		// gone and the adapter holds no placeholder cells.
		assertTrue(TestSupport.idleUntil(() -> home.findViewById(R.id.progressbar).getVisibility() == View.GONE
				&& grid.getAdapter().getCount() == 0, 10000));
	}

	@Test
	public void menuNearbyOnAnotherScreenOpensHomeOnTheNearbyFeed() throws Exception {
		AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
		// The Nearby intent started by the About screen's menu is replayed into a new
		// StoryFragment, and the country is set before setup so the first load already uses it.
		ActivityController<StoryFragment> next = Robolectric.buildActivity(StoryFragment.class, opened(about, R.id.llnearby));
		shadowOf((TelephonyManager) next.get().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
		GridView grid = grid(next.setup().get());
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 3 && captions(grid).contains("Books and rain"), 10000));
		assertEquals(List.of("Picnic in the park", "Books and rain", "Morning at the harbour"), captions(grid));
	}

	@Test
	public void menuFollowingLoggedOutThenEmailLoginOpensHomeOnTheFollowingFeed() throws Exception {
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		// Each screen is built from the intent the one before it started, following the path a
		// user takes from the Following entry to the e-mail login form.
		LoginOptionScreen options = Robolectric.buildActivity(LoginOptionScreen.class, opened(home, R.id.llfollowing)).setup().get();
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, opened(options, R.id.imgbtnlogin)).setup().get();
		((ClearEditText) login.findViewById(R.id.edittxt_username)).getEditText().setText("ana@picstory.example");
		((ClearEditText) login.findViewById(R.id.edittxt_password)).getEditText().setText("ana12345");
		login.findViewById(R.id.imgbtnlogin).performClick();
		assertTrue("login answered", TestSupport.idleUntil(() -> login.isFinishing(), 5000));
		// Login finishes and starts the screen named in toBeOpened; building StoryFragment from
		// that intent checks that the category extra survives the round trip.
		GridView grid = grid(Robolectric.buildActivity(StoryFragment.class, shadowOf(login).getNextStartedActivity()).setup().get());
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 4, 10000));
		assertEquals(List.of("Sunset walk", "Picnic in the park", "Books and rain", "Morning at the harbour"), captions(grid));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheLastAndPullToRefreshReloads() throws Exception {
		// Logs in on the server directly, without the app, and keeps the answer for its sessionID.
		JsonObject ben = call("/user/login", "{\"email\":\"ben@picstory.example\",\"password\":\"ben12345\"}");
		// The four photos already seeded in this Following feed plus these 21 make 25: a page of
		// 20 followed by a page of 5.
		for (int i = 0; i < 21; i++)
			post(ben, "Extra " + i);
		logIn("ana@picstory.example", "ana12345");
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class,
				new Intent().putExtra("category", StoryArrayAdapter.StoryCategory.FOLLOWING)).setup().get();
		GridView grid = grid(home);

		// First page: PAGE_SIZE (20) of the 25 photos, newest first
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 20, 10000));
		// The last photo posted is the newest, so it heads the first page.
		assertEquals("Extra 20", captions(grid).get(0));
		// Waiting 300 ms with nothing to wait for shows that no second page arrives before the
		// grid is scrolled.
		TestSupport.idleUntil(() -> false, 300);
		assertEquals(20, grid.getAdapter().getCount());

		// The end of the grid asks for the photos after the last one shown
		grid.setSelection(19);
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 25, 10000));
		View up = home.findViewById(R.id.ivUp);
		assertEquals(View.VISIBLE, up.getVisibility());
		assertEquals("Morning at the harbour", captions(grid).get(24));
		// 25 distinct captions across 25 cells means the second page repeated nothing from the
		// first.
		assertEquals(25, new java.util.HashSet<>(captions(grid)).size());
		// Past the last page the server answers "Photos Not Found" and the grid stays as it is
		grid.setSelection(24);
		TestSupport.idleUntil(() -> false, 500);
		assertEquals(25, captions(grid).size());

		// The scroll-up button goes back to the top and hides
		up.performClick();
		assertTrue(TestSupport.idleUntil(() -> grid.getFirstVisiblePosition() == 0, 5000));
		TestSupport.idleUntil(() -> false, 200);
		assertEquals(View.GONE, up.getVisibility());

		// A photo posted meanwhile shows on top after pulling to refresh
		post(ben, "Fresh one");
		pullDown((PullToRefreshGridView) home.findViewById(R.id.gvStory));
		// With 26 photos now on the server, a refresh keeps only the first page of 20, headed by
		// the newest.
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 20 && captions(grid).get(0).equals("Fresh one"), 10000));

		// Refresh tapped while the next page is still being fetched: the first page comes back, and
		// the answer for the page that was asked before does not replace it
		grid.setSelection(19);
		// A measure and layout pass lets the selection at 19 take effect, so the next-page request
		// is in flight when Refresh is tapped.
		grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
		grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
		home.findViewById(R.id.ivRefresh).performClick();
		assertTrue(TestSupport.idleUntil(() -> captions(grid).size() == 20, 10000));
		// Gives the earlier page's answer time to arrive, so the following assertions would catch
		// it if it were appended.
		TestSupport.idleUntil(() -> false, 500);
		assertEquals(20, captions(grid).size());
		assertEquals("Fresh one", captions(grid).get(0));
	}

	@Test
	public void sessionCheckWarnsAStoredUserWhosePhotosWereFlagged() throws Exception {
		logIn("ana@picstory.example", "ana12345");
		JsonObject ben = call("/user/login", "{\"email\":\"ben@picstory.example\",\"password\":\"ben12345\"}");
		JsonObject editor = call("/user/login", "{\"email\":\"editor@picstory.example\",\"password\":\"editor123\"}");
		// The first two photos of the app's logged-in owner, as the server lists them, are the
		// ones to be flagged.
		JsonArray anas = call("/user/getPhotos", "{\"userID\":\"" + LoginManager.getInstance().getOwner().getUserId() + "\"}").getAsJsonArray("photos");
		flag(ben, anas.get(0));
		flag(ben, anas.get(1));
		// The first photo gets two flags and the second gets one, from two different users.
		flag(editor, anas.get(0));

		// The first check after the warning only records it (accountWarned "false" to "true")
		ActivityController<StoryFragment> first = Robolectric.buildActivity(StoryFragment.class).setup();
		// SettingManager's stored data is polled, because the first run is expected to change only
		// that stored value and show nothing.
		assertTrue(TestSupport.idleUntil(() -> "true".equals(SettingManager.readData().get("accountWarned")), 5000));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// The first activity is torn down before the second starts, so each run performs its own
		// session check.
		first.pause().stop().destroy();

		// From the next start on the stored user is shown the server's warning
		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Some of your photos were flagged by other users. Please keep to the community rules.",
				shadowOf(dialog).getMessage().toString());
		// Dismissing with the positive button must leave the activity running, as the next
		// assertion checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A warning only: the home screen stays and shows the feed
		assertFalse(home.isFinishing());
		assertTrue(TestSupport.idleUntil(() -> captions(grid(home)).size() == 3, 10000));
	}

	@Test
	public void sideMenuShowsTheUserAndOpensEachScreen() throws Exception {
		// The controller is kept so the activity can later be paused and resumed once the user has
		// logged in.
		ActivityController<StoryFragment> screen = Robolectric.buildActivity(StoryFragment.class).setup();
		StoryFragment home = screen.get();
		TestSupport.idleUntil(() -> captions(grid(home)).size() == 3, 10000);
		assertFalse(home.sm.isMenuShowing());
		home.findViewById(R.id.ivMenu).performClick();
		assertTrue(home.sm.isMenuShowing());
		TextView name = (TextView) home.findViewById(R.id.tvname);
		assertEquals("Login / Sign up", name.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.tvcount).getVisibility());

		// Logged out: profile and settings go to the login screen, the others to their screens
		assertEquals(ProfileScreen.class.getCanonicalName(), opened(home, R.id.llprofile).getStringExtra("toBeOpened"));
		// Logged out, Settings leads to the login options, carrying SettingScreen as the screen to
		// open after login.
		Intent settings = opened(home, R.id.llsetting);
		assertEquals(LoginOptionScreen.class.getName(), settings.getComponent().getClassName());
		assertEquals("the login then opens the settings", SettingScreen.class.getCanonicalName(), settings.getStringExtra("toBeOpened"));
		assertEquals(NotificationScreen.class.getName(), opened(home, R.id.llnotification).getComponent().getClassName());
		assertEquals(AboutScreen.class.getName(), opened(home, R.id.llabout).getComponent().getClassName());

		// Search: an empty and a one-letter keyword are refused with their messages
		ClearEditText search = (ClearEditText) home.findViewById(R.id.edittxt_search);
		View go = home.findViewById(R.id.iv_search_btn);
		// The search field is still empty at this point.
		go.performClick();
		TestSupport.idleUntil(() -> false, 200);
		assertTrue(TestSupport.screenText(home.getWindow().getDecorView()).contains(home.getString(R.string.search_empty)));
		// Runs the main looper six seconds ahead so the empty-keyword message leaves Crouton's
		// queue, which shows one message at a time, and the next one can appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The padding is trimmed, leaving a single letter, below the two-letter minimum.
		search.getEditText().setText(" a ");
		go.performClick();
		TestSupport.idleUntil(() -> false, 200);
		assertTrue(TestSupport.screenText(home.getWindow().getDecorView()).contains(home.getString(R.string.search_2_minimum)));
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		search.getEditText().setText(" ana ");
		go.performClick();
		Intent found = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchScreen.class.getName(), found.getComponent().getClassName());
		// The keyword reaches SearchScreen trimmed.
		assertEquals("ana", found.getStringExtra("keyword"));

		// Logged in: the menu shows the user, profile opens the own profile, settings the settings
		logIn("ana@picstory.example", "ana12345");
		// Pausing and resuming is what makes the screen pick up the newly logged-in owner in its
		// menu.
		screen.pause().resume();
		assertFalse(home.sm.isMenuShowing());
		home.findViewById(R.id.ivMenu).performClick();
		assertTrue(TestSupport.idleUntil(() -> name.getText().toString().equals("Ana Lens"), 5000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvcount).getVisibility());
		Intent profile = opened(home, R.id.llprofile);
		assertEquals(ProfileScreen.class.getName(), profile.getComponent().getClassName());
		// The profile receives the owner as a User extra under "y", the same extra name that
		// carries a Photo to the detail screen.
		assertEquals(LoginManager.getInstance().getOwner().getUserId(), ((User) profile.getSerializableExtra("y")).getID());
		assertEquals(SettingScreen.class.getName(), opened(home, R.id.llsetting).getComponent().getClassName());
		TestSupport.savePng(home, "home-menu");

		// Popular on the home screen itself only closes the menu
		home.findViewById(R.id.llpopular).performClick();
		assertFalse(home.sm.isMenuShowing());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ helpers

	private static GridView grid(StoryFragment home) {
		// The pull-to-refresh wrapper holds the real GridView, which owns the adapter and the
		// cells.
		return ((PullToRefreshGridView) home.findViewById(R.id.gvStory)).getRefreshableView();
	}

	private static Photo story(GridView grid, int i) {
		return ((StoryArrayAdapter) grid.getAdapter()).getStory(i);
	}

	/** Captions of the loaded stories; empty while the grey placeholders show. */
	private static List<String> captions(GridView grid) {
		// If any story is still null, an empty list is returned instead of a partial one: three
		// cells with the third unloaded give [], not two captions.
		List<String> l = new ArrayList<>();
		StoryArrayAdapter a = (StoryArrayAdapter) grid.getAdapter();
		if (a == null)
			return l;
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getStory(i) == null)
				return new ArrayList<>();
			l.add(a.getStory(i).getCaption());
		}
		return l;
	}

	/** Cells whose photo view holds a loaded image (not the grey default) for its story's thumbnail. */
	private static int thumbnailsShown(GridView grid) {
		// The placeholder's centre pixel is the reference for an image that is still grey.
		Bitmap placeholder = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.thumbnail);
		int grey = placeholder.getPixel(placeholder.getWidth() / 2, placeholder.getHeight() / 2);
		int shown = 0;
		for (int i = 0; i < grid.getChildCount(); i++) {
			NetworkImageView photo = (NetworkImageView) grid.getChildAt(i).findViewById(R.id.photo);
			// Cells still showing a non-bitmap drawable are skipped, because no image has loaded
			// into them.
			if (!(photo.getDrawable() instanceof BitmapDrawable))
				continue;
			Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
			// Child i sits at adapter position firstVisible + i; matching the URL to that story
			// skips recycled cells holding another story's image, and the centre pixel must differ
			// from the placeholder's.
			if (photo.getImageURL().equals(story(grid, grid.getFirstVisiblePosition() + i).getThumbnailImageUrl())
					&& b.getPixel(b.getWidth() / 2, b.getHeight() / 2) != grey)
				shown++;
		}
		return shown;
	}

	/** A finger dragging the grid down from its top and letting go. */
	private static void pullDown(PullToRefreshGridView view) {
		// The gesture goes down at y 100, moves through 120, 150, 260 and 300 at 20 ms steps and
		// lifts at t + 120: a 200 px downward drag.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float[] ys = { 100, 120, 150, 260, 300 };
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ys[0], 0));
		for (int i = 1; i < ys.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, ys[i], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
	}

	/** Taps a side-menu entry (or a screen's button) and returns the screen it starts. */
	private static Intent opened(android.app.Activity screen, int entry) {
		screen.findViewById(entry).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Fails the test at once if the tap started nothing, rather than later on a null intent.
		assertNotNull(intent);
		return intent;
	}

	/** Logs in the way the login screen does: LoginManager's e-mail login, until the owner is stored. */
	private static void logIn(String email, String password) throws Exception {
		LoginManager.getInstance().postLoginByEmail(email, password);
		// postLoginByEmail returns before the server answers, so the owner is polled for until it
		// is stored.
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
	}

	private JsonObject call(String path, String json) throws Exception {
		return send(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject send(String path, String type, byte[] body) throws Exception {
		JsonObject answer = TestSupport.send(own.getUrl(), path, type, body);
		// Any answer other than status "OK" fails the test, with the whole answer as the message.
		assertEquals(answer.toString(), "OK", answer.get("status").getAsString());
		return answer;
	}

	/**
	 * Counts the photos posted in this test; it gives each post a different colour and a different
	 * uniqueID.
	 */
	private int posted;

	/** Posts a public photo as the logged-in server user. */
	private void post(JsonObject user, String caption) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		// Each post shifts the colour by 997 more, so no two photos in a test look alike; the
		// first post is 0x1E88E5 + 997.
		g.setColor(new Color(0x1E88E5 + 997 * ++posted));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		// The caption is URL-encoded into the query, for example "Fresh one" becomes "Fresh+one",
		// while the JPEG bytes travel as the request body.
		send("/photo/postPhotoV2?public=true&sessionID=" + user.get("sessionID").getAsString() + "&uniqueID=test" + posted
				+ "&caption=" + URLEncoder.encode(caption, StandardCharsets.UTF_8), "image/jpeg", jpeg.toByteArray());
	}

	/**
	 * Flags the photo as the given server user; send asserts that the server accepted it.
	 */
	private void flag(JsonObject user, com.google.gson.JsonElement photo) throws Exception {
		call("/photo/flag", "{\"sessionID\":\"" + user.get("sessionID").getAsString() + "\",\"photoID\":\""
				+ photo.getAsJsonObject().get("id").getAsString() + "\"}");
	}
}
