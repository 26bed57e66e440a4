/*
 * Installs a TestMediaStore with three photos in two buckets and selects a two-slot "duo" frame
 * before each test. That selection decides how many photos the gallery asks for. The tests drive
 * GalleryFragment's bucket spinner, grid and pick strip, then decode the editor intent's JSON
 * extra with Gson to check which photos were chosen and in what order. One test reproduces a cell
 * being rebound while an earlier load is still pending, and another goes through TakePicture and a
 * simulated camera app.
 */
package com.lanlano.picstory.module.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.camera.TakePicture;
import com.lanlano.picstory.module.edit.EditTestActivity;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/** Choosing the story's photos: from the device's photo buckets, one per frame slot, or from the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {

	private TestMediaStore media;
	private Uri red, blue, green;

	@Before
	public void setUp() throws Exception {
		// Installed before any screen queries media, so the gallery reads these three photos.
		media = TestMediaStore.install();
		File root = Environment.getExternalStorageDirectory();
		// The last argument orders the photos: the grid lists blue (300), green (200) and red
		// (100), newest first, as asserted below.
		red = media.addPhoto(root, "Camera", "red", Color.RED, 100);
		green = media.addPhoto(root, "Holiday", "green", Color.GREEN, 200);
		blue = media.addPhoto(root, "Camera", "blue", Color.BLUE, 300);
		// The frame picked on the frame screen: two slots.
		FrameManager.getInstance().setSelectedFrame(new Frame("duo", Arrays.asList(
				"16;16|312;16|312;624|16;624", "328;16|624;16|624;624|328;624")));
	}

	/**
	 * Opens the gallery in MODE_NORMAL, the mode the frame screen sends.
	 */
	private ActivityController<GalleryFragment> openGallery() {
		return Robolectric.buildActivity(GalleryFragment.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryFragment.class)
						.putExtra(GalleryFragment.EXTRA_MODE, GalleryFragment.MODE_NORMAL)).setup();
	}

	@Test
	public void photosFromABucketOnePerSlotGoToTheEditor() throws Exception {
		ActivityController<GalleryFragment> controller = openGallery();
		GalleryFragment screen = controller.get();
		GridView grid = (GridView) screen.findViewById(R.id.gvGallery);
		Spinner buckets = (Spinner) screen.findViewById(R.id.spBuckets);
		// Three photos, and three spinner entries: "All photos" plus the Camera and Holiday
		// buckets.
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 3 && buckets.getCount() == 3, 5000));
		assertEquals("All photos", buckets.getItemAtPosition(0).toString());
		// Camera comes before Holiday because it holds the newest photo, blue.
		assertEquals("Camera", buckets.getItemAtPosition(1).toString()); // newest photo's bucket first
		assertEquals("Holiday", buckets.getItemAtPosition(2).toString());

		buckets.setSelection(2);
		assertTrue("the Holiday bucket alone", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000));
		buckets.setSelection(1);
		assertTrue("the Camera bucket alone", TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 2, 5000));
		String text = TestSupport.screenText(screen.getWindow().getDecorView());
		System.out.print("== gallery\n" + text);
		// "Select 2 photos" follows from the two slots of the duo frame.
		assertTrue(text, text.startsWith("Select 2 photos\nCamera\n"));

		// Newest first: blue, then red. A third pick is refused, a removed pick frees its slot.
		grid.performItemClick(null, 0, 0);
		// In the Camera bucket, position 0 is blue and position 1 is red, so both slots are now
		// filled in that order.
		grid.performItemClick(null, 1, 1);
		LinearLayout picked = (LinearLayout) screen.findViewById(R.id.llSelectedPhotos);
		buckets.setSelection(0);
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 3, 5000));
		// Each cell shows its own photo, newest first, also in cells reused from the other bucket.
		TestSupport.idleUntil(() -> "blue green red".equals(cellColours(grid)), 3000);
		// With all three photos shown, positions run blue, green, red. Cells reused from the
		// two-photo bucket must show their new photos, not the old ones.
		assertEquals("blue green red", cellColours(grid));
		// A third pick while both slots are full is refused, so the strip keeps two.
		grid.performItemClick(null, 1, 1); // green
		assertEquals(2, picked.getChildCount());
		// Deleting the first pick (blue) frees a slot, so green is taken next and the picks become
		// red, green.
		picked.getChildAt(0).findViewById(R.id.ivDeletePhoto).performClick();
		grid.performItemClick(null, 1, 1);
		assertEquals(2, picked.getChildCount());
		// A condition that is never true, used only to idle for 300 ms so the thumbnails appear
		// before the screenshot.
		TestSupport.idleUntil(() -> false, 300);
		System.out.println("== saved " + TestSupport.savePng(screen, "gallery-picked").getPath());

		screen.findViewById(R.id.ivNext).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditTestActivity.class.getName(), editor.getComponent().getClassName());
		GalleryData data = new Gson().fromJson(editor.getStringExtra(GalleryFragment.EXTRA_DATA), GalleryData.class);
		// The editor receives the picks in the order they were made: red, then green.
		assertEquals(Arrays.asList(red.toString(), green.toString()), data.getPhotos());
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void aCellBoundAgainBeforeItsLoadIsShownKeepsTheNewPhoto() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MediaStoreImageView cell = new MediaStoreImageView(activity), other = new MediaStoreImageView(activity);
		// Both views start loading. cell asks for red first, and its request is later replaced by
		// blue.
		other.requestImage(new MediaStoreImage(blue));
		cell.requestImage(new MediaStoreImage(red));
		// both loads finish and post their pictures; the cell is bound to blue, now kept, before they are shown
		for (int i = 0; i < 250 && (Tools.getImageCache().getFromMemoryCache(blue.toString()) == null
				|| Tools.getImageCache().getFromMemoryCache(red.toString()) == null); i++)
			Thread.sleep(20);
		// The loop above waits up to 250 × 20 ms for both bitmaps to reach the memory cache. This
		// extra pause lets their posted results queue up on the main looper before cell is
		// rebound.
		Thread.sleep(200);
		// Blue is already cached at this point, so the rebind can use it at once, while the stale
		// red result is still queued.
		cell.requestImage(new MediaStoreImage(blue));
		// Running the queued posts must not let the older red load replace blue in the rebound
		// cell.
		shadowOf(Looper.getMainLooper()).idle();
		int px = ((BitmapDrawable) cell.getDrawable()).getBitmap().getPixel(2, 2);
		assertTrue(String.format("#%08X", px), Color.blue(px) > 200 && Color.red(px) < 60);
	}

	/** The main colour of each grid cell's picture, or "none" while it has none. */
	private static String cellColours(GridView grid) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			Drawable d = ((GalleryPhotoItemLayout) grid.getChildAt(i)).getImageView().getDrawable();
			String name = "none";
			if (d instanceof BitmapDrawable) {
				int px = ((BitmapDrawable) d).getBitmap().getPixel(2, 2);
				int r = Color.red(px), g = Color.green(px), b = Color.blue(px);
				// A pixel counts as red, green or blue only when that channel is above 200 and the
				// other two are below 60. Anything else is "other".
				name = r > 200 && g < 60 && b < 60 ? "red" : g > 200 && r < 60 && b < 60 ? "green" : b > 200 && r < 60 && g < 60 ? "blue" : "other";
			}
			out.append(i == 0 ? "" : " ").append(name);
		}
		return out.toString();
	}

	@Test
	public void aCameraPhotoFillsASlot() throws Exception {
		// Without the camera feature the gallery would not show its camera button, which the next
		// assertion needs visible.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<GalleryFragment> controller = openGallery();
		GalleryFragment screen = controller.get();
		View camera = screen.findViewById(R.id.iv_take_camera);
		assertEquals(View.VISIBLE, camera.getVisibility());
		camera.performClick();
		// peek leaves the intent in place and keeps it, so the camera result can be delivered
		// against it later.
		ShadowActivity.IntentForResult toCamera = shadowOf(screen).peekNextStartedActivityForResult();
		assertEquals(TakePicture.class.getName(), toCamera.intent.getComponent().getClassName());

		// TakePicture asks the device's camera app for a photo into a file, which the camera writes.
		TakePicture take = Robolectric.buildActivity(TakePicture.class, toCamera.intent).setup().get();
		Intent capture = shadowOf(take).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The file path comes from the EXTRA_OUTPUT Uri that TakePicture gave the camera app.
		// Writing a yellow JPEG there stands for the camera app's photo.
		File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		TestMediaStore.drawJpeg(shot, Color.YELLOW);
		// Once the capture result arrives, TakePicture must finish with RESULT_OK.
		shadowOf(take).receiveResult(capture, Activity.RESULT_OK, null);
		assertTrue(take.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(take).getResultCode());

		// TakePicture's result code and intent are handed back to the gallery as the answer to its
		// original request.
		shadowOf(screen).receiveResult(toCamera.intent, shadowOf(take).getResultCode(), shadowOf(take).getResultIntent());
		LinearLayout picked = (LinearLayout) screen.findViewById(R.id.llSelectedPhotos);
		assertTrue("the camera photo is picked", TestSupport.idleUntil(() -> picked.getChildCount() == 1, 2000));
		// The app itself must not broadcast ACTION_MEDIA_MOUNTED after saving the camera photo.
		assertTrue("only the system announces mounted storage", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
				.stream().noneMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
		screen.findViewById(R.id.ivNext).performClick();
		GalleryData data = new Gson().fromJson(shadowOf(screen).getNextStartedActivity().getStringExtra(GalleryFragment.EXTRA_DATA), GalleryData.class);
		// The only photo passed on is the file Uri of the camera shot.
		assertEquals(Arrays.asList(Uri.fromFile(shot).toString()), data.getPhotos());
		controller.pause().stop().destroy();
	}
}
