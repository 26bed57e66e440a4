/*
 * Starts the seeded StubServer through TestSupport, then launches StoryFragment as a full activity
 * with Robolectric and waits up to 15 s for the grid's adapter to hold at least one story. It
 * idles another 1.5 s so late deliveries land, then prints the count and visible texts and saves a
 * PNG. The assertion comes last, so the output and screenshot exist even when the grid stays
 * empty.
 */
package com.lanlano.picstory;

import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lanlano.picstory.module.home.StoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): the stand-in server, then the launcher screen as Android starts it.
 * Prints what the screen shows and saves it as target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.server();
		// setup() runs create, start, resume and visible, so the grid exists and its first load
		// has been sent when get() returns.
		ActivityController<StoryFragment> controller = Robolectric.buildActivity(StoryFragment.class).setup();
		StoryFragment home = controller.get();
		GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.gvStory)).getRefreshableView();
		boolean filled = TestSupport.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 15000);
		// The condition is always false, so this simply runs the looper for 1.5 s of real time.
		TestSupport.idleUntil(() -> false, 1500);
		System.out.println("== Home screen: " + (grid.getAdapter() == null ? 0 : grid.getAdapter().getCount()) + " stories in the grid");
		System.out.print(TestSupport.screenText(home.getWindow().getDecorView()));
		System.out.println("== saved " + TestSupport.savePng(home, "start").getPath());
		assertTrue("the home grid shows the server's stories", filled);
	}
}
