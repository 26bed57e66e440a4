/*
 * Covers the share screen, the last step of posting. It also provides the helpers that
 * CreateStoryTest reuses. shareIntent writes a rendered image the way the editor hands it on, and
 * shareScreenOfBen logs in and opens the share screen on that image. runUpload finds the
 * UploadService intent among the started services and runs it on the test thread, and
 * newestInFollowingFeed opens the feed and waits until the new story is first. The three tests
 * check a normal post with its queued fields and saved copy, a post that fails to store and then
 * succeeds, and a post made while signed out that resumes after login.
 */
package com.lanlano.picstory.module.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.view.EmojiEditText;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.LoginOptionScreen;
import com.lanlano.picstory.module.login.Owner;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.StoryArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

/** Posting the finished story: caption, share and save options, the upload, and the story in the feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest {

	/** The editor's hand-off: the rendered story as a JPEG file, as EditTestActivity writes it. */
	static Intent shareIntent() throws Exception {
		// The image is solid magenta at 640 by 640, and the feed test later checks the uploaded
		// centre pixel for that colour.
		Bitmap b = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.MAGENTA);
		// The file sits in the external storage root, which the storage test below relies on.
		File file = new File(Environment.getExternalStorageDirectory(), "newImage.dat");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 80 makes the JPEG lossy, which is why later colour checks use ranges.
			b.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return new Intent(RuntimeEnvironment.getApplication(), PhotoShareActivity.class)
				.putExtra("bitmap", file.getAbsolutePath()).putExtra("frame", "duo");
	}

	/** The share screen of the editor's hand-off, opened by Ben once logged in, with storage mounted. */
	static ActivityController<PhotoShareActivity> shareScreenOfBen() throws Exception {
		// The server and mounted storage are set before login, and login must finish before the
		// share screen is built.
		TestSupport.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginManager.getInstance().postLoginByEmail("ben@picstory.example", "ben12345");
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
		return Robolectric.buildActivity(PhotoShareActivity.class, shareIntent()).setup();
	}

	/** Runs the upload the share screen started, as Android runs an IntentService. */
	static void runUpload() {
		Intent service = startedUpload();
		assertNotNull("the upload service was started", service);
		// The service is created but never started by the system. Calling onHandleIntent here runs
		// the upload synchronously on the test thread, so the queue is already empty when this
		// returns.
		Robolectric.buildService(UploadService.class, service).create().get().onHandleIntent(service);
	}

	/** The next started UploadService intent, passing over the other services started (push); null if none. */
	static Intent startedUpload() {
		Intent service;
		// Each call consumes one started-service intent, so any other service passed over here is
		// dropped from the queue. The loop returns null once nothing is left.
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (service != null && !UploadService.class.getName().equals(service.getComponent().getClassName()));
		return service;
	}

	/** The signed-in user's Following feed (as the side menu opens it), once it shows the caption first. */
	static Photo newestInFollowingFeed(Intent feedIntent, String caption) throws Exception {
		StoryFragment feed = Robolectric.buildActivity(StoryFragment.class, feedIntent).setup().get();
		// The feed is switched to FOLLOWING explicitly before its grid is read.
		feed.loadCategory(StoryArrayAdapter.StoryCategory.FOLLOWING);
		GridView grid = ((PullToRefreshGridView) feed.findViewById(R.id.gvStory)).getRefreshableView();
		// Waits up to 8000 ms for a loaded first story whose caption matches, so an older story at
		// the top keeps the wait going.
		assertTrue("the story is in the feed", TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
				&& ((StoryArrayAdapter) grid.getAdapter()).getStory(0) != null // a grey placeholder while loading
				&& caption.equals(((StoryArrayAdapter) grid.getAdapter()).getStory(0).getCaption()), 8000));
		TestSupport.idleUntil(() -> false, 500);
		System.out.println("== saved " + TestSupport.savePng(feed, "post-feed").getPath());
		return ((StoryArrayAdapter) grid.getAdapter()).getStory(0);
	}

	@Test
	public void captionedSharedStoryIsUploadedSavedAndShownInTheFeed() throws Exception {
		ActivityController<PhotoShareActivity> controller = shareScreenOfBen();
		PhotoShareActivity screen = controller.get();
		((EmojiEditText) screen.findViewById(R.id.etcaption)).getEditText().setText("Rainy rooftops");
		// Each tap turns a share option on, which the queued entry records as the string "true".
		screen.findViewById(R.id.ivFb).performClick();
		screen.findViewById(R.id.ivTw).performClick();
		// Saving to the phone is on by default.
		System.out.println("== saved " + TestSupport.savePng(screen, "post-share").getPath());
		screen.findViewById(R.id.ivpost).performClick();

		// Queued with its fields; the app returns to the feed at once.
		List<UploadData> queue = new Gson().fromJson(screen.getSharedPreferences("pref", 0).getString("data", ""),
				new TypeToken<List<UploadData>>() {
				}.getType());
		assertEquals(1, queue.size());
		UploadData data = queue.get(0);
		assertEquals("Rainy rooftops", data.getCaption());
		assertEquals("true", data.getPostToFacebook());
		assertEquals("true", data.getPostToTwitter());
		// Public reads "true" even though nothing on the screen was tapped for it.
		assertEquals("true", data.getPublic());
		assertEquals(LoginManager.getInstance().getOwner().getSessionID(), data.getSessionID());
		assertTrue(new File(data.getFile()).exists());
		// Exactly one file in Pictures/PicStory shows that the default save ran once.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicStory").listFiles();
		assertEquals("saved to the phone", 1, saved.length);
		Intent feed = shadowOf(screen).getNextStartedActivity();
		assertEquals(StoryFragment.class.getName(), feed.getComponent().getClassName());

		runUpload();
		// After the upload, the stored queue is the empty string rather than an empty JSON list.
		assertEquals("the queue is emptied", "", screen.getSharedPreferences("pref", 0).getString("data", ""));
		Photo story = newestInFollowingFeed(feed, "Rainy rooftops");
		try (InputStream in = new URL(RequestManager.rewriteUrl(story.getPhotoImageUrl())).openStream()) {
			Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals(640, uploaded.getWidth());
			// The centre pixel is at (320, 320), and the thresholds allow for JPEG loss on
			// magenta, which is red 255, green 0 and blue 255.
			int px = uploaded.getPixel(320, 320);
			assertTrue("the story's own pixels", Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) > 200);
		}
		controller.pause().stop().destroy();
	}

	@Test
	public void aPostThatCannotBeStoredStaysAndThePreviewStaysDrawable() throws Exception {
		ActivityController<PhotoShareActivity> controller = shareScreenOfBen();
		PhotoShareActivity screen = controller.get();
		File storage = Environment.getExternalStorageDirectory();
		// newImage.dat is the regular file that shareIntent wrote, so no file can be created
		// beneath it and storing the post fails.
		ShadowEnvironment.setExternalStorageDirectory(new File(storage, "newImage.dat/card").toPath()); // takes no files
		screen.findViewById(R.id.ivpost).performClick();
		assertNull("nothing queued", startedUpload());
		assertNull("the screen stays", shadowOf(screen).getNextStartedActivity());

		// With the real directory restored, the same tap must now start the upload and open the
		// feed.
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		screen.findViewById(R.id.ivpost).performClick();
		assertNotNull(startedUpload());
		assertEquals(StoryFragment.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		TestSupport.savePng(screen, "post-sent"); // the preview, which shows the posted bitmap, is drawn again
		controller.pause().stop().destroy();
	}

	@Test
	public void signedOutPostAsksForLoginThenPosts() throws Exception {
		TestSupport.server();
		LoginManager.getInstance().setOwner(new Owner()); // signed out: an owner without a session
		ActivityController<PhotoShareActivity> controller = Robolectric.buildActivity(PhotoShareActivity.class, shareIntent()).setup();
		PhotoShareActivity screen = controller.get();
		screen.findViewById(R.id.ivpost).performClick();
		// The login screen is started for a result, and peek leaves it queued for receiveResult
		// below.
		ShadowActivity.IntentForResult login = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(LoginOptionScreen.class.getName(), login.intent.getComponent().getClassName());
		assertEquals("nothing posted yet", null, startedUpload());

		LoginManager.getInstance().postLoginByEmail("ana@picstory.example", "ana12345");
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
		// RESULT_OK is fed back after a real login, and the main looper then runs for 200 ms so
		// the share screen can go on with the post.
		shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertNotNull("posted after the login", startedUpload());
		controller.pause().stop().destroy();
	}
}
