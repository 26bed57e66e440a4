/*
 * Runs push registration, incoming pushes, the notifications list and logout under Robolectric,
 * against the server from TestSupport.server(). Pushes travel the real path: a RECEIVE broadcast
 * reaches the app's receiver, which starts GCMIntentService, and runGcm then runs that service.
 * The server queues pushes for each registration id, and awaitPushes collects them; each push is
 * handed out only once, so tests drain it to see only later pushes. NotificationManager stores
 * what arrives and posts system notifications with ids 10 to 13, one per kind. Tests compare those
 * notifications, the stored rows and the screens they open.
 */
package com.lanlano.picstory.module.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlano.picstory.GCMIntentService;
import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.home.StoryFragment;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.setting.SettingManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Push registration, incoming pushes, the notifications screen and logout, as a user meets them:
 * the app's own managers and screens against the stand-in server, pushes broadcast to the app's
 * GCM receiver, which starts the app's GCM service; that is run the way Android runs a started IntentService.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationJobsTest {

	/**
	 * The action GCM broadcasts carry a push under.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * The action that carries a registration or unregistration answer to the GCM service.
	 */
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	/**
	 * The sender userID put on announcement pushes. It must be a sender the server knows, because
	 * pushes from unknown senders are dropped.
	 */
	private static final String EDITOR_ID = "52747958a5e1197711000016";

	/**
	 * Kept for getUrl() and pushesFor().
	 */
	private StubServer server;
	private Application app;
	/**
	 * Incremented on every runGcm call so each startCommand gets its own start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh app (preferences, database files), while the singletons outlive it.
		for (Class<?> c : new Class<?>[] { LoginManager.class, PushManager.class, NotificationManager.class }) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The server is set up after the reset, so nothing from this test reaches the old
		// singletons.
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void loginRegistersTheDeviceAndTheServerPushesToIt() throws Exception {
		String id = loginAndRegister("ana@picstory.example", "ana12345");
		List<Map<String, String>> pushes = awaitPushes(id);
		// The seeded follow push waits for this account's device and arrives once the device id is
		// registered.
		assertTrue("Ben's follow waits for Ana's device: " + pushes, messages(pushes).contains("Ben Shutter started following you"));
	}

	@Test
	public void aCommentByAnotherUserArrivesAsANotificationThatOpensThePhoto() throws Exception {
		String id = loginAndRegister("ana@picstory.example", "ana12345");
		// The seeded pushes are drained so the next await sees only the comment push.
		awaitPushes(id); // the seeded ones
		String anaId = LoginManager.getInstance().getOwner().getUserId();
		String text = "Great colours " + System.nanoTime();
		JsonObject photo = benComments(anaId, text);

		List<Map<String, String>> pushes = awaitPushes(id);
		// Because the earlier pushes were already handed out, exactly one push remains.
		assertEquals(1, pushes.size());
		deliver(pushes.get(0));
		NotificationManager nm = NotificationManager.getInstance(app);
		assertTrue(TestSupport.idleUntil(() -> nm.getAllNotification().size() == 1, 5000));
		NotificationData stored = nm.getAllNotification().get(0);
		assertEquals("COMMENT", stored.type);
		assertEquals("Ben Shutter", stored.nickname);
		assertEquals(photo.get("id").getAsString(), stored.photoid);

		// Comment notifications are posted under id 12.
		Notification n = shadowOf(systemNotifications()).getNotification(12);
		assertEquals("Ben Shutter commented: " + text, shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PhotoDetailScreen.class.getName(), open.getComponent().getClassName());
		PhotoDetailScreen detail = Robolectric.buildActivity(PhotoDetailScreen.class, open).setup().get();
		// The photo's details, fetched with the push's photo id: its owner and Ben's comment counted.
		TextView owner = (TextView) detail.findViewById(R.id.txtUsernamePhotoDetail);
		TextView comments = (TextView) detail.findViewById(R.id.txt_comment_count);
		// The photo JSON was read before the comment was posted, so the shown count is one higher.
		String count = String.valueOf(photo.get("commentsCount").getAsInt() + 1);
		assertTrue(TestSupport.idleUntil(() -> owner.getText().toString().equals("Ana Lens")
				&& comments.getText().toString().equals(count), 5000));
		TestSupport.savePng(detail, "notification-detail");
	}

	@Test
	public void anAnnouncementPushShowsItsPageInThePopUp() throws Exception {
		String url = server.getUrl() + "/toc.html";
		deliver(announcement(url));
		NotificationManager nm = NotificationManager.getInstance(app);
		assertTrue(TestSupport.idleUntil(() -> nm.getAllNotification().size() == 1, 5000));

		// Announcement notifications are posted under id 13.
		Intent open = shadowOf(shadowOf(systemNotifications()).getNotification(13).contentIntent).getSavedIntent();
		AnnouncementPopDialog pop = Robolectric.buildActivity(AnnouncementPopDialog.class, open).setup().get();
		// The pop-up loads the URL that came with the push into its WebView.
		assertEquals(url, shadowOf((WebView) pop.findViewById(R.id.wvAnnouncement)).getLastLoadedUrl());
		TestSupport.savePng(pop, "notification-announcement");
		pop.findViewById(R.id.btnAnnouncementClose).performClick();
		assertTrue(pop.isFinishing());
	}

	@Test
	public void theSideMenuOpensTheListWhoseRowsOpenTheirPhotoProfileOrAnnouncement() throws Exception {
		String id = loginAndRegister("ana@picstory.example", "ana12345");
		List<Map<String, String>> pushes = awaitPushes(id);
		for (Map<String, String> p : pushes)
			deliver(p);
		String url = server.getUrl() + "/toc.html";
		deliver(announcement(url));
		NotificationManager nm = NotificationManager.getInstance(app);
		// The wait holds until every push plus the announcement is stored.
		assertTrue(TestSupport.idleUntil(() -> nm.getAllNotification().size() == pushes.size() + 1, 5000));

		StoryFragment home = Robolectric.buildActivity(StoryFragment.class).setup().get();
		// The looper runs for 300 ms so the home screen's count badge can update.
		TestSupport.idleUntil(() -> false, 300);
		assertEquals(String.valueOf(pushes.size() + 1), ((TextView) home.findViewById(R.id.tvcount)).getText().toString());
		home.findViewById(R.id.llnotification).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(NotificationScreen.class.getName(), started.getComponent().getClassName());
		NotificationScreen screen = Robolectric.buildActivity(NotificationScreen.class, started).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvNotification);
		// Idling the looper lets the list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.savePng(screen, "notifications");

		List<NotificationData> stored = nm.getAllNotification();
		assertEquals(stored.size(), list.getAdapter().getCount());
		// getChildAt only returns rows that are laid out, and at least four must be there for the
		// clicks below to cover the different kinds.
		assertTrue(list.getChildCount() >= 4);
		for (int i = 0; i < stored.size(); i++) {
			NotificationData nd = stored.get(i);
			assertEquals(nd.id, ((NotificationData) list.getAdapter().getItem(i)).id);
			// Opening the screen marks every stored notification as read.
			assertTrue("shown as read", nd.readstate);
			View row = list.getChildAt(i);
			// Rows outside the laid-out range come back null and are skipped.
			if (row == null)
				continue;
			String text = TestSupport.screenText(row);
			if (nd.type.equals("ANNOUNCEMENT")) {
				assertTrue(text, text.contains(screen.getString(R.string.new_announcement)));
				row.performClick();
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				assertTrue(dialog.isShowing());
				assertEquals(url, shadowOf(TestSupport.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
				dialog.dismiss();
				continue;
			}
			assertTrue(text, text.contains(nd.nickname) && text.contains(nd.message));
			row.performClick();
			Intent open = shadowOf(screen).getNextStartedActivity();
			// Follow rows open the sender's profile, and every other kind opens the photo. Each
			// passes its NotificationData under "x".
			assertEquals(nd.type.equals("FOLLOW") ? ProfileScreen.class.getName() : PhotoDetailScreen.class.getName(),
					open.getComponent().getClassName());
			assertEquals(nd.id, ((NotificationData) open.getSerializableExtra("x")).id);
		}

		// A long press deletes one notification, Clear deletes the rest.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// The long press removes row 0 from both the store and the adapter.
		assertEquals(stored.size() - 1, nm.getAllNotification().size());
		assertEquals(stored.size() - 1, list.getAdapter().getCount());
		screen.findViewById(R.id.tvNotificationClear).performClick();
		assertTrue(nm.getAllNotification().isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvNotificationEmpty).getVisibility());
		// Clear also resets the unread badge to "0".
		assertEquals("0", ((TextView) screen.findViewById(R.id.tvcount)).getText().toString());
	}

	@Test
	public void logoutClearsTheNotifications() throws Exception {
		String id = loginAndRegister("ana@picstory.example", "ana12345");
		List<Map<String, String>> pushes = awaitPushes(id);
		for (Map<String, String> p : pushes)
			deliver(p);
		NotificationManager nm = NotificationManager.getInstance(app);
		assertTrue(TestSupport.idleUntil(() -> nm.getAllNotification().size() == pushes.size(), 5000));

		final String[] done = new String[1];
		// Both callbacks write into the same slot, so only a successful status equals "OK".
		SettingManager.logout(new SettingManager.OnLogoutListener() {
			@Override
			public void onLogoutComplete(String status) {
				done[0] = status;
			}

			@Override
			public void onError(String message) {
				done[0] = message;
			}
		});
		assertTrue(TestSupport.idleUntil(() -> done[0] != null, 5000));
		assertEquals("OK", done[0]);
		assertTrue(nm.getAllNotification().isEmpty());
	}

	// ------------------------------------------------------------------ rules

	/**
	 * The push settings go to the server with the id; an id already held is posted again at once
	 * (no new registration); once GCM unregisters the device the next update registers anew.
	 */
	@Test
	public void pushSettingsAndTheRegistrationIdReachTheServer() throws Exception {
		LoginManager.getInstance().postLoginByEmail("ben@picstory.example", "ben12345");
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
		// Turning "like" off before the registration runs means the settings posted with the id
		// exclude likes.
		HashMap<String, String> settings = SettingManager.readData();
		settings.put("like", "false");
		SettingManager.saveData(settings);
		// The service start that the login triggered is run here, which registers the device and
		// posts the settings.
		runGcm(TestSupport.nextStartedService(5000));
		assertTrue(TestSupport.idleUntil(() -> GCMRegistrar.getRegistrationId(app).length() > 0, 5000));
		String id = GCMRegistrar.getRegistrationId(app);
		List<String> types = types(awaitPushes(id));
		// The server keeps only push types whose setting is on, so the seeded likes are left out.
		assertTrue(types.toString(), types.contains("FOLLOW") && types.contains("COMMENT") && !types.contains("LIKE"));

		settings.put("like", "true");
		SettingManager.saveData(settings);
		PushManager.getInstance().registerPush();
		// When an id is already held, the update is posted directly and no GCM service start
		// happens within 300 ms.
		assertNull(TestSupport.nextStartedService(300));
		types = types(awaitPushes(id));
		// FOLLOW was handed out in the first batch, so only the newly enabled LIKE pushes remain.
		assertTrue(types.toString(), types.contains("LIKE") && !types.contains("FOLLOW"));

		// The "unregistered" extra makes the service drop the stored registration id.
		runGcm(new Intent(REGISTRATION).setComponent(gcmService()).putExtra("unregistered", app.getPackageName()));
		assertTrue(TestSupport.idleUntil(() -> GCMRegistrar.getRegistrationId(app).isEmpty(), 5000));
		PushManager.getInstance().registerPush();
		Intent again = TestSupport.nextStartedService(5000);
		assertNotNull(again);
		// The new registration request must not carry the old id.
		assertNotEquals(id, again.getStringExtra("registration_id"));
	}

	/** Each kind raises its own notification, which opens its own push; the OnOff settings silence a kind. */
	@Test
	public void eachKindOfNotificationOpensItsOwnScreenAndData() throws Exception {
		NotificationManager nm = NotificationManager.getInstance(app);
		nm.addNotification(data("LIKE", "p1", "Ben likes your photo"));
		nm.addNotification(data("COMMENT", "p2", "Ben commented: nice"));
		nm.addNotification(data("FOLLOW", null, "Ben started following you"));
		NotificationData a = data("ANNOUNCEMENT", null, "News");
		a.url = "http://picstory.example/news";
		nm.addNotification(a);

		android.app.NotificationManager system = systemNotifications();
		// Each row holds the system notification id, the screen the notification opens and the
		// expected photo id. The ids are 11 for likes, 12 for comments and 10 for follows.
		Object[][] expected = { { 11, PhotoDetailScreen.class, "p1" }, { 12, PhotoDetailScreen.class, "p2" },
				{ 10, ProfileScreen.class, null } };
		for (Object[] e : expected) {
			Intent open = shadowOf(shadowOf(system).getNotification((Integer) e[0]).contentIntent).getSavedIntent();
			assertEquals(((Class<?>) e[1]).getName(), open.getComponent().getClassName());
			assertEquals(e[2], ((NotificationData) open.getSerializableExtra("x")).photoid);
		}
		Intent pop = shadowOf(shadowOf(system).getNotification(13).contentIntent).getSavedIntent();
		assertEquals(AnnouncementPopDialog.class.getName(), pop.getComponent().getClassName());
		assertEquals(a.url, pop.getStringExtra("url"));

		// Clearing the system notifications means a lookup below only finds what is posted after
		// this line.
		system.cancelAll();
		HashMap<String, String> settings = SettingManager.readData();
		settings.put("likeOnOff", "false");
		SettingManager.saveData(settings);
		// With "likeOnOff" false, the like is still stored but no notification is posted for it.
		// The store then holds 4 + 2 = 6 rows.
		nm.addNotification(data("LIKE", "p3", "Ana likes your photo"));
		nm.addNotification(data("FOLLOW", null, "Ana started following you"));
		assertNull(shadowOf(system).getNotification(11));
		assertNotNull(shadowOf(system).getNotification(10));
		assertEquals(6, nm.getAllNotification().size());
	}

	/** Stored notifications outlive the app process; they come back newest first, with their read state. */
	@Test
	public void notificationsAreKeptAcrossRestartsNewestFirst() throws Exception {
		NotificationManager nm = NotificationManager.getInstance(app);
		String[] messages = { "second", "first", "third" };
		for (int i = 0; i < messages.length; i++) {
			NotificationData d = data(i == 1 ? "FOLLOW" : "LIKE", "p" + i, messages[i]);
			// The shifts give "second" the current time, "first" 60 s earlier and "third" 60 s
			// later. Newest first, the order is therefore third, second, first.
			d.date = new Date(d.date.getTime() + (i == 1 ? -60000 : i == 2 ? 60000 : 0));
			nm.addNotification(d);
		}
		// Index 2 in newest-first order is "first", which is marked read; index 1 ("second") is
		// deleted below.
		NotificationData first = nm.getAllNotification().get(2);
		first.readstate = true;
		nm.updateNotification(first);
		nm.deleteNotification(nm.getAllNotification().get(1));

		// Resetting the singleton forces the next getInstance() to read the list back from
		// storage.
		Field f = NotificationManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		List<NotificationData> after = NotificationManager.getInstance(app).getAllNotification();
		assertEquals(2, after.size());
		assertEquals("third", after.get(0).message);
		assertFalse(after.get(0).readstate);
		assertEquals("first", after.get(1).message);
		assertTrue(after.get(1).readstate);
	}

	/** A row the list recycles from an announcement shows a like's message and photo again. */
	@Test
	public void aRecycledRowShowsEveryPartOfItsNewNotification() throws Exception {
		NotificationData a = data("ANNOUNCEMENT", null, "News");
		NotificationData like = data("LIKE", "p1", "Ben likes your photo");
		// The list is copied into an ArrayList so the adapter gets a mutable list.
		List<NotificationData> items = new ArrayList<NotificationData>(List.of(a, like));
		NotificationArrayAdapter adapter = new NotificationArrayAdapter(app, items, NotificationManager.getInstance(app));
		ViewGroup parent = new ListView(app);
		View row = adapter.getView(0, null, parent);
		// An announcement row hides the comment text.
		assertEquals(View.GONE, row.findViewById(R.id.tvcomment).getVisibility());
		// The announcement's row is passed back as convertView, so the like row must reset every
		// view the announcement had hidden.
		row = adapter.getView(1, row, parent);
		TextView comment = (TextView) row.findViewById(R.id.tvcomment);
		assertEquals(View.VISIBLE, comment.getVisibility());
		assertEquals("Ben likes your photo", comment.getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivphoto).getVisibility());
	}

	/** A push whose sender the server doesn't know is dropped: nothing stored, nothing shown. */
	@Test
	public void aPushFromAnUnknownSenderIsDropped() throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("type", "FOLLOW");
		p.put("userID", "000000000000000000000000");
		p.put("message", "Nobody started following you");
		deliver(p);
		// The looper runs for 500 ms so the dropped push is fully handled before the announcement
		// is sent.
		TestSupport.idleUntil(() -> false, 500);
		deliver(announcement(server.getUrl() + "/toc.html"));
		NotificationManager nm = NotificationManager.getInstance(app);
		assertTrue(TestSupport.idleUntil(() -> nm.getAllNotification().size() == 1, 5000));
		assertEquals("ANNOUNCEMENT", nm.getAllNotification().get(0).type);
		// No follow notification (id 10) was posted for the unknown sender.
		assertNull(shadowOf(systemNotifications()).getNotification(10));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through the app (which asks GCM for an id) and runs the registration answer through the GCM service. */
	private String loginAndRegister(String email, String password) throws Exception {
		// Logging in makes the app ask GCM for an id, which shows up below as a started GCM
		// service.
		LoginManager.getInstance().postLoginByEmail(email, password);
		assertTrue(TestSupport.idleUntil(() -> LoginManager.getInstance().isLoggedIn(), 5000));
		Intent registration = TestSupport.nextStartedService(5000);
		assertNotNull("login asks GCM for an id", registration);
		assertEquals(gcmService(), registration.getComponent());
		runGcm(registration);
		assertTrue(TestSupport.idleUntil(() -> GCMRegistrar.getRegistrationId(app).length() > 0, 5000));
		return GCMRegistrar.getRegistrationId(app);
	}

	/** Runs the app's GCM service on an intent as Android runs a started IntentService (its worker thread). */
	private void runGcm(Intent intent) {
		// The service is created and then sent one start command with a new start id.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, ++startId);
	}

	/** A push as GCM delivers it: a RECEIVE broadcast to the app, whose GCM receiver starts the app's GCM service. */
	private void deliver(Map<String, String> extras) throws Exception {
		// The package and the category limit the broadcast to this app's own GCM receiver.
		Intent push = new Intent(RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName());
		for (Map.Entry<String, String> e : extras.entrySet())
			push.putExtra(e.getKey(), e.getValue());
		app.sendBroadcast(push);
		// Waits up to 5000 ms for the receiver to start the service.
		Intent started = TestSupport.nextStartedService(5000);
		assertNotNull("the GCM receiver starts the GCM service", started);
		assertEquals(gcmService(), started.getComponent());
		runGcm(started);
	}

	/** The pushes the server holds for the device once its id has reached it (each is handed out once). */
	private List<Map<String, String>> awaitPushes(String id) throws Exception {
		// A list is used so the lambda can hand back a result without reassigning a captured
		// local.
		List<List<Map<String, String>>> got = new ArrayList<List<Map<String, String>>>();
		TestSupport.idleUntil(() -> {
			List<Map<String, String>> p = server.pushesFor(id);
			if (!p.isEmpty())
				got.add(p);
			return !got.isEmpty();
		}, 5000);
		assertFalse("pushes for " + id, got.isEmpty());
		// Only the first non-empty batch is returned.
		return got.get(0);
	}

	private static Map<String, String> announcement(String url) {
		Map<String, String> p = new HashMap<String, String>();
		p.put("type", "ANNOUNCEMENT");
		p.put("userID", EDITOR_ID);
		p.put("message", "New frames are here");
		p.put("url", url);
		return p;
	}

	private static NotificationData data(String type, String photoId, String message) {
		NotificationData d = new NotificationData();
		d.type = type;
		d.userid = "u1";
		d.nickname = "Ben";
		d.photoid = photoId;
		// The unique id reuses the photo id, so it is null for follows and announcements.
		d.uniqueid = photoId;
		d.message = message;
		d.date = new Date();
		return d;
	}

	private static List<String> types(List<Map<String, String>> pushes) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> p : pushes)
			out.add(p.get("type"));
		return out;
	}

	private static List<String> messages(List<Map<String, String>> pushes) {
		List<String> out = new ArrayList<String>();
		for (Map<String, String> p : pushes)
			out.add(p.get("message"));
		return out;
	}

	private ComponentName gcmService() {
		return new ComponentName(app, GCMIntentService.class);
	}

	private android.app.NotificationManager systemNotifications() {
		return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}


	/** Ben, on his own device, comments on Ana's newest photo; returns that photo. */
	private JsonObject benComments(String anaId, String text) throws Exception {
		JsonObject login = new JsonObject();
		login.addProperty("email", "ben@picstory.example");
		login.addProperty("password", "ben12345");
		String session = TestSupport.api("/user/login", login).get("sessionID").getAsString();
		JsonObject query = new JsonObject();
		query.addProperty("userID", anaId);
		JsonArray photos = TestSupport.api("/user/getPhotos", query).getAsJsonArray("photos");
		JsonObject photo = photos.get(0).getAsJsonObject();
		JsonObject comment = new JsonObject();
		comment.addProperty("sessionID", session);
		comment.addProperty("photoID", photo.get("id").getAsString());
		comment.addProperty("comment", text);
		// The comment must be accepted before the push it triggers can be expected.
		assertEquals("OK", TestSupport.api("/photo/postComment", comment).get("status").getAsString());
		return photo;
	}

}
