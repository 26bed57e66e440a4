/*
 * Runs PhotoDetailScreen in Robolectric against the seeded StubServer, logging in through
 * LoginManager's real email login. Each job is checked both by what the screen shows and by asking
 * the server directly. Every test starts logged out. Photos a job changes come from anasNewPhoto,
 * which posts straight to the server, records the id in posted and leaves ANA logged in, so tests
 * needing another user log in after it. All waiting goes through waitFor, which advances the
 * looper clock, because answers come on Volley threads and some views update after delays.
 */
package com.lanlano.picstory.module.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.EmojiEditText;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.login.Owner;
import com.lanlano.picstory.module.notification.NotificationData;
import com.lanlano.picstory.module.sticker.StickerAddedEvent;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.StoryManager;
import com.lanlano.picstory.module.user.Comment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The photo detail screen's jobs against the seeded stand-in server: opening from each caller's
 * extras, likes, comments, the overflow menu's moderation and sharing. Photos a job changes are
 * posted by the test itself and deleted after it, so the seeded stories stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailScreenTest {

	/**
	 * Seeded accounts: the owner of the new photos, a second ordinary user, and the editor, who
	 * alone is offered the popular actions.
	 */
	static final String ANA = "ana@picstory.example", ANA_PWD = "ana12345";
	static final String BEN = "ben@picstory.example", BEN_PWD = "ben12345";
	static final String EDITOR = "editor@picstory.example", EDITOR_PWD = "editor123";
	/** U+E415, the first entry of EmojiManager's table. */
	static final String EMOJI = new String(Character.toChars(58389));

	@Before
	public void setUp() throws Exception {
		Crouton.cancelAllCroutons();
		TestSupport.server();
		// Clears any login left by an earlier test that failed before its own teardown.
		logout();
	}

	/** Ana's session and the photos this test posted, deleted again after it. */
	private static String anasSession;
	/**
	 * Static, so ids posted by a test that fails midway are still deleted in tearDown.
	 */
	private static final List<String> posted = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		// Deletion uses anasSession rather than the current login, since a test may end logged in
		// as someone else or logged out.
		for (String id : posted)
			delete(id);
		posted.clear();
		Crouton.cancelAllCroutons();
		// Resets the social test accounts so a share test cannot leave later tests signed in to a
		// network.
		Session.setTestAccount(null, null);
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, null, null);
		logout();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void opensFromAStoryWithOwnerCaptionAndCountsFromTheServer() throws Exception {
		Photo story = null;
		// The last match wins. If the caption is missing, story stays null and intentWith's
		// assertNotNull fails.
		for (Photo p : feed(false))
			if ("Morning at the harbour".equals(p.getCaption()))
				story = p;
		// Key "y" carries a Photo, while the notification test passes NotificationData under "x";
		// these are the two ways the screen is opened.
		PhotoDetailScreen screen = open(intentWith("y", story));
		String text = shown(screen, "detail-from-story");
		// The owner's name and the caption appear as consecutive lines in view order.
		assertTrue(text, text.contains("Ana Lens\nMorning at the harbour\n"));
		assertEquals("" + story.getLikesCount(), textOf(screen, R.id.txt_like_count));
		assertEquals("" + story.getCommentsCount(), textOf(screen, R.id.txt_comment_count));
		// isDownloaded is a private flag of the screen, read by reflection because nothing public
		// shows that the image has arrived.
		assertTrue("the photo itself is loaded", waitFor(() -> (Boolean) ReflectionHelpers.getField(screen, "isDownloaded")));
	}

	@Test
	public void opensFromANotificationWithTheOwnerAndCountsFromTheServer() throws Exception {
		Photo story = null;
		for (Photo p : feed(false))
			if ("Sunset walk".equals(p.getCaption()))
				story = p;
		// Built by reflection with only type, photo id and unique id set, so the owner name and
		// counts shown can only come from the server.
		NotificationData data = ReflectionHelpers.callConstructor(NotificationData.class);
		ReflectionHelpers.setField(data, "type", "LIKE");
		ReflectionHelpers.setField(data, "photoid", story.getID());
		ReflectionHelpers.setField(data, "uniqueid", story.getUniqueId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailScreen.class);
		intent.putExtra("x", data);
		PhotoDetailScreen screen = open(intent);
		shown(screen, "detail-from-notification");
		assertEquals("Ben Shutter", textOf(screen, R.id.txtUsernamePhotoDetail));
		assertEquals("" + story.getLikesCount(), textOf(screen, R.id.txt_like_count));
		assertEquals("" + story.getCommentsCount(), textOf(screen, R.id.txt_comment_count));
	}

	@Test
	public void likeAndUnlikeChangeTheLikersListAndCount() throws Exception {
		Photo photo = anasNewPhoto("To be liked");
		login(BEN, BEN_PWD);
		PhotoDetailScreen screen = open(intentWith("y", photo));
		// Opens the likers list first, so the like below can be seen both in the count and as a
		// new row.
		screen.findViewById(R.id.iv_like_count).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(waitFor(() -> textOf(screen, R.id.emptylist).equals(screen.getString(R.string.be_the_first_to_like))));
		assertEquals(0, list.getAdapter().getCount());

		// The same control toggles: the first click likes and the second unlikes.
		screen.findViewById(R.id.lay_like_post).performClick();
		assertTrue(waitFor(() -> "1".equals(textOf(screen, R.id.txt_like_count)) && list.getAdapter().getCount() == 1));
		assertEquals(screen.getString(R.string.like_successful), ShadowToast.getTextOfLatestToast());
		assertEquals("Ben Shutter", ((LikeArrayAdapter) list.getAdapter()).getLikes(0).getUser().getNickName());
		String text = shown(screen, "detail-liked");
		assertTrue(text, text.contains("Ben Shutter"));

		screen.findViewById(R.id.lay_like_post).performClick();
		assertTrue(waitFor(() -> "0".equals(textOf(screen, R.id.txt_like_count)) && list.getAdapter().getCount() == 0));
		assertEquals(screen.getString(R.string.unlike_successful), ShadowToast.getTextOfLatestToast());
		layOut(list);
	}

	@Test
	public void commentListLoadsTheNextPageOnScroll() throws Exception {
		Photo photo = anasNewPhoto("Much discussed");
		// Posted directly as ANA. The first wait below accepts 20 or more rows, so 25 comments
		// guarantee that a second page is needed.
		for (int i = 1; i <= 25; i++)
			post("/photo/postComment", "{\"sessionID\":\"" + Tools.getSessionID() + "\",\"photoID\":\"" + photo.getID() + "\",\"comment\":\"Comment " + i + "\"}");
		PhotoDetailScreen screen = open(intentWith("y", photo));
		assertEquals("25", textOf(screen, R.id.txt_comment_count));
		screen.findViewById(R.id.iv_comment_count).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 20));
		// Selecting the last row scrolls the list to its end, which is what asks for the next
		// page.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Exactly 25, so a page fetched twice would push the count past it and fail.
		assertTrue("the second page follows the first", waitFor(() -> list.getAdapter().getCount() == 25));
		CommentArrayAdapter adapter = (CommentArrayAdapter) list.getAdapter();
		// Oldest first: comment 1 heads the list and comment 25 ends it.
		assertEquals("Comment 1", adapter.getComments(0).getComment());
		assertEquals("Comment 25", adapter.getComments(24).getComment());
		shown(screen, "detail-comments");
	}

	@Test
	public void eachOpenScreenKeepsItsOwnCommentsThroughARefresh() throws Exception {
		Photo first = anasNewPhoto("First of two"), second = anasNewPhoto("Second of two");
		post("/photo/postComment", "{\"sessionID\":\"" + Tools.getSessionID() + "\",\"photoID\":\"" + first.getID() + "\",\"comment\":\"Before\"}");
		login(BEN, BEN_PWD);
		PhotoDetailScreen screen = open(intentWith("y", first));
		screen.findViewById(R.id.iv_comment_count).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		View loading = screen.findViewById(R.id.progressbar);
		// One row for "Before" together with a gone spinner means the first load is complete.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1 && loading.getVisibility() == View.GONE));
		((CommentArrayAdapter) list.getAdapter()).retrieveData();
		layOut(list);
		assertTrue(waitFor(() -> list.getChildCount() == 1 && loading.getVisibility() == View.GONE));

		// A second photo's screen opened over the first, showing its comments
		open(intentWith("y", second)).findViewById(R.id.iv_comment_count).performClick();
		// Posted from the first screen, whose list must then hold two rows: "Before" and "After".
		commentBox(screen).setText("After");
		screen.findViewById(R.id.iv_comment_btn).performClick();
		assertTrue("the first screen shows its own comments", waitFor(() -> list.getAdapter().getCount() == 2));
		assertEquals("After", ((CommentArrayAdapter) list.getAdapter()).getComments(1).getComment());
	}

	@Test
	public void aClosedScreenNoLongerHearsStickerPicks() throws Exception {
		// Built and torn down here instead of through open(), so the screen never waits for
		// details and is fully destroyed before the event is posted.
		ActivityController<PhotoDetailScreen> closed = Robolectric.buildActivity(PhotoDetailScreen.class, intentWith("y", feed(false).get(0))).setup();
		ImageButton button = ((EmojiEditText) closed.get().findViewById(R.id.edittxt_comment)).getButtonEmoji();
		closed.pause().stop().destroy();
		Bitmap sticker = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Posted on the bus after destroy; the destroyed screen's emoji button must not have taken
		// this exact bitmap as its drawable.
		BusProvider.getInstance().post(new StickerAddedEvent(sticker));
		assertFalse(button.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) button.getDrawable()).getBitmap() == sticker);
	}

	@Test
	public void postedCommentShowsItsEmojiAsAnImage() throws Exception {
		Photo photo = anasNewPhoto("To be commented");
		login(BEN, BEN_PWD);
		PhotoDetailScreen screen = open(intentWith("y", photo));
		screen.findViewById(R.id.iv_comment_count).performClick();
		ListView list = (ListView) screen.findViewById(R.id.listView);
		assertTrue(waitFor(() -> textOf(screen, R.id.emptylist).equals(screen.getString(R.string.be_the_first_to_comment))));

		commentBox(screen).setText("Great shot " + EMOJI);
		screen.findViewById(R.id.iv_comment_btn).performClick();
		assertTrue(waitFor(() -> "1".equals(textOf(screen, R.id.txt_comment_count)) && list.getAdapter().getCount() == 1));
		assertEquals(screen.getString(R.string.comment_post_successful), ShadowToast.getTextOfLatestToast());
		assertEquals("the box is emptied", "", commentBox(screen).getText().toString());
		Comment posted = ((CommentArrayAdapter) list.getAdapter()).getComments(0);
		assertEquals("Great shot " + EMOJI, posted.getComment());
		assertEquals("Ben Shutter", posted.getUser().getNickName());

		// Row views exist only after a layout pass, which the looper runs inside waitFor bring
		// about.
		assertTrue(waitFor(() -> list.getChildCount() == 1));
		TextView row = (TextView) list.getChildAt(0).findViewById(R.id.txtcomments);
		Spanned shown = (Spanned) row.getText();
		// Exactly one ImageSpan, covering exactly the emoji's characters, shows the emoji is drawn
		// as an image while the rest stays plain text.
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals("the emoji is drawn as an image", 1, spans.length);
		assertEquals(EMOJI, shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString());
		shown(screen, "detail-commented");
	}

	@Test
	public void blankCommentIsRefusedFromTheButtonAndFromTheKeyboard() throws Exception {
		Photo photo = anasNewPhoto("Nothing to say");
		login(BEN, BEN_PWD);
		PhotoDetailScreen screen = open(intentWith("y", photo));
		String refusal = screen.getString(R.string.cant_send_empty_comment);

		// Only spaces, so the comment counts as blank and is refused before any request.
		commentBox(screen).setText("   ");
		screen.findViewById(R.id.iv_comment_btn).performClick();
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());

		// Resets the toast record so the next assertion sees the keyboard path's own toast, not
		// the one left by the button.
		ShadowToast.reset();
		commentBox(screen).setText("  ");
		// IME_ACTION_DONE goes through the editor-action path instead of the send button.
		commentBox(screen).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());
		assertEquals("the keyboard path clears the blanks", "", commentBox(screen).getText().toString());

		// Half a second of looper time, so any request sent anyway would reach the server before
		// the counts are checked.
		waitFor(() -> false, 500);
		assertEquals("nothing was posted", "0", textOf(screen, R.id.txt_comment_count));
		// Checked on the server too, not only on the screen's counter.
		assertEquals(0, count("getComments", photo));
	}

	@Test
	public void loggedOutUserIsAskedToLogInThenTheCommentIsPosted() throws Exception {
		Photo photo = anasNewPhoto("Log in to comment");
		logout();
		PhotoDetailScreen screen = open(intentWith("y", photo));
		commentBox(screen).setText("After login");
		screen.findViewById(R.id.iv_comment_btn).performClick();
		ShadowActivity shadow = shadowOf(screen);
		// Null when nothing was started for a result, which the assertNotNull below reports.
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertNotNull("the login screen is opened", asked);
		assertEquals(LoginOptionScreen.class.getName(), asked.intent.getComponent().getClassName());
		assertEquals(0, count("getComments", photo));

		// Logging in before delivering RESULT_OK mimics a successful login screen; the screen then
		// replays the comment click it stored.
		login(BEN, BEN_PWD);
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
		assertTrue("the stored click is replayed", waitFor(() -> "1".equals(textOf(screen, R.id.txt_comment_count))));
		assertEquals(1, count("getComments", photo));

		// Logged out again, so the like click meets the same login gate.
		logout();
		screen.findViewById(R.id.lay_like_post).performClick();
		asked = shadow.getNextStartedActivityForResult();
		assertEquals("liking asks for login too", LoginOptionScreen.class.getName(), asked.intent.getComponent().getClassName());
	}

	@Test
	public void othersCanFlagAPhotoAsSpam() throws Exception {
		Photo photo = anasNewPhoto("Suspicious");
		login(BEN, BEN_PWD);
		PhotoDetailScreen screen = open(intentWith("y", photo));
		View menu = openMenu(screen);
		// Delete is for the photo's owner only, so it is hidden from BEN.
		assertEquals(View.GONE, menu.findViewById(R.id.lay_delete_btn).getVisibility());
		menu.findViewById(R.id.lay_spam_btn).performClick();
		// Fails unless the latest dialog carries exactly this message, then taps its positive
		// button.
		confirm(screen.getString(R.string.flag_confirmation_message));
		assertTrue(waitFor(() -> TestSupport.screenText(screen.getWindow().getDecorView()).contains(screen.getString(R.string.spam_success))));
		shown(screen, "detail-flagged");
	}

	@Test
	public void ownerDeletesTheirPhotoAndItLeavesTheFeed() throws Exception {
		Photo photo = anasNewPhoto("Soon gone");
		PhotoDetailScreen screen = open(intentWith("y", photo));
		View menu = openMenu(screen);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lay_delete_btn).getVisibility());
		// Reset to 0 so that a later value of 1 can only come from this delete.
		GlobalParameter.flagRefreshProfileScreen = 0;
		menu.findViewById(R.id.lay_delete_btn).performClick();
		confirm(screen.getString(R.string.delete_photo_confirmation_message));
		// A successful delete finishes the screen, so isFinishing marks the end of the request.
		assertTrue(waitFor(screen::isFinishing));
		assertEquals(screen.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals("the profile is told to refresh", 1, GlobalParameter.flagRefreshProfileScreen);
		// feed(true) is the logged-in user's following feed, here ANA's, and it must no longer
		// list the id. tearDown's later delete of the same id is the case where a job has already
		// removed it.
		for (Photo p : feed(true))
			assertFalse(p.getID().equals(photo.getID()));
	}

	@Test
	public void editorAddsToAndRemovesFromPopular() throws Exception {
		Photo photo = anasNewPhoto("Editor's pick");
		login(EDITOR, EDITOR_PWD);
		PhotoDetailScreen screen = open(intentWith("y", photo));
		View menu = openMenu(screen);
		assertEquals("offered to the editor only", View.VISIBLE, menu.findViewById(R.id.lay_add_to_popular_btn).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lay_delete_from_popular_btn).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.lay_delete_btn).getVisibility());
		menu.findViewById(R.id.lay_add_to_popular_btn).performClick();
		confirm(screen.getString(R.string.add_to_popular_confirmation_message));
		assertTrue(waitFor(() -> TestSupport.screenText(screen.getWindow().getDecorView()).contains(screen.getString(R.string.add_to_popular_success))));
		// The popular feed is read from the server after the success message, so membership
		// reflects the server's state.
		assertTrue(ids(feed(false)).contains(photo.getID()));

		// Opened again for the second action; openMenu asserts the popup is showing once more.
		menu = openMenu(screen);
		menu.findViewById(R.id.lay_delete_from_popular_btn).performClick();
		confirm(screen.getString(R.string.delete_from_popular_confirmation_message));
		assertTrue(waitFor(() -> TestSupport.screenText(screen.getWindow().getDecorView()).contains(screen.getString(R.string.delete_from_popular_success))));
		assertFalse(ids(feed(false)).contains(photo.getID()));
	}

	@Test
	public void menuOffersEachActionOnlyToWhoMayUseIt() throws Exception {
		Photo photo = anasNewPhoto("Menu rules");
		logout();
		PhotoDetailScreen screen = open(intentWith("y", photo));
		View menu = openMenu(screen);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.lay_spam_btn).getVisibility());
		// Logged out, only flagging is offered; download, both shares, delete and both popular
		// actions are hidden.
		for (int id : new int[] { R.id.lay_download_btn, R.id.lay_sharefb_btn, R.id.lay_sharetw_btn, R.id.lay_delete_btn,
				R.id.lay_add_to_popular_btn, R.id.lay_delete_from_popular_btn })
			assertEquals("logged out", View.GONE, menu.findViewById(id).getVisibility());
		// Dismisses the popup through the screen's back handling before the next openMenu.
		closeMenu(screen);

		login(BEN, BEN_PWD);
		menu = openMenu(screen);
		for (int id : new int[] { R.id.lay_download_btn, R.id.lay_sharefb_btn, R.id.lay_sharetw_btn })
			assertEquals("logged in", View.VISIBLE, menu.findViewById(id).getVisibility());
		for (int id : new int[] { R.id.lay_delete_btn, R.id.lay_add_to_popular_btn, R.id.lay_delete_from_popular_btn })
			assertEquals("not the owner, not the editor", View.GONE, menu.findViewById(id).getVisibility());
		closeMenu(screen);

		login(ANA, ANA_PWD);
		// Upper-casing the stored id checks that the owner comparison ignores letter case.
		LoginManager.getInstance().getOwner().setUserId(LoginManager.getInstance().getOwner().getUserId().toUpperCase());
		menu = openMenu(screen);
		assertEquals("the owner, whatever the case of the id", View.VISIBLE, menu.findViewById(R.id.lay_delete_btn).getVisibility());
	}

	@Test
	public void sharesThePhotoToFacebook() throws Exception {
		Photo photo = anasNewPhoto("Share me on Facebook");
		login(BEN, BEN_PWD);
		Session.setTestAccount("fb-ben", "Ben Shutter");
		// Counted before the share because uploads from earlier tests stay in the list; the new
		// upload is the one at index before.
		int before = Request.getTestUploads().size();
		// openLoaded also waits for isDownloaded, so the image is in place before sharing starts.
		PhotoDetailScreen screen = openLoaded(photo);
		openMenu(screen).findViewById(R.id.lay_sharefb_btn).performClick();
		// captionDialog matches only a showing alert with a positive button and an EditText, so a
		// plain confirmation does not count.
		assertTrue("asked for a caption", waitFor(() -> captionDialog() != null));
		answerCaption("Look at this");
		assertTrue(waitFor(() -> Request.getTestUploads().size() == before + 1));
		// The text typed into the caption dialog must arrive unchanged in the recorded upload.
		assertEquals("Look at this", Request.getTestUploads().get(before).getString("caption"));
		assertTrue(waitFor(() -> TestSupport.screenText(screen.getWindow().getDecorView()).contains(screen.getString(R.string.post_photo_successful))));
		shown(screen, "detail-shared-fb");
	}

	@Test
	public void sharesThePhotoToTwitter() throws Exception {
		Photo photo = anasNewPhoto("Share me on Twitter");
		login(BEN, BEN_PWD);
		SocialAuthAdapter.setTestAccount(SocialAuthAdapter.Provider.TWITTER, "tw-ben", "Ben Shutter");
		int before = SocialAuthAdapter.getTestUploads().size();
		PhotoDetailScreen screen = openLoaded(photo);
		openMenu(screen).findViewById(R.id.lay_sharetw_btn).performClick();
		assertTrue("asked for a caption", waitFor(() -> captionDialog() != null));
		answerCaption("Tweet this");
		assertTrue(waitFor(() -> SocialAuthAdapter.getTestUploads().size() == before + 1));
		// For Twitter the typed text travels under "message" rather than "caption".
		assertEquals("Tweet this", SocialAuthAdapter.getTestUploads().get(before).getString("message"));
		assertTrue(waitFor(() -> TestSupport.screenText(screen.getWindow().getDecorView()).contains(screen.getString(R.string.post_photo_successful))));
	}

	// ------------------------------------------------------------------ helpers

	/** Runs the main looper, with its clock moving, until cond holds or 10 s have passed. */
	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		return waitFor(cond, 10000);
	}

	/**
	 * Each poll adds 50 ms of looper time to idleUntil's 20 ms. About 70 ms of clock therefore
	 * passes per round, so a 300 ms delayed post fires after about five rounds.
	 */
	static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		return TestSupport.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cond.getAsBoolean();
		}, ms);
	}

	static void login(String email, String pwd) throws Exception {
		// Logs out first, so isLoggedIn below can only turn true from this login, not from an
		// earlier one.
		logout();
		LoginManager.getInstance().postLoginByEmail(email, pwd);
		assertTrue("logged in as " + email, waitFor(() -> LoginManager.getInstance().isLoggedIn()));
	}

	static void logout() {
		// A fresh Owner counts as not logged in; no request is made.
		LoginManager.getInstance().setOwner(new Owner());
	}

	static Intent intentWith(String key, Photo photo) {
		assertNotNull(photo);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailScreen.class);
		intent.putExtra(key, photo);
		return intent;
	}

	/** Starts the screen and waits for the photo/getDetails answer to fill in the counts. */
	static PhotoDetailScreen open(Intent intent) throws Exception {
		PhotoDetailScreen screen = Robolectric.buildActivity(PhotoDetailScreen.class, intent).setup().get();
		// Fails the test after 10 s if either view stays hidden.
		assertTrue("the details arrive", waitFor(() -> screen.findViewById(R.id.ivLike).getVisibility() == View.VISIBLE
				&& screen.findViewById(R.id.txt_like_count).getVisibility() == View.VISIBLE));
		return screen;
	}

	static PhotoDetailScreen openLoaded(Photo photo) throws Exception {
		PhotoDetailScreen screen = open(intentWith("y", photo));
		assertTrue("the photo is loaded", waitFor(() -> (Boolean) ReflectionHelpers.getField(screen, "isDownloaded")));
		return screen;
	}

	/** A layout pass that moves the list a pixel, as one may come after a refresh, before the server answers. */
	static void layOut(ListView list) {
		// Moves the top and bottom down by one pixel; the changed frame makes the list lay out its
		// children again.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
	}

	static String textOf(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static EditText commentBox(PhotoDetailScreen screen) {
		// EmojiEditText wraps the real EditText, so text is set and read on the inner one.
		return ((com.lanlano.picstory.common.view.EmojiEditText) screen.findViewById(R.id.edittxt_comment)).getEditText();
	}

	/** Prints what the screen shows and saves it as target/screens/name.png. */
	static String shown(Activity screen, String name) throws Exception {
		// 300 ms of looper time first, so pending delayed updates show in both the text and the
		// picture.
		waitFor(() -> false, 300);
		String text = TestSupport.screenText(screen.getWindow().getDecorView());
		System.out.println("== " + name + "\n" + text + "== saved " + TestSupport.savePng(screen, name));
		return text;
	}

	static View openMenu(PhotoDetailScreen screen) throws Exception {
		screen.findViewById(R.id.iv_control).performClick();
		// A private field of the screen, read by reflection; null means the menu has never been
		// opened.
		PopupWindow popup = ReflectionHelpers.getField(screen, "mPopupWindow");
		assertTrue("the menu is shown", popup != null && popup.isShowing());
		return popup.getContentView();
	}

	static void closeMenu(PhotoDetailScreen screen) {
		screen.onBackPressed();
	}

	static void confirm(String message) throws Exception {
		// Takes the most recently created dialog, so it must be called right after the action that
		// shows it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static AlertDialog captionDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null while the latest dialog is missing, hidden, lacks a positive button or has no text
		// field, which makes it usable as a waitFor condition.
		return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& findEditText(dialog.getWindow().getDecorView()) != null ? dialog : null;
	}

	static void answerCaption(String caption) {
		AlertDialog dialog = captionDialog();
		findEditText(dialog.getWindow().getDecorView()).setText(caption);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Depth-first, returning the first EditText found.
	 */
	static EditText findEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** The popular feed (or the logged-in user's following feed) as the home screen gets it. */
	static List<Photo> feed(boolean following) throws Exception {
		final List<Photo> out = new ArrayList<Photo>();
		// An array so the lambdas can mark completion. Both the success and error listeners set
		// it, so an error ends the wait with an empty list.
		final boolean[] done = { false };
		if (following)
			StoryManager.getInstance().getFeedStories(r -> { if (r.getPhotos() != null) out.addAll(r.getPhotos()); done[0] = true; },
					e -> done[0] = true, RuntimeEnvironment.getApplication(), Tools.getSessionID(), "0");
		else
			StoryManager.getInstance().getPopularStories(r -> { if (r.getPhotos() != null) out.addAll(r.getPhotos()); done[0] = true; },
					e -> done[0] = true, RuntimeEnvironment.getApplication(), Tools.getSessionID(), "0");
		assertTrue(waitFor(() -> done[0]));
		return out;
	}

	static List<String> ids(List<Photo> photos) {
		List<String> ids = new ArrayList<String>();
		for (Photo p : photos)
			ids.add(p.getID());
		return ids;
	}

	/** A new public photo of Ana's (posted straight to the server), as her feed gives it; Ana stays logged in. */
	static Photo anasNewPhoto(String caption) throws Exception {
		login(ANA, ANA_PWD);
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		// A filled square gives the 64x64 JPEG some content; its bytes are sent Base64-encoded
		// inside the JSON.
		img.getGraphics().fillRect(8, 8, 32, 32);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpg);
		// The caption goes into the JSON as-is, so it must contain no quotes or backslashes.
		post("/photo/postPhotoV2", "{\"sessionID\":\"" + Tools.getSessionID() + "\",\"caption\":\"" + caption + "\",\"public\":\"true\",\"photo\":\""
				+ Base64.getEncoder().encodeToString(jpg.toByteArray()) + "\"}");
		// Stored for tearDown, which deletes with this session even after other users have logged
		// in.
		anasSession = Tools.getSessionID();
		// The photo is found in ANA's following feed by caption, so captions must be unique among
		// her photos.
		for (Photo p : feed(true))
			if (caption.equals(p.getCaption())) {
				posted.add(p.getID());
				return p;
			}
		throw new AssertionError("posted photo not in the feed");
	}

	/** Deletes a photo of Ana's this test posted, unless a job has deleted it already. */
	static void delete(String id) throws Exception {
		// Unlike post(), this does not assert the answer's status.
		TestSupport.send(TestSupport.server().getUrl(), "/photo/delete", "application/json",
				("{\"sessionID\":\"" + anasSession + "\",\"photoID\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	/** How many comments or likes the server holds for the photo. */
	static int count(String call, Photo photo) throws Exception {
		String answer = post("/photo/" + call, "{\"photoID\":\"" + photo.getID() + "\"}");
		// Any call other than getComments reads likesCount.
		String key = call.equals("getComments") ? "\"commentsCount\":" : "\"likesCount\":";
		int at = answer.indexOf(key) + key.length();
		// Reads the answer as text: the number runs from the key to the next comma. For example,
		// with {"data":{"commentsCount":3},"status":"OK"} the cut is 3}, and removing the brace
		// leaves 3.
		return Integer.parseInt(answer.substring(at, answer.indexOf(',', at)).replace("}", "").trim());
	}

	static String post(String path, String json) throws Exception {
		// JsonObject.toString gives compact JSON without spaces, which the contains check and
		// count's text parsing rely on.
		String answer = TestSupport.send(TestSupport.server().getUrl(), path, "application/json", json.getBytes(StandardCharsets.UTF_8)).toString();
		// Any call not answered with status OK fails the test here, with the answer as the
		// message.
		assertTrue(answer, answer.contains("\"status\":\"OK\""));
		return answer;
	}
}
