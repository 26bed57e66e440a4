/*
 * Hosts PicstoryWidgetProvider in Robolectric's AppWidgetManager, with two shadows that make it
 * behave like a launcher on a device. The test checks loading, tapping a slot, refreshing, and a
 * refresh after the provider's static state is gone. It runs against its own StubServer, chosen
 * through RequestManager.SERVER_PROPERTY, and tearDown stops that server. setUp and tearDown both
 * reset the owner and the cached public IP, and tearDown calls TestSupport.server() again for the
 * tests that follow. The widget is observed through getViewFor, where a non-null ImageView
 * drawable marks a filled slot.
 */
package com.lanlano.picstory.module.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.login.Owner;
import com.lanlano.picstory.module.story.Photo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContextImpl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * The home-screen widget as the launcher hosts it: enabled, it loads the latest nearby stories from
 * the stand-in server into its slots, a tap on a slot opens that photo, and its refresh button loads
 * them again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PicstoryWidgetProviderTest.LauncherWidgets.class, PicstoryWidgetProviderTest.CopiedBroadcasts.class })
public class PicstoryWidgetProviderTest {

	/**
	 * The launcher's side of AppWidgetManager: Robolectric's shadow applies updates sent to widget
	 * ids only, so updates sent to the provider go to each of its widgets here, as on a device.
	 */
	@Implements(AppWidgetManager.class)
	public static class LauncherWidgets extends ShadowAppWidgetManager {
		/** What the system keeps of each widget: its last full update, with later partial ones merged in. */
		private final Map<Integer, RemoteViews> kept = new HashMap<>();

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// A provider-wide update is applied to every id created for that provider, so it is
			// kept and shown just like a per-id update.
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		@Override
		protected void updateAppWidget(int id, RemoteViews views) {
			// Kept before the shadow applies it, so a later partial update has a full update to
			// merge into.
			kept.put(id, views);
			super.updateAppWidget(id, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) {
				RemoteViews all = kept.get(id);
				// mergeRemoteViews adds the partial update's actions to the kept views, so the
				// kept copy holds both the full update and everything sent since.
				if (all != null)
					all.mergeRemoteViews(views);
				// With no full update kept for the id, the partial views are applied as they are.
				updateAppWidget(id, all != null ? all : views);
			}
		}
	}

	/**
	 * Android copies a broadcast's intent when it is sent; Robolectric posts the sender's own Intent
	 * and reads it when it runs. The widget's listener reuses one Intent for all its broadcasts, so
	 * each is sent here as a copy, as on a device.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class CopiedBroadcasts extends ShadowContextImpl {
		@Implementation
		@Override
		protected void sendBroadcast(Intent intent) {
			// new Intent(intent) takes a snapshot of action, component and extras at send time. A
			// later change to the listener's reused Intent therefore cannot alter a broadcast
			// already queued.
			super.sendBroadcast(new Intent(intent));
		}
	}

	// Sixteen slot ids, in the order the adapter's stories fill them.
	private static final int[] SLOTS = { R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7, R.id.iv8,
			R.id.iv9, R.id.iv10, R.id.iv11, R.id.iv12, R.id.iv13, R.id.iv14, R.id.iv15, R.id.iv16 };

	private StubServer own;

	@Before
	public void setUp() {
		// Left by earlier classes in this JVM: a logged-in owner in the LoginManager singleton (its
		// session, unknown to this test's server, turns the nearby feed into an error) and the
		// public IP StoryManager cached from another server. Start logged out, with no IP known.
		LoginManager.getInstance().setOwner(new Owner());
		GlobalParameter.mPublicIp = "";
	}

	@After
	public void tearDown() throws Exception {
		if (own != null)
			own.stop();
		LoginManager.getInstance().setOwner(new Owner());
		GlobalParameter.mPublicIp = "";
		TestSupport.server();
	}

	@Test
	public void widgetShowsTheLatestStoriesOpensATappedOneAndRefreshes() throws Exception {
		TestSupport.server();
		// A server of the test's own, since the test posts a photo to it
		own = StubServer.start(0).seed();
		System.setProperty(RequestManager.SERVER_PROPERTY, own.getUrl());

		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		int id = launcher.createWidget(PicstoryWidgetProvider.class, R.layout.widget_nearby);
		// What the system sends when the first widget of the provider is placed
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(app, PicstoryWidgetProvider.class)));
		View shown = launcher.getViewFor(id);

		// The four nearby photos, newest first, one per slot
		assertTrue(TestSupport.idleUntil(() -> filled(shown) == 4, 10000));
		assertEquals("Sunset walk", PicstoryWidgetProvider.mStoryAdapter.getStory(0).getCaption());
		assertEquals(View.GONE, shown.findViewById(R.id.progressbar).getVisibility());
		// The launcher builds the widget anew from what it keeps (as on rotation): thumbnails and clicks stay
		launcher.reconstructWidgetViewAsIfPhoneWasRotated(id);
		View widget = launcher.getViewFor(id);
		assertEquals(4, filled(widget));

		// A tap on the second slot opens the second story
		widget.findViewById(R.id.iv2).performClick();
		// Lets the looper run for 200 ms so the click can reach the provider and start the screen.
		// The return value is not checked.
		TestSupport.idleUntil(() -> false, 200);
		// The screen is started from the application, not from an activity, so the intent is read
		// from the application's shadow.
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoDetailScreen.class.getName(), detail.getComponent().getClassName());
		// The second slot maps to index 1 of the newest-first story list.
		assertEquals("Picnic in the park", ((Photo) detail.getSerializableExtra("y")).getCaption());

		// A photo posted meanwhile comes in with the refresh button (the clock thread does the same
		// when the hour turns, on the wall clock)
		post("Harbour lights");
		widget.findViewById(R.id.ivrefresh).performClick();
		// Five filled slots: the four from before plus the newly posted photo, which becomes story
		// 0.
		assertTrue(TestSupport.idleUntil(() -> filled(widget) == 5, 10000));
		assertEquals("Harbour lights", PicstoryWidgetProvider.mStoryAdapter.getStory(0).getCaption());

		// The process restarted: a refresh tap comes before onEnabled or onUpdate
		PicstoryWidgetProvider.mContext = null;
		PicstoryWidgetProvider.mStoryAdapter = null;
		widget.findViewById(R.id.ivrefresh).performClick();
		assertTrue(TestSupport.idleUntil(() -> PicstoryWidgetProvider.mStoryAdapter.getStories().size() == 5, 10000));
	}

	/** Slots showing a thumbnail. */
	private static int filled(View widget) {
		int n = 0;
		for (int slot : SLOTS)
			if (((ImageView) widget.findViewById(slot)).getDrawable() != null)
				n++;
		return n;
	}

	/** Posts a public photo as Ben, from this machine (so it counts as nearby). */
	private void post(String caption) throws Exception {
		JsonObject ben = send("/user/login", "application/json",
				"{\"email\":\"ben@picstory.example\",\"password\":\"ben12345\"}".getBytes(StandardCharsets.UTF_8));
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xFB8C00));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		// Only spaces in the caption are percent-encoded, so captions passed to post must avoid
		// any other character that needs encoding.
		send("/photo/postPhotoV2?public=true&uniqueID=widgettest&caption=" + caption.replace(" ", "%20") + "&sessionID="
				+ ben.get("sessionID").getAsString(), "image/jpeg", jpeg.toByteArray());
	}

	private JsonObject send(String path, String type, byte[] body) throws Exception {
		JsonObject answer = TestSupport.send(own.getUrl(), path, type, body);
		// The whole answer is the failure message, so a refused login or upload shows what the
		// server said.
		assertEquals(answer.toString(), "OK", answer.get("status").getAsString());
		return answer;
	}
}
