/*
 * Walks a story from the feed to the posted result, one activity at a time. Each screen is built
 * by Robolectric from the intent that the previous screen started, so every hop takes that intent
 * first and only then pauses or destroys the earlier controller. The first test checks what each
 * hand-off carries: the photo order from the gallery, the frame name and rendered file from the
 * editor, and the uploaded image read back from the feed. The second test skips the frame and
 * gallery screens by setting a frame on FrameManager and writing the gallery's JSON hand-off
 * itself, then waits for the geocoded address in the editor canvas. hereAt must run before any
 * screen that reads the location.
 */
package com.lanlano.picstory.module.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.google.gson.Gson;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.common.view.EmojiEditText;
import com.lanlano.picstory.module.edit.EditTestActivity;
import com.lanlano.picstory.module.edit.RealTabHost;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameCategory;
import com.lanlano.picstory.module.frame.FrameFragment;
import com.lanlano.picstory.module.frame.FrameManager;
import com.lanlano.picstory.module.gallery.GalleryData;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.lanlano.picstory.module.gallery.TestMediaStore;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.story.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A new story as a user makes it: create on the feed, a two-photo frame, two photos from the
 * device, a filter, a sticker and a text in the editor, a caption, post, and the story in the feed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class CreateStoryTest {

	@Test
	public void storyFromTwoPhotosWithFrameIsPostedAndShowsInFeed() throws Exception {
		TestSupport.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestMediaStore media = TestMediaStore.install();
		// The results are kept as strings because the gallery's hand-off is later compared with
		// them in tap order.
		String red = media.addPhoto(Environment.getExternalStorageDirectory(), "Camera", "red", Color.RED, 100).toString();
		String blue = media.addPhoto(Environment.getExternalStorageDirectory(), "Camera", "blue", Color.BLUE, 200).toString();
		hereAt(50.7990, -1.1058); // at the Harbour Cafe
		LoginManager.getInstance().postLoginByEmail("ana@picstory.example", "ana12345");
		// Login has to finish before the feed opens, so this waits up to 5000 ms.
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));

		// Feed: create.
		// Each screen is paused and stopped when the next one covers it, as Android does.
		ActivityController<StoryFragment> homeScreen = Robolectric.buildActivity(StoryFragment.class).setup();
		StoryFragment home = homeScreen.get();
		home.findViewById(R.id.ivCreate).performClick();
		// getNextStartedActivity consumes the intent, which then builds the next screen. Every hop
		// below follows the same pattern.
		Intent toFrame = shadowOf(home).getNextStartedActivity();
		homeScreen.pause().stop();

		// Frame: Collage, then its first layout (two slots side by side).
		ActivityController<FrameFragment> frameScreen = Robolectric.buildActivity(FrameFragment.class, toFrame).setup();
		FrameFragment frame = frameScreen.get();
		RadioGroup categories = (RadioGroup) frame.findViewById(R.id.rgSelection);
		// Four category buttons must exist before the third one, at index 2, can be tapped.
		assertTrue(TestSupport.idleUntil(() -> categories.getChildCount() == 4, 5000));
		// Taps, as a user makes them: RadioGroup.check() tells its listener twice, and two frame
		// downloads open the gallery twice.
		categories.getChildAt(2).performClick();
		RadioGroup frames = (RadioGroup) frame.findViewById(R.id.rgDetail);
		frames.getChildAt(0).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below still returns it.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(frame).peekNextStartedActivity() != null, 5000));

		// Photos: one per slot.
		Intent toGallery = shadowOf(frame).getNextStartedActivity();
		frameScreen.pause().stop();
		ActivityController<GalleryFragment> galleryScreen = Robolectric.buildActivity(GalleryFragment.class, toGallery).setup();
		GalleryFragment gallery = galleryScreen.get();
		GridView grid = (GridView) gallery.findViewById(R.id.gvGallery);
		// Two entries match the two photos added to the media store.
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		assertTrue(TestSupport.screenText(gallery.getWindow().getDecorView()).startsWith("Select 2 photos\n"));
		// Position 1 holds red and position 0 holds blue. Red is tapped first, so the hand-off
		// lists red before blue, as asserted after the gallery closes.
		grid.performItemClick(null, 1, 1); // red
		grid.performItemClick(null, 0, 0); // blue
		gallery.findViewById(R.id.ivNext).performClick();
		Intent toEditor = shadowOf(gallery).getNextStartedActivity();
		// The gallery finishes itself on next, so its controller is destroyed here while the
		// earlier screens stay alive.
		assertTrue(gallery.isFinishing());
		galleryScreen.pause().stop().destroy();
		assertEquals("[" + red + ", " + blue + "]",
				new Gson().fromJson(toEditor.getStringExtra(GalleryFragment.EXTRA_DATA), GalleryData.class).getPhotos().toString());

		// Editor: a filter, a sticker and a text, then done.
		ActivityController<EditTestActivity> editorScreen = Robolectric.buildActivity(EditTestActivity.class, toEditor).setup();
		EditTestActivity editor = editorScreen.get();
		// The condition never holds, so this gives the editor 500 ms to load before its tabs are
		// used.
		TestSupport.idleUntil(() -> false, 500);
		View filters = tab(editor, 2);
		((RadioGroup) filters.findViewById(R.id.rgSelection)).getChildAt(0).performClick();
		RadioGroup filterButtons = (RadioGroup) filters.findViewById(R.id.rgDetail);
		// Child 0 is counted, so the wait needs at least one more button before child 1 is tapped.
		assertTrue(TestSupport.idleUntil(() -> filterButtons.getChildCount() > 1, 3000));
		((RadioButton) filterButtons.getChildAt(1)).performClick();
		TestSupport.idleUntil(() -> false, 1000);
		View stickers = tab(editor, 3);
		RadioGroup stickerSets = (RadioGroup) stickers.findViewById(R.id.rgSelection);
		assertTrue(TestSupport.idleUntil(() -> stickerSets.getChildCount() == 2, 5000));
		stickerSets.getChildAt(0).performClick();
		GridView stickerGrid = (GridView) stickers.findViewById(R.id.gvStickers);
		assertTrue(TestSupport.idleUntil(() -> stickerGrid.getAdapter().getCount() == 3, 3000));
		// Sticker 0 is tapped through the adapter's own view for it, built without a recycled
		// view.
		stickerGrid.performItemClick(stickerGrid.getAdapter().getView(0, null, stickerGrid), 0, 0);
		TestSupport.idleUntil(() -> false, 1000);
		View text = tab(editor, 4);
		text.findViewById(R.id.ivTextAdd).performClick();
		// The dialog opened by ivTextAdd is the latest one, and its first EditText takes the text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText("Harbour day");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> false, 300);
		// The confirmed text must turn up inside the canvas, which shows that the dialog's result
		// reached the drawing.
		assertTrue(TestSupport.screenText(editor.findViewById(R.id.canvasContainer)).contains("Harbour day"));
		System.out.println("== saved " + TestSupport.savePng(editor, "create-editor").getPath());
		editor.findViewById(R.id.iv_share).performClick();
		// Rendering and the hand-off get a longer wait than the other steps, up to 10000 ms.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 10000));
		Intent toShare = shadowOf(editor).getNextStartedActivity();
		editorScreen.pause().stop();
		// The share intent carries the frame's name and a file path to the rendered image rather
		// than the image itself. The path is opened and decoded to check its 640-pixel width.
		assertEquals("duo", toShare.getStringExtra("frame"));
		try (InputStream in = new FileInputStream(toShare.getStringExtra("bitmap"))) {
			assertEquals("rendered at TARGET_DIMENSION", 640, BitmapFactory.decodeStream(in).getWidth());
		}

		// Share: caption, post; the upload runs; the feed shows the story.
		ActivityController<PhotoShareActivity> shareScreen = Robolectric.buildActivity(PhotoShareActivity.class, toShare).setup();
		PhotoShareActivity share = shareScreen.get();
		((EmojiEditText) share.findViewById(R.id.etcaption)).getEditText().setText("Two colours at the harbour");
		System.out.println("== saved " + TestSupport.savePng(share, "create-share").getPath());
		share.findViewById(R.id.ivpost).performClick();
		Intent toFeed = shadowOf(share).getNextStartedActivity();
		// Back to the feed (CLEAR_TOP): the screens above it close.
		shareScreen.pause().stop().destroy();
		editorScreen.destroy();
		frameScreen.destroy();
		homeScreen.destroy();
		// Nothing runs the upload service on its own here, so PostJobsTest.runUpload handles its
		// intent directly before the feed is read.
		PostJobsTest.runUpload();
		Photo posted = PostJobsTest.newestInFollowingFeed(toFeed, "Two colours at the harbour");
		// The image is read back from the URL the feed reports, passed through
		// RequestManager.rewriteUrl, and it must be 640 by 640.
		try (InputStream in = new URL(RequestManager.rewriteUrl(posted.getPhotoImageUrl())).openStream()) {
			Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals(640, uploaded.getWidth());
			assertEquals(640, uploaded.getHeight());
		}
	}

	@Test
	public void placeTextOfTheFrameShowsTheDeviceAddressFromTheGeocoder() throws Exception {
		TestSupport.server();
		hereAt(50.7976, -1.0916); // beside the City Library
		TestMediaStore media = TestMediaStore.install();
		String photo = media.addPhoto(Environment.getExternalStorageDirectory(), "Camera", "green", Color.GREEN, 100).toString();
		// The "dated" frame (a date and a PLACE text) as the frame screen leaves it picked.
		List<?>[] cats = new List<?>[1];
		FrameManager.getInstance().getCategories(new ListCallback() {
			public void onComplete(List<?> data) {
				cats[0] = data;
			}

			// Errors are ignored, so a failed fetch shows only as the 5000 ms wait below timing
			// out.
			public void onError(String message) {
			}
		});
		assertTrue(TestSupport.idleUntil(() -> cats[0] != null, 5000));
		// Category 0, frame 1 is wrapped in a new Frame and set as the chosen frame directly,
		// without the frame screen.
		FrameManager.getInstance().setSelectedFrame(new Frame(((FrameCategory) cats[0].get(0)).getFrames().get(1)));
		// A blank 640 by 640 graphic is set directly on the manager.
		FrameManager.getInstance().setGraphicFrameBitmap(Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888));

		// The editor gets the same JSON hand-off that the gallery sends, here holding only the
		// green photo.
		ActivityController<EditTestActivity> controller = Robolectric.buildActivity(EditTestActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditTestActivity.class).putExtra(GalleryFragment.EXTRA_DATA,
						new Gson().toJson(new GalleryData(new ArrayList<String>(Arrays.asList(photo)))))).setup();
		View texts = controller.get().findViewById(R.id.canvasContainer);
		// The failure message is the canvas text at that moment, so a timeout shows what was drawn
		// instead of the address.
		assertTrue(TestSupport.screenText(texts), TestSupport.idleUntil(() -> TestSupport.screenText(texts).contains("Guildhall Walk 1"), 5000));
		controller.pause().stop().destroy();
	}

	// Gives one fix, stamped with the current time, at the given point to both the GPS and the
	// network provider. It must run before the screen that reads the location is built.
	private static void hereAt(double lat, double lng) {
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(lat);
			here.setLongitude(lng);
			here.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		}
	}

	/** Clicks the editor tab at index and returns its content. */
	private static View tab(EditTestActivity editor, int index) throws InterruptedException {
		TabHost host = (TabHost) editor.findViewById(android.R.id.tabhost);
		// The 100 ms idle lets the tab host switch its content, so getCurrentView returns the view
		// of the tapped tab.
		host.getTabWidget().getChildTabViewAt(index).performClick();
		TestSupport.idleUntil(() -> false, 100);
		return host.getCurrentView();
	}

}
