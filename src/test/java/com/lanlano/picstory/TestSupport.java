/*
 * Helpers shared by the Robolectric tests. One StubServer is started lazily per JVM, and its URL
 * is written into the RequestManager server property. A loop drives the main looper until a
 * condition holds. Readers walk a view tree for text or for a view type. Plain HttpURLConnection
 * POSTs return parsed JSON, and an activity window can be dumped to a PNG. Tests call server()
 * before anything that makes requests, because that property is what redirects the app's URLs.
 */
package com.lanlano.picstory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlano.picstory.common.util.RequestManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the tests: the seeded stand-in server the app is pointed at, waiting and reading screens. */
public final class TestSupport {

	/**
	 * Created on the first server() call and kept for the rest of the JVM; only the synchronized
	 * server() assigns it.
	 */
	private static StubServer server;

	private TestSupport() {
	}

	/** The stand-in server, started and seeded once for this sandbox, with picstory.server pointing at it. */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			// Port 0 lets the OS pick a free port; getUrl() then carries the real one.
			server = StubServer.start(0).seed();
			server.startAdNetwork();
		}
		// Set on every call, not just the first, because tests such as GsonRequestTest clear the
		// property in their teardown.
		System.setProperty(RequestManager.SERVER_PROPERTY, server.getUrl());
		return server;
	}

	/**
	 * Runs the main looper, its clock going on with real time, until the condition holds (network
	 * answers arrive on other threads; Volley's image loader delivers after a short delay).
	 */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// idleFor advances the looper clock by 20 ms and runs whatever falls due, so
			// postDelayed work fires. The real sleep below gives network threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		// One last idle after the deadline, so an answer posted during the final sleep is still
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The next service the app starts, once the main looper has delivered what starts it (a broadcast); null if none in time. */
	public static Intent nextStartedService(long millis) throws InterruptedException {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand out the intent it polled. It keeps the value
		// from the poll that first returns non-null.
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, millis);
		return next[0];
	}

	/** The texts of the shown TextViews of a view tree, one a line. */
	public static String screenText(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden or gone view ends the walk for its whole subtree, even for children that are
		// visible themselves.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped, so blank labels add no empty lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Calls the stand-in server directly with a JSON body, as another device would; its JSON answer. */
	public static JsonObject api(String path, JsonObject body) throws Exception {
		return send(server().getUrl(), path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Calls the stand-in server with a body of one key: a JSON object where the value starts with '{', else a string. */
	public static JsonObject api(String path, String key, String value) throws Exception {
		JsonObject o = new JsonObject();
		// Only a leading '{' is checked. For example, {"a":1} becomes a nested object, while [1]
		// or a value with a leading space stays a plain string.
		if (value.startsWith("{"))
			o.add(key, JsonParser.parseString(value));
		else
			o.addProperty(key, value);
		return api(path, o);
	}

	/** Posts a body of the given type to a stand-in server at baseUrl; its JSON answer. */
	public static JsonObject send(String baseUrl, String path, String type, byte[] body) throws Exception {
		// The status is never checked here. HttpURLConnection throws an IOException from
		// getInputStream on an error status, so a failing call ends the test with that exception.
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body);
		}
		try (InputStream in = c.getInputStream()) {
			// The answer must be a JSON object; an array or a bare value fails in getAsJsonObject.
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** The first view of the type in a view tree, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, parent before children, so the outermost match in document order wins.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
	public static File savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of zero makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative, so the file lands under the directory the tests run in.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
