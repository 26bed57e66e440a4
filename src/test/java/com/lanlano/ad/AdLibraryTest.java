/*
 * Drives the ad library end to end under Robolectric. Each test builds a host activity or AdView
 * and runs the main looper until the library's network answers arrive. It then plays the WebView's
 * part by calling its client and its bridge directly. Results are checked on screen, in started
 * intents, in notifications and files, and in the network's report of counted impressions, beacons
 * and engagements. setUp and tearDown clear the library's static singletons and data folder, so no
 * state carries over from one test to the next. The helpers cover polling (wait, served),
 * reflection (setStatic) and direct HTTP reads (bytes, get, report, serve).
 */
package com.lanlano.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanlano.ad.browser.RichMediaBridge;
import com.lanlano.ad.service.GpsService;
import com.lanlano.ad.util.GPSListener;
import com.lanlano.ad.util.Http;
import com.lanlano.ad.util.PlayLocationServiceListener;
import com.lanlano.ad.util.Util;
import com.lanlano.ad.zip.ZipDownloader;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.module.home.StoryFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The ad library's jobs against the stand-in ad network (reached through stubs/hosts): banners on the app's
 * screens and the demo screen, interstitial and full-screen ads, rich media, the creative cache, tracking,
 * push and location ads, the install referrer. The WebView runs no page here: the tests play the engine
 * (onPageFinished, link taps) and the page's script (RichMediaBridge calls).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdLibraryTest {

	/**
	 * The sandbox's Application, set afresh in each setUp and used for files, system services and
	 * started intents.
	 */
	private Application app;
	/**
	 * Controllers that host() or a test recorded. tearDown finishes each one's activity, which
	 * ends AdManager's loop for their banners.
	 */
	private final List<ActivityController<?>> activities = new ArrayList<>();

	/**
	 * The order matters. The singletons are cleared and the data folder is set before anything
	 * calls getInstance, and the zip folder has space registered before a creative is cached.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// One sandbox runs every test: start the library's singletons afresh, and put its data folder
		// (/data/data/<package>/files/ on a device) where this app's files are.
		resetLibrary(app.getFilesDir().getPath() + "/");
		// Campaign zips unpack under <data folder>zip/, and the free-space stats registered next
		// are keyed to this folder's path.
		new File(app.getFilesDir(), "zip").mkdirs();
		// the device has room for creatives (CacheManager makes room when it has none)
		ShadowStatFs.registerStats(new File(app.getFilesDir(), "zip"), 100000, 100000, 100000);
		// A fixed ANDROID_ID lets the push test find its registration in the report under
		// "device-ads-test".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-ads-test");
	}

	@After
	public void tearDown() throws Exception {
		// A finishing activity ends AdManager's refresh loop for its banners (at its next tick).
		for (ActivityController<?> c : activities)
			c.get().finish();
		// Reads AdManager's private singleton and its running flag by reflection, because the loop
		// stops only at its next tick and the next test must not share it.
		Field instance = AdManager.class.getDeclaredField("instance"), running = AdManager.class.getDeclaredField("mIsRunning");
		instance.setAccessible(true);
		running.setAccessible(true);
		Object manager = instance.get(null);
		// Polls every 50 ms for at most 3 s. A null manager means this test never made one, so
		// there is nothing to wait for.
		long end = System.currentTimeMillis() + 3000;
		while (manager != null && running.getBoolean(manager) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// Blanks the data folder and the singletons, so nothing of this test is reached before the
		// next setUp sets them again.
		resetLibrary("");
	}

	/**
	 * Nulls the static field named "instance" on each listed class, so the next getInstance builds
	 * a new one. It also sets Util.DATA_FOLDER, which callers end with "/" because paths are built
	 * as folder + "zip/...".
	 */
	private static void resetLibrary(String dataFolder) throws Exception {
		for (Class<?> c : new Class<?>[] { AdManager.class, CacheManager.class, GPSListener.class, PlayLocationServiceListener.class })
			setStatic(c, "instance", null);
		setStatic(Util.class, "DATA_FOLDER", dataFolder);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void homeScreenBannerShowsTheCreativeAndTracksOnce() throws Exception {
		ActivityController<StoryFragment> c = Robolectric.buildActivity(StoryFragment.class);
		// Made the top task before setup, because setup runs the activity's lifecycle, which
		// creates the banner.
		top(c.get());
		c.setup();
		activities.add(c);
		AdView ad = c.get().findViewById(R.id.ads);
		WebView web = webOf(ad);
		assertTrue("the banner asks the network and loads its page", wait(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		String url = shadowOf(web).getLastLoadedUrl();
		String page = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(page, page.contains("/proadtive/creative/") && page.contains("js/mraid.js"));
		for (String js : new String[] { "ormma_bridge.js", "ormma.js", "mraid.js" })
			assertTrue("the page's script library is in the data folder: " + js, new File(Util.getDataFolder(app) + "js/" + js).length() > 0);
		// The ad request id ("r" plus digits), taken from the creative's click link. It keys this
		// request in the network's report.
		String req = match(page, "/proadtive/click/(r\\d+)");

		// The engine finishes the page (twice: a reload must not count a second impression).
		client(web).onPageFinished(web, url);
		client(web).onPageFinished(web, url);
		assertTrue("the home screen shows the loaded banner", wait(() -> ad.getVisibility() == View.VISIBLE && web.getVisibility() == View.VISIBLE, 3000));
		// served waits until beacons reach 1 and then idles 300 ms more, so a second count from
		// the reload would still show. Asserting exactly 1 proves it did not.
		JSONObject served = served(req, "beacons", 1);
		assertEquals(1, served.getInt("impressions"));
		assertEquals(1, served.getInt("beacons"));

		// A tap on the creative's link opens it in a browser and counts one engagement.
		String click = AdManager.SERVER_HOST + "/proadtive/click/" + req;
		// true means the WebView does not follow the link itself. The library starts an
		// ACTION_VIEW intent instead, which lastStarted picks up.
		assertTrue(client(web).shouldOverrideUrlLoading(web, click));
		// The condition never holds, so this runs the main looper for the full 100 ms.
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(click, lastStarted().getDataString());
		assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());
		assertEquals(1, served(req, "engagements", 1).getInt("engagements"));
	}

	@Test
	public void demoScreenShowsABannerThatRefreshesAtItsInterval() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
		top(c.get());
		c.setup();
		activities.add(c);
		MainActivity demo = c.get();
		assertTrue(demo.onCreateOptionsMenu(new RoboMenu(demo)));
		// The demo banner is the first child of the container R.id.adContainer.
		AdView ad = (AdView) ((LinearLayout) demo.findViewById(R.id.adContainer)).getChildAt(0);
		// Set after setup on the shared singleton, so the running banner's next refresh uses 2000
		// ms.
		AdManager.getInstance(demo).setRefreshInterval(2000);
		WebView web = webOf(ad);
		assertTrue(wait(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		String first = shadowOf(web).getLastLoadedUrl();
		client(web).onPageFinished(web, first);
		TestSupport.idleUntil(() -> false, 200);
		assertEquals(View.VISIBLE, web.getVisibility());
		System.out.println("== demo banner page " + first + ": " + new String(Files.readAllBytes(new File(first.substring(7)).toPath()), StandardCharsets.ISO_8859_1).replaceAll(".*<div align=\"center\">|</div>.*", ""));
		System.out.println("== demo screen saved " + TestSupport.savePng(demo, "ad-demo").getPath());
		// Refresh: a new ad page within the 2 s interval (plus the network's answer), not the first one again.
		assertTrue("the banner refreshes", wait(() -> !first.equals(shadowOf(web).getLastLoadedUrl()), 5000));
	}

	@Test
	public void interstitialShowsInAPopupOpensClicksAndCloses() throws Exception {
		// null gives no placement id. show returns the request id once the page is finished and
		// has reported its size.
		WebView web = webOf(interstitial(null));
		String req = show(web);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		// served waits for at least one impression, and the extra idle makes the assertion of
		// exactly 1 meaningful.
		assertEquals(1, served(req, "impressions", 1).getInt("impressions"));

		assertTrue(client(web).shouldOverrideUrlLoading(web, AdManager.SERVER_HOST + "/proadtive/click/" + req));
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(Intent.ACTION_VIEW, lastStarted().getAction());

		// The close button asks the page to close; the page's mraid.close() calls the bridge.
		View close = ((ViewGroup) web.getParent()).getChildAt(1);
		assertTrue(close instanceof ImageView);
		close.performClick();
		assertEquals("javascript: mraid.close()", shadowOf(web).getLastLoadedUrl());
		bridge(web).close();
		TestSupport.idleUntil(() -> false, 100);
		assertFalse(popup.isShowing());
	}

	@Test
	public void aTapOnAShownInterstitialCountsOneEngagement() throws Exception {
		WebView web = webOf(interstitial(null));
		String req = show(web);
		// DOWN and UP at the same point (20,20), 150 ms apart, so the gesture is a tap, not a
		// drag.
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, 20, 0));
		assertEquals(1, served(req, "engagements", 1).getInt("engagements"));
	}

	@Test
	public void placedInterstitialComesAsACampaignZipAndOpensFullScreen() throws Exception {
		// The return value is not needed. A placed interstitial is checked through the AdActivity
		// intent it starts.
		interstitial("launch");
		// lastStarted may first return a browser or no intent. A null component then throws, which
		// wait treats as false, so polling goes on.
		assertTrue(wait(() -> lastStarted() != null && AdActivity.class.getName().equals(lastStarted().getComponent().getClassName()), 10000));
		String url = lastStarted().getStringExtra("url");
		// The campaign folder ends in the display's width x height from displaySize(). On a
		// 480x800 display it would be zip/cI_480x800/index.html.
		assertEquals("file://" + Util.getDataFolder(app) + "zip/cI_" + displaySize() + "/index.html", url);
		assertTrue(new File(url.substring("file://".length())).length() > 0);
	}

	@Test
	public void placedInterstitialOfAManagerMadeWithTheApplicationOpensInANewTask() throws Exception {
		// Creates the singleton with the Application first, so the activity passed later to
		// getInstance does not become its context. Android requires FLAG_ACTIVITY_NEW_TASK when an
		// activity is started from a non-activity context.
		AdManager.getInstance(app);
		placedInterstitialComesAsACampaignZipAndOpensFullScreen();
		assertTrue((lastStarted().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void fullScreenAdWaitsForItsCloseButtonCountsDownAndCountsTheClick() throws Exception {
		// Fetched straight from the network, so the activity gets a real request id and engagement
		// URL.
		JSONObject ad = serve("I", 320, 480);
		String req = ad.getString("AdRequestId");
		Intent intent = new Intent(app, AdActivity.class).putExtra("url", "file:///ad/index.html")
				.putExtra("interstitialEngagementUrl", ad.getString("EngUrl"))
				.putExtra("interstitialMinTime", 2).putExtra("interstitialCloseAfter", 4);
		ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class, intent).setup();
		AdActivity full = c.get();
		ViewGroup root = (ViewGroup) full.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) root.getChildAt(0);
		// The layout holds a frame with the WebView as child 0 and the close button as child 2.
		// The same path is walked in the push test.
		WebView web = (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
		View close = layout.getChildAt(2);
		assertEquals("file:///ad/index.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, close.getVisibility());
		TestSupport.idleUntil(() -> false, 300);
		// Some of the 300 ms has already passed, so the countdown may read any of 1 to 4 secs.
		assertTrue(TestSupport.screenText(layout), TestSupport.screenText(layout).matches("(?s)Advertisement: [1-4] secs\\s*"));
		// Moves the main looper's clock 2 s on, past interstitialMinTime.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, close.getVisibility());

		// Leaving the ad's own page counts one engagement, however many links follow.
		client(web).shouldOverrideUrlLoading(web, "http://advertiser.example/a");
		client(web).shouldOverrideUrlLoading(web, "http://advertiser.example/b");
		assertEquals(1, served(req, "engagements", 1).getInt("engagements"));
		close.performClick();
		assertTrue(full.isFinishing());

		// A second activity from the same intent is left untouched for 4 s, to see it close
		// itself.
		ActivityController<AdActivity> c2 = Robolectric.buildActivity(AdActivity.class, intent).setup();
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue("closes by itself after 4 s", c2.get().isFinishing());
	}

	@Test
	public void richMediaAdComesFromItsCachedZipAndItsScriptDrivesTheBridge() throws Exception {
		Activity host = host();
		// optInt gives 0 when this campaign has no download yet. Only the difference is asserted,
		// because earlier tests may have downloaded it too.
		int zipsBefore = report().getJSONObject("zips").optInt("cC_320x50");
		AdView ad = customAd(host);
		WebView web = webOf(ad);
		// Custom ads load through loadDataWithBaseURL. The base URL is the unpacked campaign
		// folder, so the page's relative banner.png and index.html resolve to files there.
		assertTrue(wait(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 10000));
		String campaign = "cC_320x50";
		String folder = Util.getDataFolder(app) + "zip/" + campaign + "/";
		assertEquals("file://" + folder, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<a href=\"index.html\"><img width=100% src=\"banner.png\"/></a>"));
		assertTrue(new File(folder + "index.html").length() > 0 && new File(folder + "banner.png").length() > 0);
		client(web).onPageFinished(web, "file://" + folder);
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(View.VISIBLE, web.getVisibility());

		RichMediaBridge bridge = bridge(web);
		// the calls of the page's script (mraid.js, ormma.js) are open to it
		for (java.lang.reflect.Method m : RichMediaBridge.class.getMethods())
			if (List.of("mraidExpand", "close", "open", "setAdSize").contains(m.getName()))
				assertNotNull(m.getName(), m.getAnnotation(android.webkit.JavascriptInterface.class));
		// The bridge takes sizes in dp, and the view takes pixels. At density 1.5, setAdSize(320,
		// 100) gives a height of (int)(100 * 1.5) = 150.
		float density = app.getResources().getDisplayMetrics().density;
		// resize: the page reports its height, the inline ad takes it
		bridge.setAdSize(320, 100);
		TestSupport.idleUntil(() -> false, 100);
		assertEquals((int) (100 * density), ad.getLayoutParams().height);
		// expand in place with the native close button, then close back to the size it had
		int children = ad.getChildCount();
		// The expand adds one child, the native close button, and the height becomes MATCH_PARENT.
		bridge.mraidExpand(null, 0, 0, false);
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getLayoutParams().height);
		assertEquals(children + 1, ad.getChildCount());
		bridge.close();
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(children, ad.getChildCount());
		// Closing tells the page its state is back to "default" through a javascript: URL.
		assertEquals("javascript: ormmaview.fireChangeEvent({\"state\":\"default\"})", shadowOf(web).getLastLoadedUrl());
		assertTrue(ad.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT);
		// open: the advertiser's page in a browser
		bridge.open("http://advertiser.example/", true, true, true);
		TestSupport.idleUntil(() -> false, 100);
		assertEquals("http://advertiser.example/", lastStarted().getDataString());
		// a link of the creative opens the full-screen ad
		client(web).shouldOverrideUrlLoading(web, "file://" + folder + "index.html");
		Intent full = lastStarted();
		assertEquals(AdActivity.class.getName(), full.getComponent().getClassName());
		assertEquals("file://" + folder + "index.html", full.getStringExtra("url"));

		// The same campaign again comes from the cache: no second download.
		AdView again = customAd(host);
		assertTrue(wait(() -> shadowOf(webOf(again)).getLastLoadDataWithBaseURL() != null, 10000));
		assertEquals("file://" + folder, shadowOf(webOf(again)).getLastLoadDataWithBaseURL().baseUrl);
		// One download across both ads means the second was served from CacheManager's copy.
		assertEquals(1, report().getJSONObject("zips").getInt(campaign) - zipsBefore);
	}

	@Test
	public void htmlAdOfACampaignShowsAgainFromItsCache() throws Exception {
		Activity host = host();
		// The download count for cH_320x50 before the loop, so only this test's downloads are
		// compared.
		int zipsBefore = report().getJSONObject("zips").optInt("cH_320x50");
		String index = "file://" + Util.getDataFolder(app) + "zip/cH_320x50/index.html";
		// Two new AdViews of the same campaign. Both must load the unpacked index.html by loadUrl,
		// not by inline data.
		for (int k = 0; k < 2; k++) {
			AdView ad = new AdView(host);
			((ViewGroup) host.findViewById(android.R.id.content)).addView(ad);
			ad.setAdType(AdType.TYPE_HTML);
			ad.setAdManager(AdManager.getInstance(host));
			ad.loadHtmlAd(320, 50);
			assertTrue("HTML ad " + k + " shows the campaign's page", wait(() -> index.equals(shadowOf(webOf(ad)).getLastLoadedUrl()), 10000));
		}
		assertEquals("the second from the cache", 1, report().getJSONObject("zips").getInt("cH_320x50") - zipsBefore);
	}

	@Test
	public void aCampaignZipThatCannotBeUnpackedReachesOnAdFailed() throws Exception {
		Activity host = host();
		List<String> heard = new ArrayList<>();
		AdView banner = new AdView(host);
		((ViewGroup) host.findViewById(android.R.id.content)).addView(banner);
		// Recorder writes each AdListener callback to heard as a word. A failure is written as
		// "failed " plus its reason.
		banner.setAdListener(new Recorder(heard));
		banner.setAdManager(AdManager.getInstance(host));
		// a file stands where the campaign's folder goes
		Files.write(new File(Util.getDataFolder(app) + "zip/cC_320x50").toPath(), new byte[] { 1 });
		customAd(host);
		// The reason has to name the campaign, so the failure comes from that zip's unpacking and
		// not from another step.
		assertTrue(heard.toString(), wait(() -> heard.stream().anyMatch(h -> h.startsWith("failed ") && h.contains("cC_320x50")), 10000));
	}

	@Test
	public void floatingAdMovesThroughItsStepsThenHides() throws Exception {
		Activity host = host();
		AdView ad = new AdView(host);
		((ViewGroup) host.findViewById(android.R.id.content)).addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ad.setAdType(AdType.TYPE_FLOATING);
		ad.setAdManager(AdManager.getInstance(host));
		ad.loadFloatingAd();
		assertTrue("the floating banner shows", wait(() -> TestSupport.find(ad, FrameLayout.class) != null && TestSupport.find(ad, FrameLayout.class).getVisibility() == View.VISIBLE, 10000));
		FrameLayout floating = TestSupport.find(ad, FrameLayout.class);
		// Advances the clock one second at a time, for 10 s at most, and stops as soon as the
		// frame hides. The ad has to hide within those 10 s.
		for (int s = 0; s < 10 && floating.getVisibility() == View.VISIBLE; s++)
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("hidden after its two moves and DismissAfter", View.GONE, floating.getVisibility());
	}

	@Test
	public void locationNotificationsOfTwoCampaignsBothStay() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Widths 300 and 400 give two ads with different CampaignIds. Each zip is unpacked to its
		// own folder before its notification is made.
		for (int width : new int[] { 300, 400 }) {
			AdDataWithLocations ad = new AdDataWithLocations();
			ad.parse(serve("L", width, 500));
			ZipDownloader.extractZip(Util.getDataFolder(app) + "zip/" + ad.CampaignId, bytes(ad.Zip));
			AdManager.getInstance(app).showNotificationFromLocationAd(ad);
		}
		// Two notifications remain, so the second campaign did not replace the first.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void noAdFromTheNetworkIsReported() throws Exception {
		Activity host = host();
		List<String> heard = new ArrayList<>();
		// Set on the singleton that the AdView uses below. The request then gets no ad, so the
		// listener hears "loading" and then "noAd", and the WebView never loads a URL.
		AdManager.getInstance(app).setAppId("");
		AdView ad = new AdView(host);
		((ViewGroup) host.findViewById(android.R.id.content)).addView(ad);
		ad.setAdListener(new Recorder(heard));
		ad.setAdManager(AdManager.getInstance(app));
		assertTrue(wait(() -> heard.contains("noAd"), 10000));
		assertTrue(heard.toString(), heard.contains("loading"));
		assertNull(shadowOf(webOf(ad)).getLastLoadedUrl());
	}

	@Test
	public void pushAddressIsRegisteredAndAPushedAdBecomesANotification() throws Exception {
		AdManager manager = AdManager.getInstance(app);
		// The report's pushAddresses map is keyed by the ANDROID_ID that setUp sets.
		manager.registerPush("push-address-1", "picstory-app");
		assertTrue(wait(() -> "push-address-1".equals(report().getJSONObject("pushAddresses").optString("device-ads-test")), 5000));

		JSONObject ad = serve("C", 320, 100);
		String req = ad.getString("AdRequestId");
		// The pushed data has the same {"AdBanners":[...]} shape as the network's answer that
		// serve reads.
		Intent push = new Intent().putExtra("ristoconnect", "{\"AdBanners\":[" + ad + "]}");
		assertTrue(manager.addPushData(push));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(wait(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(R.drawable.adnotification_icon, n.icon);
		assertEquals(R.layout.adnotification_layout, n.bigContentView.getLayoutId());
		// The notification's tap opens AdActivity on the unpacked campaign page. The folder name
		// follows the served size, so serve("C", 320, 100) gives cC_320x100.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AdActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("file://" + Util.getDataFolder(app) + "zip/cC_320x100/index.html", open.getStringExtra("url"));
		JSONObject served = served(req, "beacons", 1);
		assertEquals(1, served.getInt("impressions"));

		// Opening it shows the campaign page and counts the engagement.
		ActivityController<AdActivity> c = Robolectric.buildActivity(AdActivity.class, open).setup();
		// Walks content, then the layout, then its frame, down to the WebView, as in the
		// full-screen ad test.
		assertEquals(open.getStringExtra("url"), shadowOf((WebView) ((ViewGroup) ((ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getLastLoadedUrl());
		assertEquals(1, served(req, "engagements", 1).getInt("engagements"));
	}

	@Test
	public void locationCampaignNearbyBecomesANotificationOnEnteringItsGeofence() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is on and a last fix is known, so the library has a position when the service runs.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(45.4642, 9.19));
		AdManager.getInstance(app);  // setAppId starts GpsService with the app id of the manifest
		// Robolectric only records services that are started, without running them. This one is
		// created by hand, and the loop below hands it each recorded intent.
		ServiceController<GpsService> service = Robolectric.buildService(GpsService.class).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<String> actions = new ArrayList<>();
		assertTrue(wait(() -> {
			Intent i = shadowOf(app).getNextStartedService();
			// Started intents for other services are taken off the queue and dropped.
			if (i != null && GpsService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
				actions.add(i.getAction());
				// Start ids count 1, 2, 3 in delivery order, one per GpsService intent.
				service.get().onStartCommand(i, 0, actions.size());
			}
			return shadowOf(nm).getAllNotifications().size() == 1;
		}, 10000));
		// The order is the service's path: start from setAppId, the server's answer, and then the
		// geofence entry that makes the notification.
		assertEquals(List.of("fromSetAppId", "morningCallResponse", "geofence"), actions);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("file://" + Util.getDataFolder(app) + "zip/cL_" + displaySize() + "/index.html",
				shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
	}

	@Test
	public void locationListenersKeepTheFixTheyGet() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Clears the stored time of the last fix on both listeners, so none from an earlier test
		// is still in place.
		setStatic(GPSListener.class, "mLastUpdate", 0L);
		setStatic(PlayLocationServiceListener.class, "mLastUpdate", 0L);
		GPSListener gps = GPSListener.getInstance(app);
		PlayLocationServiceListener play = PlayLocationServiceListener.getInstance(app);
		gps.startListening();
		play.startListening();
		assertTrue(gps.isListening());
		TestSupport.idleUntil(() -> false, 100);
		// Delivered through the shadow LocationManager to the listeners that startListening
		// registered.
		shadowOf(lm).simulateLocation(location(41.9, 12.5));
		TestSupport.idleUntil(() -> false, 100);
		assertEquals(41.9, gps.getLatitude(), 1e-9);
		assertEquals(12.5, play.getLongitude(), 1e-9);
		assertFalse("the first fix ends listening", gps.isListening() || play.isListening());
		// DATA_FOLDER is the files directory, so the saved fix is written to files/location.txt.
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "location.txt").toPath())).contains("\"lat\":41.9"));
	}

	@Test
	public void installReferrerWithACampaignIsReported() throws Exception {
		// Referrals already in the report, counted so this test looks only at the entries it adds.
		int before = report().getJSONArray("referrals").length();
		// A referrer without utm_content. The assertions below show it adds no referral.
		new CampaignTrackingReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store"));
		new CampaignTrackingReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store&utm_content=camp 7"));
		assertTrue(wait(() -> report().getJSONArray("referrals").length() > before, 5000));
		// Extra looper time so that a late second entry, which would fail the count, would have
		// had time to arrive.
		TestSupport.idleUntil(() -> false, 300);
		assertEquals(before + 1, report().getJSONArray("referrals").length());
		JSONObject r = report().getJSONArray("referrals").getJSONObject(before);
		// The id is the decoded utm_content value, and referer keeps the whole referrer string.
		assertEquals("camp 7", r.getString("id"));
		assertEquals("utm_source=store&utm_content=camp 7", r.getString("referer"));
	}

	@Test
	public void aLinkFollowedBeforeTheAdArrivesOpensInTheBrowser() throws Exception {
		// An AdView that never loads an ad still sends links to the browser.
		WebView web = webOf(new AdView(host()));
		assertTrue(client(web).shouldOverrideUrlLoading(web, "http://advertiser.example/"));
		TestSupport.idleUntil(() -> false, 100);
		assertEquals("http://advertiser.example/", lastStarted().getDataString());
	}

	@Test
	public void aDownloadedZipReachesItsListenerAsTheBytesSent() throws Exception {
		String url = AdManager.SERVER_HOST + "/proadtive/zip/cC_320x50.zip";
		byte[][] heard = new byte[1][];
		// The callback stores the data on success and an empty array on failure, so the wait ends
		// either way and the length check decides.
		new ZipDownloader(url, Util.getDataFolder(app) + "zip/cC_320x50", null, (ok, data, tag) -> heard[0] = ok ? (byte[]) data : new byte[0]).startDownload();
		assertTrue(wait(() -> heard[0] != null, 10000));
		// Compared with the same zip fetched directly from the network.
		assertEquals(bytes(url).length, heard[0].length);
	}

	@Test
	public void twoRequestsStartedAtOnceBothGetTheirAnswers() throws Exception {
		// the server answers once both requests are in (or after 5 s)
		CountDownLatch both = new CountDownLatch(2);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			both.countDown();
			try {
				both.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The length 2 is the byte count of "ok".
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		// A cached pool gives each exchange its own thread. With a single thread the first handler
		// would block the second.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Synchronized because the callbacks may come from the Http threads.
		List<Object> heard = Collections.synchronizedList(new ArrayList<>());
		try {
			for (int i = 0; i < 2; i++)
				new Http("http://127.0.0.1:" + server.getAddress().getPort() + "/", null, (ok, answer, tag) -> heard.add(answer)).start();
			for (long end = System.currentTimeMillis() + 10000; heard.size() < 2 && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals(List.of("ok", "ok"), heard);
		} finally {
			// The stop in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void belowAndroid42ThePageGetsNoBridge() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// 16 is one below 17, the API level where @JavascriptInterface began. finally puts back
		// the real value for the tests that follow.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			// null from bridge means no "RichMediaBridge" interface was added to the WebView.
			assertNull(bridge(webOf(new AdView(app))));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void adDataTakesRichMediaThenInterstitialThenTheBannerImage() throws Exception {
		AdData d = new AdData();
		// Each parse drops the highest field present. With RichMedia present, HTMLData is
		// RichMedia. Without it, HTMLData is Interstitial. Without both, it is a link to
		// EngagementDetail wrapping an img of BannerUrl.
		d.parse(new JSONObject("{\"AdType\":\"BANNER\",\"BannerUrl\":\"http://x/b.png\",\"EngagementDetail\":\"http://x/c\",\"Interstitial\":\"<p>i</p>\",\"RichMedia\":\"<p>r</p>\"}"));
		assertEquals("<p>r</p>", d.HTMLData);
		d.parse(new JSONObject("{\"BannerUrl\":\"http://x/b.png\",\"EngagementDetail\":\"http://x/c\",\"Interstitial\":\"<p>i</p>\"}"));
		assertEquals("<p>i</p>", d.HTMLData);
		d.parse(new JSONObject("{\"BannerUrl\":\"http://x/b.png\",\"EngagementDetail\":\"http://x/c\"}"));
		assertEquals("<a href=\"http://x/c\"><img src=\"http://x/b.png\" width=\"100%\"/></a>", d.HTMLData);
		assertEquals("banner.gif", d.Banner);

		AdDataWithLocations l = new AdDataWithLocations();
		l.parse(new JSONObject("{\"CampaignId\":\"c9\",\"Locations\":[{\"lat\":1.5,\"lng\":2.5,\"radius\":300,\"startTime\":\"0800\",\"endTime\":\"1830\"}]}"));
		assertEquals(1, l.Locations.size());
		// The request id is the campaign id, "_" and the location's index. "1000" is the time
		// given as HHmm, here 10:00.
		assertEquals("c9_0", l.Locations.get(0).createGeofence(0, "1000").getRequestId());
		// open until 18:30: at 10:00 that is 8 h 30 min
		Field f = com.google.android.gms.location.Geofence.class.getDeclaredField("expirationDuration");
		f.setAccessible(true);
		assertEquals(510L * 60 * 1000, f.getLong(l.Locations.get(0).createGeofence(0, "1000")));
	}

	@Test
	public void cacheDropsExpiredZipsAndKeepsTheOthers() throws Exception {
		String zip = Util.getDataFolder(app) + "zip/";
		for (String id : new String[] { "old", "new" }) {
			new File(zip + id).mkdirs();
			Files.write(new File(zip + id + "/banner.png").toPath(), new byte[] { 1 });
		}
		CacheManager cache = CacheManager.getInstance();
		// The arguments are the zip URL, the folder id, the expiry in epoch ms, and the bytes.
		// "new" lasts 60 s and "old" only 300 ms.
		cache.addZipCache("http://x/new.zip", "new", System.currentTimeMillis() + 60000, new byte[1]);
		cache.addZipCache("http://x/old.zip", "old", System.currentTimeMillis() + 300, new byte[1]);
		// getZipCache returns the folder path only when the named file exists in it, so
		// "missing.png" gives null.
		assertEquals(zip + "old", cache.getZipCache("http://x/old.zip", "banner.png"));
		assertNull("only a zip with the banner counts", cache.getZipCache("http://x/new.zip", "missing.png"));
		// 400 ms passes the old zip's 300 ms expiry.
		Thread.sleep(400);

		// The next start of the cache (index.txt) cleans up.
		CacheManager next = new CacheManager();
		assertNull(next.getZipCache("http://x/old.zip", "banner.png"));
		assertFalse(new File(zip + "old").exists());
		assertEquals(zip + "new", next.getZipCache("http://x/new.zip", "banner.png"));
	}

	// ------------------------------------------------------------------ helpers

	private AdView customAd(Activity host) throws Exception {
		AdView ad = new AdView(host);
		((ViewGroup) host.findViewById(android.R.id.content)).addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ad.setAdType(AdType.TYPE_CUSTOM);
		ad.setAdManager(AdManager.getInstance(host));
		// The network names this campaign cC_320x50, the folder that the rich media and
		// failed-unpack tests check.
		ad.loadCustomAds(320, 50);
		return ad;
	}

	private Activity host() {
		// A plain Activity, recorded for tearDown and made the top task.
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
		activities.add(c);
		top(c.get());
		return c.get();
	}

	/** An interstitial view asking the network for an ad of the placement (none: null). */
	private AdView interstitial(String placement) {
		// Hosted in its own activity, which is made the top task. The view is added to the content
		// before loading starts.
		Activity host = host();
		AdView ad = new AdView(host);
		((ViewGroup) host.findViewById(android.R.id.content)).addView(ad);
		ad.setAdType(AdType.TYPE_INTERSTITIAL);
		ad.setPlacementId(placement);
		ad.setAdManager(AdManager.getInstance(host));
		ad.loadIntersitialAd();
		return ad;
	}

	/** Waits for an interstitial's page, lets it finish and report its size, so it opens over the screen; its ad request. */
	private static String show(WebView web) throws Exception {
		assertTrue(wait(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		String url = shadowOf(web).getLastLoadedUrl();
		String req = match(new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.ISO_8859_1), "/proadtive/click/(r\\d+)");
		client(web).onPageFinished(web, url);
		bridge(web).setAdSize(300, 250);
		TestSupport.idleUntil(() -> false, 200);
		return req;
	}

	/** The activity most recently started (a browser, the full-screen ad). */
	private Intent lastStarted() {
		// getNextStartedActivity takes intents off the queue, so the newest one is kept in
		// lastSeen. A call that finds nothing new returns the same intent, which lets tests call
		// it twice in a row.
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			last = i;
		if (last != null)
			lastSeen = last;
		return lastSeen;
	}

	private Intent lastSeen;

	/** Android tells the ad library which activity is on top. */
	private static void top(Activity activity) {
		// Replaces the shadow ActivityManager's task list with a single task whose top is this
		// activity.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private static WebView webOf(AdView ad) {
		// The WebView is the AdView's first child; anything else there gives null.
		return (WebView) ad.getChildAt(0) instanceof WebView ? (WebView) ad.getChildAt(0) : null;
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	private static RichMediaBridge bridge(WebView web) {
		// Looked up by the name the library registers. This is null when no bridge was added, for
		// example below API 17.
		return (RichMediaBridge) shadowOf(web).getJavascriptInterface("RichMediaBridge");
	}

	private String displaySize() {
		android.view.Display d = ((android.view.WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width x height of the default display. This is the size that interstitial and location
		// campaign folders are named by.
		return d.getWidth() + "x" + d.getHeight();
	}

	private static Location location(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Stamped with the current time, so the fix is not older than the test.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static String match(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// When nothing matches, the assertion fails with the whole text as its message. Otherwise
		// it returns group 1.
		assertTrue(text, m.find());
		return m.group(1);
	}

	/** Runs the main looper until the condition holds; the condition may throw. */
	private static boolean wait(Callable condition, long millis) throws Exception {
		// A condition that throws counts as false, so a missing JSON key or a null intent
		// component keeps the polling going instead of failing. The result tells whether the
		// condition held within millis.
		return TestSupport.idleUntil(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				return false;
			}
		}, millis);
	}

	/**
	 * java.util.concurrent.Callable returns Object, and wait needs a boolean.
	 */
	private interface Callable {
		boolean call() throws Exception;
	}

	/** The network's record of one ad request, once its counter has reached at least min. */
	private static JSONObject served(String req, String counter, int min) throws Exception {
		// wait's result is ignored. If min is never reached in 5 s, the record is returned as it
		// is, and the caller's assertion fails.
		wait(() -> report().getJSONObject("requests").getJSONObject(req).getInt(counter) >= min, 5000);
		// 300 ms more, so a late extra count shows up before the record is read.
		TestSupport.idleUntil(() -> false, 300);
		return report().getJSONObject("requests").getJSONObject(req);
	}

	private static JSONObject report() throws Exception {
		// Fetched afresh on every call. Tests read its requests, zips, pushAddresses and
		// referrals.
		return new JSONObject(get(AdManager.SERVER_HOST + "/proadtive/report"));
	}

	/** An ad as the network serves it to this app. */
	private static JSONObject serve(String type, int width, int height) throws Exception {
		// The first entry of AdBanners for app id picstory-app. Type and size pick the campaign.
		return new JSONObject(get(AdManager.SERVER_HOST + "/proadtive/ad/get?appId=picstory-app&bannerType=" + type
				+ "&bannerWidth=" + width + "&bannerHeight=" + height)).getJSONArray("AdBanners").getJSONObject(0);
	}

	private static String get(String url) throws Exception {
		return new String(bytes(url), StandardCharsets.UTF_8);
	}

	private static byte[] bytes(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = con.getInputStream()) {
			// Reads the whole body. disconnect in finally closes the connection even when reading
			// throws.
			return in.readAllBytes();
		} finally {
			con.disconnect();
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		// getDeclaredField and setAccessible reach private fields. The null target works because
		// the fields are static.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * AdListener that records calls in arrival order, so tests can look for "loading", "noAd" or a
	 * failure reason in heard.
	 */
	private static final class Recorder implements AdListener {
		private final List<String> heard;

		Recorder(List<String> heard) {
			this.heard = heard;
		}

		public void onAdLoading() { heard.add("loading"); }
		public void onAdLoaded() { heard.add("loaded"); }
		public void onNoAd() { heard.add("noAd"); }
		public void onAdFailed(String reason) { heard.add("failed " + reason); }
		public void onCustomAdLoaded(AdView view) { heard.add("custom"); }
	}
}
