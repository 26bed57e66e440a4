/*
 * Drives AboutScreen in Robolectric: its shown text, the click on the terms row that starts
 * BrowserScreen with a url extra, and the rate row on a device without a store. The browser
 * activity is built from the very intent the about screen started. The page is then fetched from
 * the server through the same URL rewriting, so the content is checked as well as the address.
 * Croutons are cancelled after each test so a message queued in one test is not shown in the next.
 */
package com.lanlano.picstory.module.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.util.RequestManager;
import com.lanlano.picstory.module.browser.BrowserScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/** The about screen: the version, the terms page in the app's browser, and rating without a store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutJobsTest {

	@After
	public void tearDown() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void showsTheVersionAndOpensTheTermsFromTheServer() throws Exception {
		TestSupport.server();
		AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
		assertTrue(TestSupport.screenText(about.getWindow().getDecorView()).contains("Version: 1.0"));

		about.findViewById(R.id.lay_term_and_conditions).performClick();
		// Returns null when the click started nothing, so a missing start fails on the next line.
		Intent terms = shadowOf(about).getNextStartedActivity();
		assertEquals(BrowserScreen.class.getName(), terms.getComponent().getClassName());
		String url = terms.getStringExtra("url");
		assertTrue(url, url.endsWith("/toc.html"));

		BrowserScreen browser = Robolectric.buildActivity(BrowserScreen.class, terms).setup().get();
		assertTrue(TestSupport.screenText(browser.getWindow().getDecorView()).contains("Terms and Conditions"));
		// The WebView shadow records the loaded URL without fetching it, which is why the page
		// content is fetched separately below.
		assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
		// the page the browser loads is the one the stand-in server serves there
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// rewriteUrl points the terms URL at the test server, just as the app's own requests are
		// redirected.
		try (InputStream in = new URL(RequestManager.rewriteUrl(url)).openStream()) {
			in.transferTo(page);
		}
		assertTrue(page.toString(StandardCharsets.UTF_8).contains("terms and conditions"));
	}

	@Test
	public void rateWithoutAStoreSaysSo() throws Exception {
		AboutScreen about = Robolectric.buildActivity(AboutScreen.class).setup().get();
		about.findViewById(R.id.lay_rate_picstory).performClick();
		// The message appears asynchronously, so the looper runs for up to a second first.
		// idleUntil's result is ignored; the assertion below reports the failure.
		TestSupport.idleUntil(() -> TestSupport.screenText(about.getWindow().getDecorView()).contains("Google Play is not available"), 1000);
		assertTrue(TestSupport.screenText(about.getWindow().getDecorView()).contains("Google Play is not available on this device"));
	}
}
