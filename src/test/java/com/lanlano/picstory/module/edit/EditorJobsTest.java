/*
 * Drives the photo editor through its real views under Robolectric with native graphics. Each test
 * calls open, which fetches the frame categories from the server TestSupport starts and downloads
 * the chosen frame's art. It stores the art and the frame as the selection, then builds the editor
 * with the photo files passed as JSON in the intent. Tests switch tabs with tab, touch the canvas
 * with drag, and compare pixels of the composed output from createBitmap using assertClose's
 * per-channel tolerance. The only state shared between steps is the activity controller, which
 * close tears down after every test.
 */
package com.lanlano.picstory.module.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.google.gson.Gson;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.module.filter.Filter;
import com.lanlano.picstory.module.filter.FilterManager;
import com.lanlano.picstory.module.filter.FilterSelection2;
import com.lanlano.picstory.module.frame.Frame;
import com.lanlano.picstory.module.frame.FrameCategory;
import com.lanlano.picstory.module.frame.FrameManager;
import com.lanlano.picstory.module.frame.FrameSelectedEvent;
import com.lanlano.picstory.module.gallery.GalleryData;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.lanlano.picstory.module.gallery.MediaSelectedEvent;
import com.lanlano.picstory.module.sticker.StickerControl;
import com.lanlano.picstory.module.sticker.StickerSelection2;
import com.lanlano.picstory.module.text.TextControl;
import com.lanlano.picstory.module.text.TextSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ly.count.android.api.Countly;

/**
 * The editor's tools as a user works them: EditTestActivity opened the way GalleryFragment opens it
 * (EXTRA_DATA with the picked photo files) on a frame from the stand-in server's frame/getFrames,
 * selected the way FrameSelection2 does; then the tabs, pickers and canvas touched through their
 * real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class EditorJobsTest {

	// A single known colour, used for both halves of a photo, so any filter or border change shows
	// as a departure from this value.
	private static final int PHOTO = Color.rgb(200, 100, 50);
	// Set by open and read by close; a test that opens a second editor must call close first, or
	// the first activity is never torn down.
	private ActivityController<EditTestActivity> controller;

	@After
	public void close() {
		// Null when a test failed before open built the activity, so there is nothing to tear
		// down.
		if (controller != null)
			controller.pause().stop().destroy();
		// Cleared so that a test calling close itself, followed by the @After call, does not
		// destroy the same activity twice.
		controller = null;
	}

	@Test
	public void filterFromThePickerRecoloursTheTouchedSlotAndThePostedImage() throws Exception {
		// Two photos, one for each slot of the two-slot frame.
		EditTestActivity a = open("duo", photo(PHOTO, PHOTO), photo(PHOTO, PHOTO));
		FrameImageView left = a.mCanvasManager.getFrameImageViews().get(0), right = a.mCanvasManager.getFrameImageViews().get(1);
		// Kept as a reference, so a different bitmap object in the slot shows that the filter has
		// finished.
		Bitmap original = right.getCurrentBitmap();
		drag(a, 240, 160, 0, 0); // a touch focuses the right-hand slot

		// Tab index 2 holds the filter picker.
		FilterSelection2 picker = (FilterSelection2) tab(a, 2);
		((RadioGroup) picker.findViewById(R.id.rgSelection)).getChildAt(0).performClick(); // "Basic"
		RadioGroup filters = (RadioGroup) picker.findViewById(R.id.rgDetail);
		// The filter buttons are filled in asynchronously, so this waits up to 3 seconds for all
		// eight to appear.
		assertTrue(TestSupport.idleUntil(() -> filters.getChildCount() == 8, 3000));
		button(filters, "Lord Kelvin").performClick();
		// Compares bitmap references rather than pixels; any new bitmap in the right slot ends the
		// wait.
		assertTrue("the filtered photo is shown", TestSupport.idleUntil(() -> shown(right) != original, 5000));

		Filter kelvin = right.getFilter();
		// Checks that the button with this label maps to the filter with this index.
		assertEquals(2016, kelvin.getIndex());
		// The expected pixel comes from running the same filter on the untouched bitmap, so the
		// filter's output is not hard-coded here.
		int expected = FilterManager.getInstance().applyFilter(a, original, kelvin).getPixel(5, 5);
		// Keeps the test from passing vacuously if the filter left the colour unchanged.
		assertNotEquals(PHOTO, expected);
		assertEquals(expected, shown(right).getPixel(5, 5));
		assertEquals("the other slot keeps its photo", PHOTO, shown(left).getPixel(5, 5));
		assertFalse("the wait dialog is closed", ShadowAlertDialog.getLatestDialog().isShowing());
		// the image handed on for posting is filtered the same way, in that slot only
		Bitmap out = a.mCanvasManager.createBitmap();
		// Two points inside the right-hand slot, one mid-height and one near the top, must carry
		// the filtered colour. The point at x 164 lies in the left slot and must keep the
		// original.
		assertClose(expected, out.getPixel(476, 320));
		assertClose(expected, out.getPixel(332, 20));
		assertClose(PHOTO, out.getPixel(164, 320));
		TestSupport.savePng(a, "editor-filter");
	}

	@Test
	public void adjustButtonsRotateZoomAndReplaceTheFocusedPhoto() throws Exception {
		// Red on the left and blue on the right, so the position of each half reveals panning and
		// rotation.
		EditTestActivity a = open("plain", photo(Color.RED, Color.BLUE));
		FrameImageView slot = a.mCanvasManager.getFrameImageViews().get(0);
		View adjust = tab(a, 0);
		// Before any touch, the red half covers the output's left side and the blue half its right
		// side.
		Bitmap out = a.mCanvasManager.createBitmap();
		assertClose(Color.RED, out.getPixel(60, 320));
		assertClose(Color.BLUE, out.getPixel(340, 320));
		// After this 30-pixel drag, red reaches x 340 in the output and blue reaches x 580, so the
		// boundary between them has moved right.
		drag(a, 160, 160, 30, 0); // the photo is pushed right inside its slot
		out = a.mCanvasManager.createBitmap();
		assertClose(Color.RED, out.getPixel(340, 320));
		assertClose(Color.BLUE, out.getPixel(580, 320));

		// One click of each: the asserts show a 90-degree turn and a scale of 1.1.
		adjust.findViewById(R.id.ivRotateRight).performClick();
		adjust.findViewById(R.id.ivZoomIn).performClick();
		assertEquals(90f, slot.getRotate(), 0f);
		assertEquals(1.1f, slot.getGlobalScale(), 0.001f);
		out = a.mCanvasManager.createBitmap();
		assertClose(Color.RED, out.getPixel(320, 60)); // the left half turned to the top
		assertClose(Color.BLUE, out.getPixel(320, 580));
		TestSupport.savePng(a, "editor-adjust");

		// The picture button starts the gallery in mode 1. The test then answers as the gallery
		// would, by posting a MediaSelectedEvent on the bus.
		adjust.findViewById(R.id.ivPicture).performClick();
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GalleryFragment.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1, gallery.getIntExtra("extra_gallery_mode", 0));
		// The event carries one all-green photo, which replaces the photo in the focused slot.
		BusProvider.getInstance().post(new MediaSelectedEvent(new ArrayList<String>(Arrays.asList(photo(Color.GREEN, Color.GREEN)))));
		assertClose(Color.GREEN, a.mCanvasManager.createBitmap().getPixel(320, 320));
		assertEquals("a new photo starts unrotated", 0f, slot.getRotate(), 0f);
	}

	@Test
	public void frameColourButtonRecoloursTheBorder() throws Exception {
		EditTestActivity a = open("plain", photo(PHOTO, PHOTO));
		// Corner pixel of the border, read before any recolouring.
		int before = a.mCanvasManager.createBitmap().getPixel(5, 5);
		// The colour button is the canvas manager's last child and is not a FrameImageView.
		View colour = a.mCanvasManager.getChildAt(a.mCanvasManager.getChildCount() - 1);
		assertFalse(colour instanceof FrameImageView);
		assertEquals("frames that support colour show the colour button", Integer.valueOf(0), colour.getTag());
		colour.performClick();
		// A condition that is never true makes idleUntil run the looper for the full 200 ms,
		// giving the popup time to show.
		TestSupport.idleUntil(() -> false, 200);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((ColorPicker) popup.getContentView().findViewById(R.id.picker)).setColor(Color.RED);
		popup.getContentView().findViewById(R.id.ivApply).performClick();
		TestSupport.idleUntil(() -> false, 200);

		assertFalse(popup.isShowing());
		Bitmap out = a.mCanvasManager.createBitmap();
		// Makes sure the border was not already red, so the later check proves a change.
		assertNotEquals(Color.RED, before);
		assertClose(Color.RED, out.getPixel(5, 5));
		// The middle of the photo must be untouched by the border colour.
		assertClose(PHOTO, out.getPixel(320, 320));
		TestSupport.savePng(a, "editor-border");
	}

	@Test
	public void stickerFromTheServerIsAddedMovedResizedAndDeleted() throws Exception {
		EditTestActivity a = open("plain", photo(PHOTO, PHOTO));
		// Tab index 3 holds the sticker picker.
		StickerSelection2 picker = (StickerSelection2) tab(a, 3);
		assertTrue("sticker/getStickers fills the categories",
				TestSupport.idleUntil(() -> picker.rgSelection.getChildCount() == 2, 5000));
		picker.rgSelection.getChildAt(0).performClick();
		GridView grid = (GridView) picker.findViewById(R.id.gvStickers);
		// The first category is expected to hold three stickers.
		assertTrue(TestSupport.idleUntil(() -> grid.getAdapter().getCount() == 3, 2000));
		// Clicks position 0 with a freshly built row view and an id of 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		assertTrue("the sticker lands on the canvas",
				TestSupport.idleUntil(() -> a.mStickerCanvasManager.getChildCount() == 1, 5000));
		assertEquals(View.GONE, picker.mContainerSticker.getVisibility());
		StickerControl sticker = (StickerControl) a.mStickerCanvasManager.getChildAt(0);
		// Children of the StickerControl as used here: 0 is the art image, 1 is the delete button,
		// 2 is the resize handle.
		View delete = sticker.getChildAt(1), resize = sticker.getChildAt(2);
		assertEquals(View.VISIBLE, delete.getVisibility());

		float x = sticker.getTranslationX(), y = sticker.getTranslationY();
		// Starting 60 pixels inside the sticker's top-left corner, the drag should move it by
		// exactly the drag delta, checked to within half a pixel.
		drag(a, sticker.getX() + 60, sticker.getY() + 60, -90, -40);
		assertEquals(x - 90, sticker.getTranslationX(), 0.5f);
		assertEquals(y - 40, sticker.getTranslationY(), 0.5f);

		int width = sticker.getLayoutParams().width;
		// The finger goes down 5 pixels inside the resize handle's top-left corner, then moves 40
		// pixels outward on both axes.
		drag(a, sticker.getX() + resize.getLeft() + 5, sticker.getY() + resize.getTop() + 5, 40, 40);
		assertTrue("dragging the resize handle outwards enlarges it", sticker.getLayoutParams().width > width);
		TestSupport.savePng(a, "editor-sticker");
		Bitmap out = a.mCanvasManager.createBitmap();
		// Draws the sticker layer on top of the frame output.
		a.mStickerCanvasManager.createBitmap(out);
		Bitmap art = ((BitmapDrawable) ((ImageView) sticker.getChildAt(0)).getDrawable()).getBitmap();
		PointF centre = sticker.getCenterPoint();
		// The centre, in view coordinates, is doubled to reach output pixels; a centre at (160,
		// 160) reads output pixel (320, 320). The cast happens before the doubling.
		assertClose(art.getPixel(art.getWidth() / 2, art.getHeight() / 2), out.getPixel((int) centre.x * 2, (int) centre.y * 2));

		delete.performClick();
		assertEquals(0, a.mStickerCanvasManager.getChildCount());
		// Adding the sticker must have recorded an "Add Sticker" event with Countly.
		assertTrue(Countly.sharedInstance().getEvents().stream().anyMatch(e -> e.key.equals("Add Sticker")));
	}

	@Test
	public void frameTextsStickersAndShapesArePlaced() throws Exception {
		// The "dated" frame brings its own date and place texts, a shape and a sticker.
		EditTestActivity a = open("dated", photo(PHOTO, PHOTO));
		assertTrue(TestSupport.idleUntil(() -> a.mShapeCanvasManager.getChildCount() == 1
				&& a.mStickerCanvasManager.getChildCount() == 1, 5000));
		String texts = TestSupport.screenText(a.mTextCanvasManager);
		// The date is formatted as dd MMMM yyyy in the default locale, to match the frame's date
		// text.
		assertTrue(texts, texts.contains(new SimpleDateFormat("dd MMMM yyyy").format(new Date())));
		assertTrue(texts, texts.contains("Somewhere"));
		TextControl date = (TextControl) a.mTextCanvasManager.getChildAt(0), place = (TextControl) a.mTextCanvasManager.getChildAt(1);
		File lobster = new File(Environment.getExternalStorageDirectory(), "PicStory/fonts/lobster.ttf");
		// Waits until lobster.ttf has been saved to external storage and the date text has been
		// given a typeface different from the place text's.
		assertTrue("the text's font is fetched from the server",
				TestSupport.idleUntil(() -> lobster.exists() && date.mTextView.getTypeface() != place.mTextView.getTypeface(), 5000));

		// the shape: coloured as the frame says, and fixed
		StickerControl shape = (StickerControl) a.mShapeCanvasManager.getChildAt(0);
		// A frame's shape is marked as fixed.
		assertTrue(shape.mIsFixed);
		Bitmap b = ((BitmapDrawable) ((ImageView) shape.getChildAt(0)).getDrawable()).getBitmap();
		// Samples every fourth pixel on both axes and compares only fully opaque ones, so
		// anti-aliased edges are skipped.
		int opaque = 0;
		for (int i = 0; i < b.getWidth(); i += 4)
			for (int j = 0; j < b.getHeight(); j += 4)
				if (Color.alpha(b.getPixel(i, j)) == 255) {
					opaque++;
					// Masks off alpha so only the RGB value is compared.
					assertEquals(0xFFC107, b.getPixel(i, j) & 0xFFFFFF);
				}
		// Makes sure the loop actually compared at least one pixel.
		assertTrue(opaque > 0);
		float x = shape.getTranslationX();
		// With the sticker tab shown, a drag from just inside the shape's corner must leave its
		// translation exactly as it was.
		tab(a, 3);
		drag(a, shape.getX() + 10, shape.getY() + 5, 30, 0);
		assertEquals("a fixed shape stays put", x, shape.getTranslationX(), 0f);
		TestSupport.savePng(a, "editor-shape");
	}

	@Test
	public void textIsAddedColouredGivenAServerFontAndMoved() throws Exception {
		EditTestActivity a = open("plain", photo(PHOTO, PHOTO));
		// Tab index 4 holds the text settings.
		TextSettings settings = (TextSettings) tab(a, 4);
		addText(settings, "Hello story");
		assertEquals(1, a.mTextCanvasManager.getChildCount());
		TextControl text = (TextControl) a.mTextCanvasManager.getChildAt(0);
		assertTrue(TestSupport.screenText(a.mTextCanvasManager).contains("Hello story"));

		settings.findViewById(R.id.ivTextColor).performClick();
		TestSupport.idleUntil(() -> false, 200);
		PopupWindow colours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ColorPicker) colours.getContentView().findViewById(R.id.picker)).setColor(Color.GREEN);
		colours.getContentView().findViewById(R.id.ivApply).performClick();
		// The colour is applied to the text as soon as Apply is clicked.
		assertEquals(Color.GREEN, text.mTextView.getCurrentTextColor());

		Typeface before = text.mTextView.getTypeface();
		settings.findViewById(R.id.ivTextFont).performClick();
		TestSupport.idleUntil(() -> false, 200);
		PopupWindow fonts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) fonts.getContentView().findViewById(R.id.gvFont);
		// The first row is built before waiting for capture_it.ttf to be saved; the click
		// afterwards uses this same row.
		View row = grid.getAdapter().getView(0, null, grid);
		File font = new File(Environment.getExternalStorageDirectory(), "PicStory/fonts/capture_it.ttf");
		assertTrue("the font is downloaded from the server", TestSupport.idleUntil(font::exists, 5000));
		grid.performItemClick(row, 0, 0);
		assertNotEquals(before, text.mTextView.getTypeface());
		// Picking a font closes the popup.
		assertFalse(fonts.isShowing());

		float x = text.getTranslationX();
		// Drags from the text's centre by (-25, 10); only the horizontal move is checked.
		drag(a, text.getX() + text.getWidth() / 2f, text.getY() + text.getHeight() / 2f, -25, 10);
		assertEquals(x - 25, text.getTranslationX(), 0.5f);

		drag(a, text.getX() + text.getWidth() / 2f, text.getY() + text.getHeight() / 2f, 0, 0); // a tap edits it
		// Advances the main looper by 500 ms so work delayed by the tap can run and the edit
		// dialog can appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText box = TestSupport.find(edit.getWindow().getDecorView(), EditText.class);
		assertEquals("Hello story", box.getText().toString());
		box.setText("Bye story");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Bye story", text.mTextView.getText().toString());
		TestSupport.savePng(a, "editor-text");
		Bitmap out = a.mCanvasManager.createBitmap();
		// Draws the text layer on top of the frame output.
		a.mTextCanvasManager.createBitmap(out);
		int green = 0;
		// Scans the text's box in output pixels, which are view coordinates doubled, clamped to
		// the 640x640 output. A text at x 100 with width 80 scans i from 200 to 359 and counts
		// exact green pixels.
		for (int i = (int) text.getX() * 2; i < (int) (text.getX() + text.getWidth()) * 2; i++)
			for (int j = (int) text.getY() * 2; j < (int) (text.getY() + text.getHeight()) * 2; j++)
				if (i >= 0 && j >= 0 && i < 640 && j < 640 && out.getPixel(i, j) == Color.GREEN)
					green++;
		assertTrue("the text is drawn into the posted image", green > 20);
	}

	@Test
	public void aClosedEditorTakesNoPartInTheNextStory() throws Exception {
		EditTestActivity first = open("plain", photo(PHOTO, PHOTO));
		tab(first, 3);
		tab(first, 4);
		// Tears down the first editor so that open can replace the controller. The first activity
		// object stays readable afterwards.
		close();
		EditTestActivity second = open("plain", photo(PHOTO, PHOTO));
		tab(second, 3);
		TextSettings settings = (TextSettings) tab(second, 4);
		addText(settings, "Second story");
		assertEquals(1, second.mTextCanvasManager.getChildCount());
		// The destroyed editor's text canvas must stay empty while the second editor adds text.
		assertEquals("the closed editor's canvas gets no text", 0, first.mTextCanvasManager.getChildCount());
		settings.findViewById(R.id.ivTextColor).performClick();
		TestSupport.idleUntil(() -> false, 200);
		PopupWindow colours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ColorPicker) colours.getContentView().findViewById(R.id.picker)).setColor(Color.GREEN);
		colours.getContentView().findViewById(R.id.ivApply).performClick();
		// The colour applies to the second editor's text.
		assertEquals(Color.GREEN, ((TextControl) second.mTextCanvasManager.getChildAt(0)).mTextView.getCurrentTextColor());
	}

	@Test
	public void aClosedEditorTakesNoFrameOfTheNextStory() throws Exception {
		// The first editor is used only for the final check that its canvas stayed empty.
		EditTestActivity first = open("plain", photo(PHOTO, PHOTO));
		close();
		EditTestActivity second = open("dated", photo(PHOTO, PHOTO));
		assertTrue(TestSupport.idleUntil(() -> artPlaced(second), 5000));
		// Posting the same frame again makes the editor place the frame's art once more, so the
		// test waits again.
		pickFrameAgain(second);
		assertTrue("placed again, with no download left running", TestSupport.idleUntil(() -> artPlaced(second), 5000));
		// Exactly two texts after the re-pick, so placing the frame again did not add a second
		// set.
		assertEquals(2, second.mTextCanvasManager.getChildCount());
		assertEquals("the closed editor loads no frame texts", 0, first.mTextCanvasManager.getChildCount());
	}

	@Test
	public void slotAndBackgroundPicksOutlastAFrameChange() throws Exception {
		// Red in the upper slot and blue in the lower slot, as the pixel checks at y 166 and y 474
		// show.
		EditTestActivity a = open("rounded", photo(Color.RED, Color.RED), photo(Color.BLUE, Color.BLUE));
		drag(a, 160, 237, 0, 0); // a touch focuses the lower slot
		tab(a, 0).findViewById(R.id.ivPicture).performClick();
		BusProvider.getInstance().post(new MediaSelectedEvent(new ArrayList<String>(Arrays.asList(photo(Color.GREEN, Color.GREEN)))));
		a.mCanvasManager.getChildAt(a.mCanvasManager.getChildCount() - 1).performClick(); // the background button
		// This yellow photo goes to the background, since the background button was the last one
		// clicked.
		BusProvider.getInstance().post(new MediaSelectedEvent(new ArrayList<String>(Arrays.asList(photo(Color.YELLOW, Color.YELLOW)))));
		pickFrameAgain(a);
		// Runs the looper for 3 seconds so both background loads can finish.
		TestSupport.idleUntil(() -> false, 3000); // both background loads
		Bitmap out = a.mCanvasManager.createBitmap();
		// The upper slot keeps its photo, and the green photo chosen for the lower slot survives
		// the frame re-pick.
		assertClose(Color.RED, out.getPixel(320, 166));
		assertClose(Color.GREEN, out.getPixel(320, 474));
		assertClose(Color.YELLOW, ((BitmapDrawable) a.mCanvasManager.getBackground()).getBitmap().getPixel(5, 5));
	}

	@Test
	public void aTwiceResizedTextKeepsItsSizeWhenItsFontIsPicked() throws Exception {
		EditTestActivity a = open("plain", photo(PHOTO, PHOTO));
		TextSettings settings = (TextSettings) tab(a, 4);
		addText(settings, "Hello story");
		TextControl text = (TextControl) a.mTextCanvasManager.getChildAt(0);
		// Picks the first font once before resizing, so the second pick is the same font.
		pickFirstFont(settings);
		View resize = text.getChildAt(2);
		for (int i = 0; i < 2; i++) { // the resize handle a little towards the centre, twice
			// The centre of the resize handle in canvas coordinates; moving it by (-3, -3) shrinks
			// the text slightly.
			float x = text.getX() + resize.getLeft() + resize.getWidth() / 2f, y = text.getY() + resize.getTop() + resize.getHeight() / 2f;
			drag(a, x, y, -3, -3);
		}
		int width = text.getLayoutParams().width;
		pickFirstFont(settings);
		assertEquals("the same font keeps the size", width, text.getLayoutParams().width);
	}

	@Test
	public void aStoryThatCannotBeWrittenStaysInTheEditor() throws Exception {
		EditTestActivity a = open("plain", photo(PHOTO, PHOTO));
		// A regular file named card is created, and external storage is pointed beneath it, so no
		// directory or file can be made there.
		File card = new File(Environment.getExternalStorageDirectory(), "card");
		assertTrue(card.createNewFile());
		File root = new File(card, "root"); // storage that takes no files, with room on it
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		// Registers StatFs figures of 1000 total, free and available blocks for that path, so a
		// free-space check sees room.
		ShadowStatFs.registerStats(root, 1000, 1000, 1000);
		// The share button starts writing the story.
		a.findViewById(R.id.iv_share).performClick();
		String failed = a.getString(R.string.unable_to_post_photo);
		assertTrue("the editor says so", TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
		// No activity was started from the editor.
		assertNull("no share screen without its images", shadowOf(a).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ set-up as the screens do

	/** Types text into the add-text dialog of the Text tab and confirms it. */
	private static void addText(TextSettings settings, String text) throws Exception {
		// The add button opens a dialog, which the next line takes as the latest dialog shown.
		settings.findViewById(R.id.ivTextAdd).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TestSupport.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper for 100 ms so the new text is placed before the caller inspects the
		// canvas.
		TestSupport.idleUntil(() -> false, 100);
	}

	/** Picks the font picker's first font, once the server has sent it. */
	private static void pickFirstFont(TextSettings settings) throws Exception {
		settings.findViewById(R.id.ivTextFont).performClick();
		TestSupport.idleUntil(() -> false, 200);
		// The latest popup is the one the font button just opened.
		GridView grid = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.gvFont);
		View row = grid.getAdapter().getView(0, null, grid);
		// Waits up to 5 seconds for the server's font file to be saved before clicking its row.
		assertTrue(TestSupport.idleUntil(new File(Environment.getExternalStorageDirectory(), "PicStory/fonts/capture_it.ttf")::exists, 5000));
		grid.performItemClick(row, 0, 0);
	}

	/** The frame's shape and sticker, downloaded and placed. */
	private static boolean artPlaced(EditTestActivity a) {
		// True only when exactly one shape and one sticker have been placed.
		return a.mShapeCanvasManager.getChildCount() == 1 && a.mStickerCanvasManager.getChildCount() == 1;
	}

	/** The editor's frame picked again, as the Design tab posts it. */
	private static void pickFrameAgain(EditTestActivity a) {
		// Re-posts the currently selected frame together with the stored frame art, then idles so
		// subscribers handle the event.
		BusProvider.getInstance().post(new FrameSelectedEvent(a.mCanvasManager.getSelectedFrame(), FrameManager.getInstance().getGraphicFrameBitmap()));
		idle();
	}

	/** Selects the frame as FrameSelection2 does and opens the editor as GalleryFragment does. */
	private EditTestActivity open(String frameId, String... photos) throws Exception {
		// Starts the server that answers the frame, sticker and font requests.
		TestSupport.server();
		// Reports external storage as mounted, so the editor and the downloads can use it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A one-element array, so the anonymous callback can hand back the category list.
		final List<?>[] cats = new List<?>[1];
		FrameManager.getInstance().getCategories(new ListCallback() {
			public void onComplete(List<?> l) { cats[0] = l; }
			public void onError(String m) { }
		});
		assertTrue("frame/getFrames answers", TestSupport.idleUntil(() -> cats[0] != null, 5000));
		// The last frame whose id matches wins. If none matches, frame stays null and the next
		// download call fails.
		Frame frame = null;
		for (Object c : cats[0])
			for (Frame f : ((FrameCategory) c).getFrames())
				if (f.getUniqueId().equals(frameId))
					frame = f;
		final Bitmap[] art = new Bitmap[1];
		FrameManager.getInstance().downloadFrame(frame.getFrameImageUrl(), b -> art[0] = b, e -> { });
		assertTrue(TestSupport.idleUntil(() -> art[0] != null, 5000));
		// The art and the frame are stored in FrameManager before the activity is built, because
		// the editor takes its frame from there.
		FrameManager.getInstance().setGraphicFrameBitmap(art[0]);
		FrameManager.getInstance().setSelectedFrame(new Frame(frame));

		// The photo URIs travel as GalleryData serialised with Gson under EXTRA_DATA.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTestActivity.class).putExtra(
				GalleryFragment.EXTRA_DATA, new Gson().toJson(new GalleryData(new ArrayList<String>(Arrays.asList(photos)))));
		// setup runs the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity(EditTestActivity.class, intent).setup();
		// Runs the looper for 300 ms so the editor can finish placing its photos before the test
		// touches it.
		TestSupport.idleUntil(() -> false, 300);
		return controller.get();
	}

	/** A 400x300 photo file, left half one colour and right half another, as a file URI. */
	private static String photo(int left, int right) throws Exception {
		// Draws the left colour over x 0 to 200 and the right colour over x 200 to 400, at the
		// full height of 300.
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(left);
		c.drawRect(0, 0, 200, 300, p);
		p.setColor(right);
		c.drawRect(200, 0, 400, 300, p);
		// Each call writes a new temporary file in the cache directory, so photos from earlier
		// calls stay intact.
		File f = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returned as a file URI string, the form GalleryData carries.
		return Uri.fromFile(f).toString();
	}

	/** Clicks the editor tab at index and returns the tab's content. */
	private static View tab(EditTestActivity a, int index) {
		TabHost host = (TabHost) a.findViewById(android.R.id.tabhost);
		// Clicking the tab's own view, rather than calling setCurrentTab, goes through the tab
		// widget as a user's tap would.
		host.getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		// Returns the content view of the tab just selected.
		return host.getCurrentView();
	}

	/** A finger put down at x, y of the canvas, moved by dx, dy in steps, and lifted. */
	private static void drag(EditTestActivity a, float x, float y, float dx, float dy) {
		// Events go to the canvas container, so x and y are relative to it.
		ViewGroup canvas = a.mCanvasContainer;
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 20 ms apart, each covering another fifth of the distance; dx 30 gives x plus
		// 6, 12, 18, 24 and 30.
		for (int i = 1; i <= 5; i++)
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
		// The finger lifts at the end point 120 ms after the down event.
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idle();
	}

	private static void idle() {
		// Runs every task already due on the main looper without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(FrameImageView slot) {
		// Assumes the slot's drawable is a BitmapDrawable; any other drawable makes the cast fail.
		return ((BitmapDrawable) slot.getDrawable()).getBitmap();
	}

	// Finds the radio button by its label and throws an AssertionError if none has that text.
	private static RadioButton button(RadioGroup group, String text) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(text))
				return (RadioButton) group.getChildAt(i);
		throw new AssertionError("no " + text);
	}


	// Allows up to 3 per RGB channel and ignores alpha; an expected red of 200 accepts 198 but
	// rejects 204.
	private static void assertClose(int expected, int actual) {
		String msg = String.format("expected #%08X, got #%08X", expected, actual);
		assertTrue(msg, Math.abs(Color.red(expected) - Color.red(actual)) <= 3);
		assertTrue(msg, Math.abs(Color.green(expected) - Color.green(actual)) <= 3);
		assertTrue(msg, Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
	}
}
