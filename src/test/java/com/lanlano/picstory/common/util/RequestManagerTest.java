/*
 * Unit tests for RequestManager.rewriteUrl, treated as a pure function of its argument and the
 * server system property, without Robolectric. The cases cover a path, a formatted query URL, a
 * query with no path and a bare host, then the property unset and empty. The @After clear keeps
 * the setting from leaking into other tests.
 */
package com.lanlano.picstory.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

/**
 * The server setting: picstory.server replaces scheme and host of every http(s) URL; unset,
 * URLs stay as they are.
 */
public class RequestManagerTest {

	@After
	public void clearProperty() {
		System.clearProperty(RequestManager.SERVER_PROPERTY);
	}

	@Test
	public void rewritesSchemeHostAndPortWhenServerIsSet() {
		System.setProperty(RequestManager.SERVER_PROPERTY, "http://127.0.0.1:8089");
		assertEquals("http://127.0.0.1:8089/user/login",
				RequestManager.rewriteUrl("https://www.photoapp.example/user/login"));
		assertEquals("http://127.0.0.1:8089/geocoder/getLocation?lat=1.500000&lng=2.000000",
				RequestManager.rewriteUrl(String.format(Locale.US, URLConsts.URL_REVERSE_GEOCODE, 1.5, 2.0)));
		assertEquals("http://127.0.0.1:8089?q=1", RequestManager.rewriteUrl("http://api.example?q=1"));
		assertEquals("http://127.0.0.1:8089", RequestManager.rewriteUrl("http://media.example"));
	}

	@Test
	public void leavesUrlsAloneWhenServerIsUnset() {
		String url = "https://www.photoapp.example/user/login";
		assertEquals(url, RequestManager.rewriteUrl(url));
		// An empty value behaves like an unset one: the URL is returned unchanged.
		System.setProperty(RequestManager.SERVER_PROPERTY, "");
		assertEquals(url, RequestManager.rewriteUrl(url));
	}
}
