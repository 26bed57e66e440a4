/*
 * Tests two sticker behaviors without an activity. The first is how StickerControl.resize sets its
 * layout params inside a StickerCanvasManager. The second is how StickerManager delivers an error
 * answer to a callback waiting in getCategories.
 */
package com.lanlano.picstory.module.sticker;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.BusProvider;
import com.lanlano.picstory.common.util.ListCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The sizing rule behind a sticker's resize handle and the frame's placed stickers: the frame is
 * the sticker bitmap times the scale, the scale kept between 0.6 and 2.5. And the sticker list's
 * answer to a waiting picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerRulesTest {

	@Test
	public void resizeScalesTheBitmapSizeWithinItsLimits() {
		StickerCanvasManager manager = new StickerCanvasManager(RuntimeEnvironment.getApplication(), true);
		try {
			StickerControl sticker = new StickerControl(RuntimeEnvironment.getApplication(),
					Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), manager);
			manager.addView(sticker, new FrameLayout.LayoutParams(200, 100));
			// Worked through: 1.5 times the 200x100 bitmap gives 300x150. 3.0 is held at 2.5,
			// giving 500x250, and 0.1 is raised to 0.6, giving 120x60. Each size is computed from
			// the bitmap, not from the previous frame size.
			sticker.resize(1.5f);
			assertSize(300, 150, sticker);
			sticker.resize(3.0f);
			assertSize(500, 250, sticker);
			sticker.resize(0.1f);
			assertSize(120, 60, sticker);
		} finally {
			// BusProvider hands out one bus for all tests. Unregistering in finally keeps this
			// manager off it even when an assertion fails.
			BusProvider.getInstance().unregister(manager);
		}
	}

	@Test
	public void aRefusedStickerListReachesTheWaitingPicker() throws Exception {
		TestSupport.server();
		String[] error = new String[1];
		StickerManager.getInstance().getCategories(new ListCallback() {
			public void onComplete(List<?> list) { }
			public void onError(String message) { error[0] = message; }
		});
		// Feeds the manager an "ERROR" StickerData as if the category request had answered. Its
		// message must reach the callback passed to getCategories just before.
		StickerManager.getInstance().onResponse(new StickerData("ERROR", null, "Try later"));
		assertEquals("Try later", error[0]);
	}

	private static void assertSize(int w, int h, View v) {
		assertEquals(w, v.getLayoutParams().width);
		assertEquals(h, v.getLayoutParams().height);
	}
}
