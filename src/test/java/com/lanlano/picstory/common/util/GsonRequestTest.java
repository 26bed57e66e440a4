/*
 * Checks GsonRequest and CustomGsonRequest at two levels. First, hand-built NetworkResponses are
 * parsed and delivered directly, with no queue. Second, a full round trip goes through
 * RequestManager's queue to a local JDK HttpServer. Both listeners write into AtomicReferences, so
 * each test reads what reached which listener. The round trip sets the server property before
 * RequestManager.init; tearDown clears it and stops the server, so later tests are not redirected.
 */
package com.lanlano.picstory.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Gson requests turn a JSON body into the model for the listener, and anything else into an
 * error for the error listener; through the app's queue they reach the server set in
 * picstory.server.
 */
@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {

	/**
	 * Gson fills these fields by name from the JSON keys status and sessionID.
	 */
	static class Answer {
		String status;
		String sessionID;
	}

	/**
	 * Set only by the listeners and stay null until something is delivered, which is exactly what
	 * waitFor polls for.
	 */
	private final AtomicReference<Answer> answer = new AtomicReference<Answer>();
	private final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
	private HttpServer server;

	private final Response.Listener<Answer> listener = new Response.Listener<Answer>() {
		@Override
		public void onResponse(Answer response) {
			answer.set(response);
		}
	};
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError e) {
			error.set(e);
		}
	};

	@After
	public void tearDown() {
		System.clearProperty(RequestManager.SERVER_PROPERTY);
		if (server != null)
			server.stop(0);
	}

	@Test
	public void bodyBecomesModelForListener() {
		GsonRequest<Answer> request = new GsonRequest<Answer>(Request.Method.GET, "http://api.example/x",
				Answer.class, listener, errorListener);
		// The byte-array constructor of NetworkResponse gives status 200 and no headers, so only
		// the body drives the parse.
		Response<Answer> response = request.parseNetworkResponse(
				new NetworkResponse("{\"status\":\"OK\",\"sessionID\":\"s1\"}".getBytes(StandardCharsets.UTF_8)));
		assertTrue(response.isSuccess());
		request.deliverResponse(response.result);
		assertEquals("OK", answer.get().status);
		assertEquals("s1", answer.get().sessionID);
		assertNull(error.get());
	}

	@Test
	public void unreadableBodyGoesToErrorListener() {
		CustomGsonRequest<Answer> request = new CustomGsonRequest<Answer>(Request.Method.POST, "http://api.example/x",
				Answer.class, "{}", listener, errorListener);
		Response<Answer> response = request.parseNetworkResponse(
				new NetworkResponse("<html>not json".getBytes(StandardCharsets.UTF_8)));
		assertTrue(response.error instanceof ParseError);
		request.deliverError(response.error);
		assertTrue(error.get() instanceof ParseError);
		assertNull(answer.get());
	}

	@Test
	public void postThroughQueueReachesConfiguredServer() throws Exception {
		final AtomicReference<String> seen = new AtomicReference<String>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records the method, URI, Content-Type and body of each request as one line. It answers
		// JSON with 200 only for /user/login; any other path gets the plain body "no" with 500.
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reads to end of stream, since the body length is not known in advance.
			while ((n = in.read(buf)) != -1)
				body.write(buf, 0, n);
			seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"));
			boolean ok = exchange.getRequestURI().getPath().equals("/user/login");
			byte[] out = (ok ? "{\"status\":\"OK\",\"sessionID\":\"abc\"}" : "no").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(ok ? 200 : 500, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		// Set before the queue is built and before the request is added, so the rewritten URL
		// points at this server's port.
		System.setProperty(RequestManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		RequestManager.init(RuntimeEnvironment.getApplication());

		CustomGsonRequest<Answer> request = new CustomGsonRequest<Answer>(Request.Method.POST,
				"https://www.photoapp.example/user/login", Answer.class, "{\"email\":\"a@b.example\"}", listener, errorListener);
		RequestManager.getRequestQueue().add(request);
		waitFor(answer);
		assertEquals("abc", answer.get().sessionID);
		// The charset suffix on Content-Type and the raw JSON body show what CustomGsonRequest
		// actually sends.
		assertEquals("POST /user/login application/json; charset=utf-8 {\"email\":\"a@b.example\"}", seen.get());

		// A path the handler rejects; the 500 must come back through the error listener with the
		// status kept in networkResponse.
		RequestManager.getRequestQueue().add(new CustomGsonRequest<Answer>(Request.Method.POST,
				"https://www.photoapp.example/user/nothing", Answer.class, "{}", listener, errorListener));
		waitFor(error);
		assertNotNull(error.get().networkResponse);
		assertEquals(500, error.get().networkResponse.statusCode);
	}

	/** Runs the main looper (where Volley delivers) until ref is set, for at most 10 s. */
	private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (ref.get() == null && System.currentTimeMillis() < end) {
			// idle runs what Volley has posted to the main looper; the sleep leaves time for its
			// network thread to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no answer delivered", ref.get());
	}
}
