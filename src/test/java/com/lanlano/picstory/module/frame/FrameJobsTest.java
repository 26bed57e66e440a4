/*
 * Walks the story-creation flow from the home screen's create button through the frame screen to
 * the gallery intent. Along the way it reads the choice that the FrameManager singleton keeps
 * between screens. Because the selection and the category list live in that singleton, a rebuilt
 * frame screen shows both at once, while the refusal test clears the static instance by reflection
 * to start from nothing. The last test covers how "x;y|x;y|x;y|x;y" slot strings become
 * rectangles.
 */
package com.lanlano.picstory.module.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.module.gallery.GalleryFragment;
import com.lanlano.picstory.module.home.StoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** Picking a frame for a new story, and the slot geometry the editor places the photos by. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameJobsTest {

	@Test
	public void createOpensServerFramesAndThePickedFrameGoesToTheGallery() throws Exception {
		// The test server has to be running before any screen asks FrameManager for categories.
		TestSupport.server();
		ActivityController<StoryFragment> homeController = Robolectric.buildActivity(StoryFragment.class).setup();
		homeController.get().findViewById(R.id.ivCreate).performClick();
		// The intent that create starts is kept and reused further down to build the frame screen
		// twice.
		Intent open = shadowOf(homeController.get()).getNextStartedActivity();
		assertEquals(FrameFragment.class.getName(), open.getComponent().getClassName());

		ActivityController<FrameFragment> controller = Robolectric.buildActivity(FrameFragment.class, open).setup();
		FrameFragment screen = controller.get();
		RadioGroup categories = (RadioGroup) screen.findViewById(R.id.rgSelection);
		// Categories arrive asynchronously, so the test waits up to 5 s for the four radio
		// buttons.
		TestSupport.idleUntil(() -> categories.getChildCount() == 4, 5000);
		String text = TestSupport.screenText(screen.getWindow().getDecorView());
		System.out.print("== frame screen\n" + text);
		assertTrue(text, text.contains("Choose a frame\nNext\nNo frame\nSingle\nCollage\nShapes\n"));

		// In the order checked above (No frame, Single, Collage, Shapes), index 2 is Collage.
		categories.getChildAt(2).performClick(); // Collage
		RadioGroup frames = (RadioGroup) screen.findViewById(R.id.rgDetail);
		assertEquals("duo and quad", 2, frames.getChildCount());
		frames.getChildAt(1).performClick(); // quad
		// Picking a frame starts the next screen asynchronously, so the test waits up to 5 s for a
		// started activity.
		assertTrue(TestSupport.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 5000));

		// The choice is held by the FrameManager singleton, which is where the gallery gets its
		// slots from.
		Frame picked = FrameManager.getInstance().getSelectedFrame();
		assertEquals("quad", picked.getUniqueId());
		assertEquals(4, picked.getTotalFrames());
		assertNotNull("the frame image is shown", ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivFramePreview)).getDrawable()).getBitmap());
		Intent gallery = shadowOf(screen).getNextStartedActivity();
		assertEquals(GalleryFragment.class.getName(), gallery.getComponent().getClassName());
		// -1 as the default shows whether the mode extra is missing.
		assertEquals(GalleryFragment.MODE_NORMAL, gallery.getIntExtra(GalleryFragment.EXTRA_MODE, -1));
		System.out.println("== saved " + TestSupport.savePng(screen, "frame-picked").getPath());

		// The first screen is torn down before a new one is built from the same intent.
		controller.pause().stop().destroy();

		// Creating again: the same four entries, the last frame shown and ready for Next.
		controller = Robolectric.buildActivity(FrameFragment.class, open).setup();
		FrameFragment again = controller.get();
		RadioGroup categories2 = (RadioGroup) again.findViewById(R.id.rgSelection);
		String text2 = TestSupport.screenText(again.getWindow().getDecorView());
		assertTrue(text2, text2.contains("Choose a frame\nNext\nNo frame\nSingle\nCollage\nShapes\n"));
		// No waiting this time: the singleton already holds the four categories, so they are there
		// right after setup.
		assertEquals(4, categories2.getChildCount());
		assertNotNull(((ImageView) again.findViewById(R.id.ivFramePreview)).getDrawable());
		// Next works at once, because the previously picked frame is still selected.
		again.findViewById(R.id.tvFrameNext).performClick();
		assertEquals(GalleryFragment.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// "No frame" gives one full-canvas slot and opens the gallery too.
		categories2.getChildAt(0).performClick();
		// "No frame" gives a single slot covering the whole canvas.
		assertEquals("no_frame", FrameManager.getInstance().getSelectedFrame().getUniqueId());
		assertEquals(1, FrameManager.getInstance().getSelectedFrame().getTotalFrames());
		assertEquals(GalleryFragment.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().destroy();
		homeController.pause().stop().destroy();
	}

	@Test
	public void aRefusedFrameListReachesTheWaitingPicker() throws Exception {
		Field instance = FrameManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static mInstance makes getInstance build a fresh manager with no
		// categories, so the callback below is left waiting for the server.
		instance.set(null, null); // a first start: no frames kept yet
		TestSupport.server();
		String[] error = new String[1];
		FrameManager.getInstance().getCategories(new ListCallback() {
			public void onComplete(List<?> list) { }
			public void onError(String message) { error[0] = message; }
		});
		// The ERROR response is fed in directly, and its message "Try later" has to reach the
		// waiting callback's onError.
		FrameManager.getInstance().onResponse(new FrameData("ERROR", null, "Try later"));
		assertEquals("Try later", error[0]);
	}

	@Test
	public void slotGeometryReadsTopLeftAndBottomRightCorners() {
		// The slot string holds four "x;y" pairs split by "|". The rectangle takes its left and
		// top from the first pair (16,16) and its right and bottom from the third (312,624).
		assertEquals(new RectF(16, 16, 312, 624), new FrameXY("16;16|312;16|312;624|16;624").getRect());
		// Fewer or more than four pairs, or a non-integer value: an empty slot, no exception.
		assertEquals(new RectF(), new FrameXY("0;0|600;0|600;600|0;600|0;0").getRect());
		assertEquals(new RectF(), new FrameXY("0;0|600;0|600;600").getRect());
		assertEquals(new RectF(), new FrameXY("0;0|600;0|600.5;600|0;600").getRect());
		// The static Frame.getRect parses the same format: 40;40 and 600;600 give the rectangle.
		assertEquals(new RectF(40, 40, 600, 600), Frame.getRect("40;40|600;40|600;600|40;600"));
	}
}
