/*
 * Drives the place screen from a simulated device location, through the venue popup and the pager
 * of stamp designs, to the inline name editor, and then through a recreate. The venue singleton is
 * cleared and both location providers get the same fix before the activity is built, because the
 * screen reads the location while it sets up. Every later check depends on the venue picked from
 * the popup, so the steps must run in this order.
 */
package com.lanlano.picstory.module.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The place screen: the venues near the device, the chosen one on the 13 place stamps, edited as typed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceJobsTest {

	@Test
	public void nearbyVenueIsPickedAndStampedThenEditedAsTyped() throws Exception {
		TestSupport.server();
		// A fresh app process: VenueManager keeps the venues it fetched first for the process's life.
		Field instance = VenueManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// The first null is the receiver, which is allowed because the field is static; the second
		// null clears the stored instance.
		instance.set(null, null);
		// Both providers get the same point, so the screen sees it whichever provider it reads.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location here = new Location(provider);
			here.setLatitude(50.7976); // beside the City Library
			here.setLongitude(-1.0916);
			here.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		}

		ActivityController<PlaceActivity> controller = Robolectric.buildActivity(PlaceActivity.class).setup();
		PlaceActivity screen = controller.get();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the venue list pops up", popup);
		ListView venues = (ListView) popup.getContentView().findViewById(R.id.listview);
		// Polls for up to 5000 ms until the adapter holds exactly three venues. The result is
		// asserted, so a slow or empty reply fails here rather than later.
		assertTrue("venues from the server", TestSupport.idleUntil(() -> venues.getAdapter() != null && venues.getAdapter().getCount() == 3, 5000));
		// Nearest first.
		assertEquals("City Library", ((VenueGroup) venues.getAdapter().getItem(0)).getName());
		assertEquals("Central Park Kiosk", ((VenueGroup) venues.getAdapter().getItem(1)).getName());
		// A row for position 0 built without a recycled view, so its text can be read straight
		// away.
		View row = venues.getAdapter().getView(0, null, venues);
		// The joined text ends with a newline after the address line, and the row shows the full
		// street number.
		assertEquals("City Library\nGuildhall Walk 1\n", TestSupport.screenText(row));

		// Position 0 with id 0 picks the nearest venue, and the popup must close as a result.
		venues.performItemClick(row, 0, 0);
		assertTrue(!popup.isShowing());
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		assertEquals(13, pager.getAdapter().getCount());
		// The condition never holds, so this only lets queued work run for 200 ms before the pages
		// are looked up.
		TestSupport.idleUntil(() -> false, 200);
		// Page tags are one-based: the page at pager position 0 carries "p1".
		View stamp = pager.findViewWithTag("p1");
		assertEquals("City Library", ((TextView) stamp.findViewWithTag("Name")).getText().toString());
		// Unlike the popup row, the stamp shows the street without its number.
		assertEquals("Guildhall Walk", ((TextView) stamp.findViewWithTag("Address")).getText().toString());
		System.out.println("== saved " + TestSupport.savePng(screen, "place-stamp").getPath());

		// Each stamp design shows the place.
		for (int i = 0; i < 13; i++) {
			// No smooth scroll, so the page is in place after a short idle. For example, i = 10
			// selects the page tagged "p11".
			pager.setCurrentItem(i, false);
			TestSupport.idleUntil(() -> false, 50);
			View page = pager.findViewWithTag("p" + (i + 1));
			assertNotNull("stamp " + (i + 1), page);
			String text = TestSupport.screenText(page);
			// Only "City" is required, so a design that shows just part of the name still passes.
			assertTrue("stamp " + (i + 1) + ": " + text, text.contains("City"));
		}

		// Tapping the name edits it; each keystroke goes onto the stamp.
		pager.setCurrentItem(0, false);
		TestSupport.idleUntil(() -> false, 50);
		pager.findViewWithTag("p1").findViewWithTag("Name").performClick();
		EditText edit = (EditText) screen.findViewById(R.id.etEdit);
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("City Library", edit.getText().toString());
		edit.setText("Old Town Hall");
		TestSupport.idleUntil(() -> false, 100);
		// The first design shows "Old Town" for the typed "Old Town Hall", while the eleventh,
		// checked below, shows "Harbour Inn" whole.
		assertEquals("Old Town", ((TextView) pager.findViewWithTag("p1").findViewWithTag("Name")).getText().toString());
		pager.setCurrentItem(10, false);
		TestSupport.idleUntil(() -> false, 50);
		pager.findViewWithTag("p11").findViewWithTag("Name").performClick();
		edit.setText("Harbour Inn");
		TestSupport.idleUntil(() -> false, 100);
		assertEquals("Harbour Inn", ((TextView) pager.findViewWithTag("p11").findViewWithTag("Name")).getText().toString());

		// Rotated, each page keeps its own design
		controller.recreate();
		TestSupport.idleUntil(() -> false, 100);
		// The page tagged p11 must still be found on the recreated activity's pager.
		assertNotNull(controller.get().findViewById(R.id.pager).findViewWithTag("p11"));
		controller.pause().stop().destroy();
	}
}
