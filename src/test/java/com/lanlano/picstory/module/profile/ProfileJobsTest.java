/*
 * Runs the profile, edit-profile and own-photos screens under Robolectric against a live test
 * server, checking both what the screens show and what the server then reports. A test signs in
 * through the LoginManager singleton or fetches ids straight from the server, builds activities
 * with Robolectric.buildActivity, clicks their views, and polls with TestSupport.idleUntil because
 * Volley answers arrive later. Robolectric does not hand results between activities, so the
 * helpers read the started or result intent from the shadow and pass it to receiveResult
 * themselves. Server-side checks go through call, which skips the app entirely.
 */
package com.lanlano.picstory.module.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.common.view.ScrollViewExt;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.login.Owner;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.user.User;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The profile jobs as a user runs them against the stand-in server: own and another user's profile,
 * the followers/following lists, follow and unfollow, the photo grid and its paging, the owner's
 * photo picker and editing the profile. Read-only jobs use the seeded users (Ana follows Ben and
 * Ben follows Ana, two photos each); jobs that change the server use users registered for the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest {

	/**
	 * Counter added to every registered nickname; with the nanoTime suffix it keeps each
	 * registration in a run distinct.
	 */
	private static int fresh;

	@Before
	public void setUp() throws Exception {
		// Runs before any request, so both the app and call() find the server already set up.
		TestSupport.server();
		// A fresh Owner discards whatever login the last test left in the singleton, so a test
		// that never calls logIn runs logged out, as the follow prompt test needs.
		LoginManager.getInstance().setOwner(new Owner());
	}

	@After
	public void tearDown() {
		// Croutons are queued by a static manager, so any left showing could reach the next test's
		// screens and its screenText checks.
		Crouton.cancelAllCroutons();
	}

	@Test
	public void ownProfileShowsCountsAndPhotosAndTapOpensDetail() throws Exception {
		// The login comes first because photosOf reads the logged-in owner's session.
		String ana = logIn("ana@picstory.example", "ana12345");
		ProfileScreen profile = openProfile(ana);
		GridView grid = (GridView) profile.findViewById(R.id.myId);

		// Seeded: two photos, one follower, one followed; compared with the server's state as other tests may add to it
		JsonObject u = userJson("/user/profile", ana).getAsJsonObject("users");
		// The server lists photos newest first, so element 0 is what the grid's first cell should
		// hold.
		String newest = photosOf(ana).get(0).getAsJsonObject().get("caption").getAsString();
		assertEquals("Ana Lens", text(profile, R.id.txtUsername));
		// Counts are compared as strings because the text views show them as plain numbers.
		assertEquals(u.get("photosCount").getAsString(), text(profile, R.id.txt_photos_count));
		assertEquals(u.get("followersCount").getAsString(), text(profile, R.id.txt_followers_count));
		assertEquals(u.get("followingCount").getAsString(), text(profile, R.id.txt_following_count));
		assertTrue(text(profile, R.id.tvdetail).contains("ana@picstory.example"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ivEditProfile).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.ivChangeCoverUser).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.iv_follow_following).getVisibility());
		// The grid holds one page of at most 20, so the expected size is min(20, photosCount); two
		// seeded photos give 2.
		assertEquals(Math.min(20, u.get("photosCount").getAsInt()), grid.getAdapter().getCount());
		assertEquals(newest, ((ProfileArrayAdapter) grid.getAdapter()).getStory(0).getCaption());
		System.out.print("== own profile\n" + TestSupport.screenText(profile.getWindow().getDecorView()));
		System.out.println("== saved " + TestSupport.savePng(profile, "profile-own").getPath());

		// The click does not launch anything; the shadow records the intent, which the next line
		// takes.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent detail = shadowOf(profile).getNextStartedActivity();
		assertEquals(PhotoDetailScreen.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the Photo under the extra "y", the same key the profile uses for
		// its User.
		assertEquals(newest, ((Photo) detail.getSerializableExtra("y")).getCaption());
	}

	@Test
	public void anotherUsersProfileWithFollowListsThatOpenProfiles() throws Exception {
		logIn("ana@picstory.example", "ana12345");
		// The id is fetched from the server without touching LoginManager, so the app still acts
		// as the first user.
		String ben = userId("ben@picstory.example", "ben12345");
		ProfileScreen profile = openProfile(ben);
		GridView grid = (GridView) profile.findViewById(R.id.myId);

		JsonObject u = userJson("/user/profile", ben).getAsJsonObject("users");
		assertEquals("Ben Shutter", text(profile, R.id.txtUsername));
		assertEquals(u.get("photosCount").getAsString(), text(profile, R.id.txt_photos_count));
		assertEquals(u.get("followersCount").getAsString(), text(profile, R.id.txt_followers_count));
		assertEquals(View.GONE, profile.findViewById(R.id.ivEditProfile).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.ivChangeCoverUser).getVisibility());
		ImageView follow = (ImageView) profile.findViewById(R.id.iv_follow_following);
		assertEquals(View.VISIBLE, follow.getVisibility());
		// getCreatedFromResId tells which mipmap the button's drawable came from; the followed
		// icon shows that the existing follow was loaded.
		assertEquals("Ana follows Ben", R.mipmap.button_followed_profile, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals(photosOf(ben).get(0).getAsJsonObject().get("caption").getAsString(), ((ProfileArrayAdapter) grid.getAdapter()).getStory(0).getCaption());
		System.out.print("== Ben's profile seen by Ana\n" + TestSupport.screenText(profile.getWindow().getDecorView()));
		TestSupport.savePng(profile, "profile-other");

		profile.findViewById(R.id.iv_followers_count).performClick();
		String firstFollower = userJson("/user/getFollowers", ben).getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString();
		// Waiting for getStory(0) as well as a nonzero count matters because the list shows
		// placeholder cells with no data before the page arrives.
		assertTrue("the followers list replaces the photos", TestSupport.idleUntil(() -> grid.getAdapter() instanceof FollowProfileArrayAdapter
				&& grid.getAdapter().getCount() > 0 && ((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0) != null, 5000));
		assertEquals(firstFollower, ((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0).getID());
		profile.findViewById(R.id.iv_following_count).performClick();
		JsonObject firstFollowed = userJson("/user/getFollowing", ben).getAsJsonArray("users").get(0).getAsJsonObject();
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() > 0 && ((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0) != null
				&& firstFollowed.get("id").getAsString().equals(((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0).getID()), 5000));
		// getChildAt(0) is null until the grid lays out its children, so the click and the
		// screenshot wait for that.
		TestSupport.idleUntil(() -> grid.getChildCount() > 0, 2000);
		TestSupport.savePng(profile, "profile-following");

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
		// Tapping a user in a follow list opens another ProfileScreen, again with the User under
		// "y".
		assertEquals(firstFollowed.get("nickName").getAsString(), ((User) next.getSerializableExtra("y")).getNickName());

		profile.findViewById(R.id.iv_photos_count).performClick();
		// The photo count fits one page for this user, so the full count comes back after
		// switching from the follow list.
		assertTrue("back to the photos", TestSupport.idleUntil(() -> grid.getAdapter() instanceof ProfileArrayAdapter
				&& grid.getAdapter().getCount() == u.get("photosCount").getAsInt() && ((ProfileArrayAdapter) grid.getAdapter()).getStory(0) != null, 5000));
	}

	@Test
	public void anotherUsersCoverShowsItsPhoto() throws Exception {
		// register returns {id, session, email, nickname}; [1] is the session used to post and [2]
		// the email used to log in.
		String[] other = register("Covered");
		postPhotos(other[1], 1);
		logIn(other[2], "secret123");
		String unique = photosOf(other[0]).get(0).getAsJsonObject().get("uniqueID").getAsString();
		// The cover is set straight on the server with the new user's session, so the app only has
		// to read it.
		assertEquals("OK", call("/user/updateProfile", "sessionID=" + enc(other[1]) + "&coverID=" + enc(unique), null).get("status").getAsString());
		// Logging in as someone else makes the profile a stranger's view, without the owner's
		// cover controls.
		logIn("ana@picstory.example", "ana12345");
		ProfileScreen profile = openProfile(other[0]);
		ImageView ivCover = (ImageView) profile.findViewById(R.id.ivCoverUser);
		assertTrue("the cover's photo shows, not the default cover", TestSupport.idleUntil(() -> {
			if (!(ivCover.getDrawable() instanceof BitmapDrawable))
				return false;
			Bitmap b = ((BitmapDrawable) ivCover.getDrawable()).getBitmap();
			// The only photo was posted with k = 0, colour 0x203040, whose blue part is 0x40; a
			// centre pixel within 8 of that shows the downloaded image.
			return Math.abs(Color.blue(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) - 0x40) < 8;
		}, 5000));
		// The cover's image URL ends with the photo's uniqueID.
		assertTrue(String.valueOf(((com.android.volley.toolbox.NetworkImageView) ivCover).getImageURL()).endsWith(unique));
	}

	@Test
	public void followThenUnfollowFlipsButtonAndFollowerCount() throws Exception {
		// Two new users, so the target starts with no followers and the fan follows no one.
		String[] target = register("Target");
		String[] fan = register("Fan");
		logIn(fan[2], "secret123");
		ProfileScreen profile = openProfile(target[0]);
		ImageView follow = (ImageView) profile.findViewById(R.id.iv_follow_following);
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(R.mipmap.button_follow_profile, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals("0", text(profile, R.id.txt_followers_count));

		follow.performClick();
		// The count changes only after the server answers the follow, hence the poll.
		assertTrue("followed", TestSupport.idleUntil(() -> "1".equals(text(profile, R.id.txt_followers_count)), 5000));
		assertEquals(R.mipmap.button_followed_profile, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertEquals(fan[0], userJson("/user/getFollowers", target[0]).getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsString());

		// With the followers list open, following again (unfollow) reloads it
		GridView grid = (GridView) profile.findViewById(R.id.myId);
		profile.findViewById(R.id.iv_followers_count).performClick();
		// The list must hold the single real follower, not placeholders, before the unfollow.
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 1 && ((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0) != null, 5000));
		// The same button now unfollows, since the user is already followed.
		follow.performClick();
		assertTrue("unfollowed", TestSupport.idleUntil(() -> "0".equals(text(profile, R.id.txt_followers_count)), 5000));
		assertEquals(R.mipmap.button_follow_profile, shadowOf(follow.getDrawable()).getCreatedFromResId());
		assertTrue("the followers list is empty again", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 0, 5000));
	}

	@Test
	public void loggedOutUserIsAskedToLogInToFollow() throws Exception {
		// No logIn here: setUp left the app logged out. The button only appears once the profile
		// has loaded, so its visibility is polled.
		String ana = userId("ana@picstory.example", "ana12345");
		ProfileScreen profile = openProfile(ana);
		View follow = profile.findViewById(R.id.iv_follow_following);
		assertTrue(TestSupport.idleUntil(() -> follow.getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, profile.findViewById(R.id.ivEditProfile).getVisibility());

		follow.performClick();
		// The click starts LoginOptionScreen in place of sending a follow.
		Intent login = shadowOf(profile).getNextStartedActivity();
		assertEquals(LoginOptionScreen.class.getName(), login.getComponent().getClassName());
		assertEquals("nothing was sent: Ana keeps one follower", 1, userJson("/user/profile", ana).getAsJsonObject("users").get("followersCount").getAsInt());
	}

	@Test
	public void photoGridLoadsTheNextPageAtTheBottom() throws Exception {
		String[] owner = register("Pager");
		// 23 photos make one full page of 20 and a second page of 3.
		List<String> posted = postPhotos(owner[1], 23);
		logIn(owner[2], "secret123");
		ProfileScreen profile = openProfile(owner[0]);
		GridView grid = (GridView) profile.findViewById(R.id.myId);
		ScrollViewExt scroll = (ScrollViewExt) profile.findViewById(R.id.scrollViewProfile);
		assertEquals("one page", 20, grid.getAdapter().getCount());

		// The screen loads more on the third time the bottom is reached
		for (int k = 0; k < 3; k++) {
			// A condition that is never true turns idleUntil into a pause of the given
			// milliseconds while the looper and requests run.
			TestSupport.idleUntil(() -> false, 100);
			// Going back to the top first makes each pass a fresh arrival at the bottom;
			// ScrollView.scrollTo clamps the large value to the end.
			scroll.scrollTo(0, 0);
			scroll.scrollTo(0, Integer.MAX_VALUE / 2);
		}
		assertTrue("the second page is added", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 23, 5000));
		ProfileArrayAdapter adapter = (ProfileArrayAdapter) grid.getAdapter();
		// posted is oldest first and the grid newest first, so cell k holds posted[22 - k]: cell 0
		// is the 23rd photo posted, cell 22 the first; a repeated page would break the match.
		for (int k = 0; k < 23; k++)
			assertEquals("newest first, each once", posted.get(22 - k), adapter.getStory(k).getID());
	}

	@Test
	public void followersListLoadsTheNextPageAtTheBottom() throws Exception {
		String[] star = register("Star");
		List<String> fans = new ArrayList<>();
		// 22 followers give one page of 20 plus 2; each follow goes straight to the server with
		// the fan's own session.
		for (int k = 0; k < 22; k++) {
			String[] fan = register("Fan");
			call("/user/follow", "sessionID=" + enc(fan[1]) + "&userID=" + enc(star[0]), null);
			fans.add(fan[0]);
		}
		// Nobody logs in here; the follower list is opened while logged out.
		ProfileScreen profile = openProfile(star[0]);
		GridView grid = (GridView) profile.findViewById(R.id.myId);
		ScrollViewExt scroll = (ScrollViewExt) profile.findViewById(R.id.scrollViewProfile);
		profile.findViewById(R.id.iv_followers_count).performClick();
		assertTrue("one page", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 20
				&& ((FollowProfileArrayAdapter) grid.getAdapter()).getStory(0) != null, 5000));

		for (int k = 0; k < 3; k++) {
			TestSupport.idleUntil(() -> false, 100);
			scroll.scrollTo(0, 0);
			scroll.scrollTo(0, Integer.MAX_VALUE / 2);
		}
		assertTrue("the rest follows the last follow", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 22, 5000));
		FollowProfileArrayAdapter adapter = (FollowProfileArrayAdapter) grid.getAdapter();
		// fans is in follow order and the list shows the latest follow first, so cell k is fans[21
		// - k].
		for (int k = 0; k < 22; k++)
			assertEquals("newest first", fans.get(21 - k), adapter.getStory(k).getID());
	}

	@Test
	public void editProfileSavesNameBioGenderBirthdayAndProfileShowsThem() throws Exception {
		String[] me = register("Editor");
		logIn(me[2], "secret123");
		ProfileScreen profile = openProfile(me[0]);
		EditProfileScreen edit = openEdit(profile);
		assertEquals(me[3], field(edit, R.id.edittxt_nickname).getText().toString());

		// me[3] starts with "Editor", six letters, so substring(6) keeps the "User<n>x<t>" tail
		// and the new name stays unique.
		String nick = "Renamed" + me[3].substring(6);
		field(edit, R.id.edittxt_nickname).setText(nick);
		field(edit, R.id.edittxt_about_me).setText("I like rain");
		edit.findViewById(R.id.gender).performClick();
		// Item 1 of the gender dialog is the one the next line expects to show as Female.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Female", text(edit, R.id.gender));
		edit.findViewById(R.id.birthday).performClick();
		// The birthday picker is a dialog fragment added under the tag "datePicker"; it is waited
		// for before its dialog is used.
		TestSupport.idleUntil(() -> edit.getSupportFragmentManager().findFragmentByTag("datePicker") != null, 2000);
		DatePickerDialog picker = (DatePickerDialog) ((EditProfileScreen.DatePickerFragment) edit.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		// DatePicker months count from zero, so (2000, 2, 5) is 5 March 2000, which the screen
		// writes day/month/year as 5/3/2000.
		picker.updateDate(2000, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> false, 50);
		assertEquals("5/3/2000", text(edit, R.id.birthday));
		TestSupport.savePng(edit, "profile-edit");

		// Done saves to the server and only then finishes, so isFinishing is polled.
		edit.findViewById(R.id.btn_done).performClick();
		assertTrue("saved and closed", TestSupport.idleUntil(edit::isFinishing, 5000));
		// Passing the edit screen's result back is what makes the profile reload.
		returnResult(edit, profile);
		assertTrue("the profile shows the new name", TestSupport.idleUntil(() -> nick.equals(text(profile, R.id.txtUsername)), 5000));
		// The expand control reveals the details text holding gender, birthday and bio.
		profile.findViewById(R.id.ivexpand).performClick();
		String details = text(profile, R.id.tvdetail);
		System.out.print("== profile after the edit\n" + TestSupport.screenText(profile.getWindow().getDecorView()));
		TestSupport.savePng(profile, "profile-edited");
		assertTrue(details, details.contains("Female") && details.contains("5/3/2000") && details.contains("I like rain"));
		JsonObject saved = userJson("/user/profile", me[0]).getAsJsonObject("users");
		assertEquals(nick, saved.get("nickName").getAsString());
		// The server keeps gender as "F" while the screens show "Female".
		assertEquals("F", saved.get("gender").getAsString());
	}

	@Test
	public void editProfileKeepsAShortNicknameToItself() throws Exception {
		String[] me = register("Shorty");
		logIn(me[2], "secret123");
		ProfileScreen profile = openProfile(me[0]);
		EditProfileScreen edit = openEdit(profile);
		// The name has spaces around two letters; the screen must reject it rather than save it.
		field(edit, R.id.edittxt_nickname).setText("  ab  ");
		edit.findViewById(R.id.btn_done).performClick();
		TestSupport.idleUntil(() -> false, 500);

		// The error shows as on-screen text, the screen stays open and the server keeps the old
		// name.
		assertTrue(TestSupport.screenText(edit.getWindow().getDecorView()).contains(edit.getString(R.string.nicknamenotvalid)));
		assertFalse(edit.isFinishing());
		assertEquals(me[3], userJson("/user/profile", me[0]).getAsJsonObject("users").get("nickName").getAsString());
	}

	@Test
	public void avatarAndCoverArePickedFromOwnPhotos() throws Exception {
		String[] me = register("Picker");
		List<String> posted = postPhotos(me[1], 2);
		logIn(me[2], "secret123");
		ProfileScreen profile = openProfile(me[0]);
		EditProfileScreen edit = openEdit(profile);

		// The avatar button starts the own-photos screen; pickerFrom builds it from the recorded
		// intent.
		edit.findViewById(R.id.btn_set_profile_picture).performClick();
		OwnPhotosFragment own = pickerFrom(edit);
		GridView grid = (GridView) own.findViewById(R.id.gvGallery);
		// Apply with nothing picked must not close the screen.
		own.findViewById(R.id.ivApply).performClick();
		TestSupport.idleUntil(() -> false, 300);
		String ask = own.getString(R.string.select_photo);
		assertEquals("apply without a choice asks for one (the bar's title is the same words)", 2,
				TestSupport.screenText(own.getWindow().getDecorView()).split(ask, -1).length - 1);
		assertFalse(own.isFinishing());
		// Position 1 in the newest-first grid is the older photo, posted.get(0), which the avatar
		// check below expects.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		// A pick shows as the selected state of the cell's content view.
		assertTrue("the pick is shown", TestSupport.idleUntil(() -> grid.getChildAt(1).findViewById(R.id.content).isSelected(), 2000));
		TestSupport.idleUntil(() -> false, 500);
		System.out.print("== own photos, second picked\n" + TestSupport.screenText(own.getWindow().getDecorView()));
		TestSupport.savePng(own, "own-photos");
		own.findViewById(R.id.ivApply).performClick();
		Photo avatar = choose(own, edit);
		assertEquals(posted.get(0), avatar.getID());

		edit.findViewById(R.id.btn_set_cover).performClick();
		// Position 0 is the newer of the two photos.
		Photo cover = pick(edit, 0);
		// The cover is on the server before the edit screen closes; a failed call counts as not
		// saved yet, and polling goes on.
		assertTrue(TestSupport.idleUntil(() -> {
			try {
				return !userJson("/user/profile", me[0]).getAsJsonObject("users").get("coverID").isJsonNull();
			} catch (Exception e) {
				return false;
			}
		}, 5000));

		// Back still returns RESULT_OK, as returnResult checks, so the profile reloads the avatar
		// and cover that were already saved.
		edit.findViewById(R.id.iv_back).performClick();
		returnResult(edit, profile);
		com.android.volley.toolbox.NetworkImageView ivAvatar = (com.android.volley.toolbox.NetworkImageView) profile.findViewById(R.id.ivAvatarUser);
		com.android.volley.toolbox.NetworkImageView ivCover = (com.android.volley.toolbox.NetworkImageView) profile.findViewById(R.id.ivCoverUser);
		assertTrue("the profile shows the new avatar", TestSupport.idleUntil(() -> String.valueOf(ivAvatar.getImageURL()).endsWith(avatar.getUniqueId()), 5000));
		assertTrue(String.valueOf(ivCover.getImageURL()).endsWith(cover.getUniqueId()));
		JsonObject saved = userJson("/user/profile", me[0]).getAsJsonObject("users");
		assertEquals(avatar.getUniqueId(), saved.get("avatarID").getAsString());
		assertEquals(cover.getUniqueId(), saved.get("coverID").getAsString());
		TestSupport.idleUntil(() -> false, 500);
		TestSupport.savePng(profile, "profile-avatar-cover");
	}

	@Test
	public void ownerChangesCoverAndAvatarStraightFromTheProfile() throws Exception {
		String[] me = register("Owner");
		List<String> posted = postPhotos(me[1], 2);
		logIn(me[2], "secret123");
		ProfileScreen profile = openProfile(me[0]);
		com.android.volley.toolbox.NetworkImageView ivAvatar = (com.android.volley.toolbox.NetworkImageView) profile.findViewById(R.id.ivAvatarUser);
		com.android.volley.toolbox.NetworkImageView ivCover = (com.android.volley.toolbox.NetworkImageView) profile.findViewById(R.id.ivCoverUser);
		// The avatar URL is kept to show later that changing the cover leaves the avatar alone.
		String avatarBefore = ivAvatar.getImageURL();
		List<String> updates = new ArrayList<>();
		// Counts the updateProfile requests that finish on the app's shared Volley queue; it is
		// removed again before the last check so later tests are not affected.
		RequestQueue.RequestFinishedListener<Object> sent = r -> {
			if (r.getUrl().endsWith("/user/updateProfile"))
				updates.add(r.getUrl());
		};
		RequestManager.getRequestQueue().addRequestFinishedListener(sent);

		profile.findViewById(R.id.ivChangeCoverUser).performClick();
		// Position 1 is the older photo, posted.get(0).
		Photo cover = pick(profile, 1);
		assertTrue("the new cover shows", TestSupport.idleUntil(() -> String.valueOf(ivCover.getImageURL()).endsWith(cover.getUniqueId()), 5000));
		assertEquals(avatarBefore, ivAvatar.getImageURL());

		ivAvatar.performClick();
		Photo avatar = pick(profile, 0);
		// Position 0 is the newer photo, posted.get(1).
		assertEquals(posted.get(1), avatar.getID());
		assertTrue("the new avatar shows", TestSupport.idleUntil(() -> String.valueOf(ivAvatar.getImageURL()).endsWith(avatar.getUniqueId()), 5000));
		assertTrue(String.valueOf(ivCover.getImageURL()).endsWith(cover.getUniqueId()));
		JsonObject saved = userJson("/user/profile", me[0]).getAsJsonObject("users");
		assertEquals(avatar.getUniqueId(), saved.get("avatarID").getAsString());
		assertEquals(cover.getUniqueId(), saved.get("coverID").getAsString());
		RequestManager.getRequestQueue().removeRequestFinishedListener(sent);
		// Exactly two updates means one per pick, and each must use an https URL.
		assertTrue("the session goes encrypted: " + updates, updates.size() == 2 && updates.stream().allMatch(u -> u.startsWith("https://")));
	}

	@Test
	public void birthdayPickerStaysOpenWhenTheScreenIsRecreated() throws Exception {
		String[] me = register("Turner");
		logIn(me[2], "secret123");
		ProfileScreen profile = openProfile(me[0]);
		profile.findViewById(R.id.ivEditProfile).performClick();
		// The activity is built from a kept controller so the test can recreate it later.
		ActivityController<EditProfileScreen> screen = Robolectric.buildActivity(EditProfileScreen.class, shadowOf(profile).getNextStartedActivity()).setup();
		screen.get().findViewById(R.id.birthday).performClick();
		TestSupport.idleUntil(() -> screen.get().getSupportFragmentManager().findFragmentByTag("datePicker") != null, 2000);

		// recreate destroys and rebuilds the activity; the fragment manager brings back the
		// picker, so it is looked up in the new instance.
		EditProfileScreen edit = screen.recreate().get();
		DatePickerDialog picker = (DatePickerDialog) ((EditProfileScreen.DatePickerFragment) edit.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		assertTrue(picker.isShowing());
		// Month 0 is January, so the screen shows 2 January 1999 as 2/1/1999.
		picker.updateDate(1999, 0, 2);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.idleUntil(() -> "2/1/1999".equals(text(edit, R.id.birthday)), 2000));
	}

	/**
	 * Ana's profile seen, then a server that fails the first page, then one that refuses it: the grid
	 * keeps none of the placeholder cells. The server answers only once they show (Volley gives up after 7.5 s).
	 */
	@Test
	public void aFailedFirstPageLeavesAnEmptyGrid() throws Exception {
		String ana = userId("ana@picstory.example", "ana12345");
		openProfile(ana);
		// A one-element array lets the handler lambda see a value set later; null means reply 503
		// with no body.
		String[] answer = { null };
		// The handler holds every request until the gate opens, so the placeholders can be counted
		// before the failure lands.
		AtomicBoolean gate = new AtomicBoolean();
		// Port 0 lets the system pick a free port; the real port is read back when the property is
		// set.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			try {
				// The handler thread checks the gate every 20 ms; an interrupt just ends the wait
				// early.
				while (!gate.get())
					Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			byte[] out = answer[0] == null ? new byte[0] : answer[0].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer to send no body; a 200 sends the exact byte length.
			x.sendResponseHeaders(answer[0] == null ? 503 : 200, answer[0] == null ? -1 : out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		// The property points RequestManager at this server, so every later app request comes
		// here.
		System.setProperty(RequestManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		// Only the id is filled, as in openProfile; the screen fetches the rest.
		User user = new User(ana, null, null, null, null, 0, 0, 0, null);
		ProfileScreen profile = Robolectric.buildActivity(ProfileScreen.class, new Intent().putExtra("y", user)).setup().get();
		assertEquals(0, cellsAfterLoad(profile, gate));
		// The gate is closed again so the follower list's first page waits as well.
		gate.set(false);
		profile.findViewById(R.id.iv_followers_count).performClick();
		assertEquals(0, cellsAfterLoad(profile, gate));

		// The second round answers 200 with an ERROR status in place of failing the request.
		answer[0] = "{\"status\":\"ERROR\",\"errorMessage\":\"User Not Found\"}";
		gate.set(false);
		assertEquals(0, cellsAfterLoad(Robolectric.buildActivity(ProfileScreen.class, new Intent().putExtra("y", user)).setup().get(), gate));
		server.stop(0);
	}

	// ---------------------------------------------------------------- helpers

	private static ProfileScreen openProfile(String userId) throws Exception {
		// The screen gets only the id and loads name, counts and photos itself.
		User user = new User(userId, null, null, null, null, 0, 0, 0, null);
		ProfileScreen profile = Robolectric.buildActivity(ProfileScreen.class, new Intent().putExtra("y", user)).setup().get();
		GridView grid = (GridView) profile.findViewById(R.id.myId);
		// Ready means the name is shown, the grid is empty or its first cell has data and is not a
		// placeholder, and the progress bar is hidden.
		assertTrue("profile and photos arrive", TestSupport.idleUntil(() -> text(profile, R.id.txtUsername).length() > 0
				&& (grid.getAdapter().getCount() == 0 || ((ProfileArrayAdapter) grid.getAdapter()).getStory(0) != null)
				&& profile.findViewById(R.id.progressbar).getVisibility() == View.GONE, 8000));
		// A short pause lets the grid's layout and image loads settle.
		TestSupport.idleUntil(() -> false, 200);
		return profile;
	}

	private static EditProfileScreen openEdit(ProfileScreen profile) throws Exception {
		TestSupport.idleUntil(() -> false, 100);
		profile.findViewById(R.id.ivEditProfile).performClick();
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(EditProfileScreen.class.getName(), intent.getComponent().getClassName());
		// The edit screen is built from the recorded intent, so it gets the extras the profile
		// sent.
		return Robolectric.buildActivity(EditProfileScreen.class, intent).setup().get();
	}

	private static OwnPhotosFragment pickerFrom(Activity caller) throws Exception {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(OwnPhotosFragment.class.getName(), intent.getComponent().getClassName());
		OwnPhotosFragment own = Robolectric.buildActivity(OwnPhotosFragment.class, intent).setup().get();
		GridView grid = (GridView) own.findViewById(R.id.gvGallery);
		// Every caller has posted exactly two photos; two laid-out children also make getChildAt
		// valid for the clicks that follow.
		assertTrue("the owner's photos arrive", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 2
				&& ((ProfileArrayAdapter) grid.getAdapter()).getStory(0) != null && grid.getChildCount() == 2, 5000));
		return own;
	}

	private static Photo choose(OwnPhotosFragment own, EditProfileScreen edit) throws Exception {
		assertTrue(own.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
		Intent data = shadowOf(own).getResultIntent();
		// receiveResult finds the request by matching an intent to the one that was started, so
		// this intent names the same component.
		shadowOf(edit).receiveResult(new Intent(edit, OwnPhotosFragment.class), Activity.RESULT_OK, data);
		return (Photo) data.getSerializableExtra("data");
	}

	/** Picks the photo at position in the owner's photo screen that caller started; returns it. */
	private static Photo pick(Activity caller, int position) throws Exception {
		OwnPhotosFragment own = pickerFrom(caller);
		GridView grid = (GridView) own.findViewById(R.id.gvGallery);
		// A click on the cell marks the pick; Apply then finishes with it as the result.
		grid.performItemClick(grid.getChildAt(position), position, 0);
		own.findViewById(R.id.ivApply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
		Intent data = shadowOf(own).getResultIntent();
		// The photo goes back to whichever screen started the picker, the edit screen or the
		// profile.
		shadowOf(caller).receiveResult(new Intent(caller, OwnPhotosFragment.class), Activity.RESULT_OK, data);
		return (Photo) data.getSerializableExtra("data");
	}

	private static void returnResult(EditProfileScreen edit, ProfileScreen profile) {
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The result is forwarded as the edit screen set it, with RESULT_OK required first.
		shadowOf(profile).receiveResult(new Intent(profile, EditProfileScreen.class), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	/** Opens the gate once the grid shows its six placeholder cells; the cells it counts when the page has failed. */
	private static int cellsAfterLoad(ProfileScreen profile, AtomicBoolean gate) throws Exception {
		GridView grid = (GridView) profile.findViewById(R.id.myId);
		// Six children are the placeholder cells the screen shows while a page loads.
		assertTrue("placeholders", TestSupport.idleUntil(() -> grid.getChildCount() == 6, 5000));
		gate.set(true);
		// After the failure the adapter is empty and the progress bar is hidden.
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 0 && profile.findViewById(R.id.progressbar).getVisibility() == View.GONE, 5000));
		TestSupport.idleUntil(() -> false, 200);
		// getCount comes from the adapter, so anything above 0 would be placeholders left behind.
		return grid.getCount();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static android.widget.EditText field(Activity activity, int id) {
		// ClearEditText wraps an EditText, which is what tests read and type into.
		return ((ClearEditText) activity.findViewById(id)).getEditText();
	}

	/** Logs in through LoginManager as the app's login screen does; returns the user id. */
	private static String logIn(String email, String password) throws Exception {
		// Resetting first stops an old session from making isLoggedIn true before this login
		// finishes.
		LoginManager.getInstance().setOwner(new Owner());
		LoginManager.getInstance().postLoginByEmail(email, password);
		assertTrue("logged in", TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
		return LoginManager.getInstance().getOwner().getUserId();
	}

	/** The id of a seeded user, asked of the server directly (the app is not logged in by it). */
	private static String userId(String email, String password) throws Exception {
		// The login goes straight to the server and its session is dropped; only userID is kept.
		return call("/user/login", "email=" + enc(email) + "&password=" + enc(password), null).get("userID").getAsString();
	}

	/** A user of its own for a test that changes the server: {id, session, email, nickname}. */
	private static String[] register(String name) throws Exception {
		String nick = name + "User" + (++fresh) + "x" + System.nanoTime() % 100000;
		String email = nick.toLowerCase() + "@test.example";
		JsonObject o = call("/user/register", "nickName=" + enc(nick) + "&email=" + enc(email) + "&password=secret123", null);
		// The whole reply is the failure message, so a refused registration shows why.
		assertEquals(o.toString(), "OK", o.get("status").getAsString());
		return new String[] { o.get("userID").getAsString(), o.get("sessionID").getAsString(), email, nick };
	}

	/** Posts n private photos (seen only by their owner, so no feed changes); ids, oldest first. */
	private static List<String> postPhotos(String session, int n) throws Exception {
		List<String> ids = new ArrayList<>();
		for (int k = 0; k < n; k++) {
			// Each photo is a solid 40x40 PNG whose colour steps by 0x0a0806 per k, so the first
			// is 0x203040 and every photo looks different.
			BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 40; x++)
				for (int y = 0; y < 40; y++)
					img.setRGB(x, y, 0x203040 + k * 0x0a0806);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			// The "+" in the caption is an encoded space; the PNG bytes travel as the request
			// body.
			JsonObject o = call("/photo/postPhotoV2", "sessionID=" + enc(session) + "&public=false&caption=Photo+" + k, png.toByteArray());
			// Ids are kept in posting order, which the paging and picker tests turn around to
			// newest first.
			ids.add(o.get("photoID").getAsString());
		}
		return ids;
	}

	/** A user's photos as the server lists them to the logged-in owner, newest first. */
	private static com.google.gson.JsonArray photosOf(String userId) throws Exception {
		// The session comes from LoginManager, so a caller must log in first.
		return call("/user/getPhotos", "userID=" + enc(userId) + "&sessionID=" + enc(LoginManager.getInstance().getOwner().getSessionID()), null).getAsJsonArray("photos");
	}

	private static JsonObject userJson(String path, String userId) throws Exception {
		// Only the userID is sent, with no session.
		return call(path, "userID=" + enc(userId), null);
	}

	private static JsonObject call(String path, String query, byte[] image) throws Exception {
		// Parameters always go in the URL; the body is the PNG when there is one, otherwise empty
		// form data.
		return TestSupport.send(TestSupport.server().getUrl(), path + "?" + query,
				image != null ? "image/png" : "application/x-www-form-urlencoded", image != null ? image : new byte[0]);
	}

	private static String enc(String s) {
		// Encodes as UTF-8, so spaces become "+" and "@" becomes "%40".
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
