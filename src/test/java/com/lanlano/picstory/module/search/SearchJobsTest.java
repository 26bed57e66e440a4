/*
 * Drives the search screen through Robolectric, with TestSupport.server() called before each test.
 * Each test types into the screen's own search field and clicks its button. It then polls with
 * TestSupport.idleUntil until the list adapter, the empty-list view or a Crouton shows the
 * outcome. The three tests cover a match that opens a profile, a search with no match, and
 * keywords refused before any request is made.
 */
package com.lanlano.picstory.module.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlano.picstory.R;
import com.lanlano.picstory.TestSupport;
import com.lanlano.picstory.common.view.ClearEditText;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.User;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The user search as a user runs it against the seeded stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
	}

	@After
	public void tearDown() {
		// Crouton.cancelAllCroutons is static, so a message queued in one test is cleared here and
		// cannot turn up in the screen text of the next.
		Crouton.cancelAllCroutons();
	}

	@Test
	public void usersFoundByKeywordAndATapOpensTheProfile() throws Exception {
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class).setup().get();
		// The list is looked up before the second screen is built, so every assertion below reads
		// the first screen's list.
		ListView list = (ListView) search.findViewById(R.id.listView);
		// A second search screen opened meanwhile
		Robolectric.buildActivity(SearchScreen.class).setup();
		// The padded, upper-case keyword must still find exactly one user, so the search has to
		// trim it and match regardless of case.
		type(search, "  LENS ");
		own(search, R.id.iv_search_btn).performClick();
		// Polls up to 5000 ms for one adapter entry and also one child view. The count alone can
		// be 1 before the ListView has laid out the row that is clicked below.
		assertTrue("the matching users are listed", TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 5000));
		String shown = TestSupport.screenText(list);
		System.out.print("== search \"lens\"\n" + TestSupport.screenText(search.getWindow().getDecorView()));
		System.out.println("== saved " + TestSupport.savePng(search, "search").getPath());
		assertEquals("Ana Lens\n", shown);
		// The row must be inflated with this screen as its context, not the one built afterwards.
		// Otherwise the click would start the profile from the other activity, and
		// getNextStartedActivity on this one would give null.
		assertSame("rows of this screen", search, list.getChildAt(0).getContext());
		// A hidden progress bar shows that the request has finished, not only that a row has
		// appeared.
		assertEquals(View.GONE, search.findViewById(R.id.progressbar).getVisibility());

		list.getChildAt(0).performClick();
		// Robolectric records started activities instead of running them, so the profile intent is
		// read back here. The tapped user travels in it as a Serializable extra under "y".
		Intent next = shadowOf(search).getNextStartedActivity();
		assertEquals(ProfileScreen.class.getName(), next.getComponent().getClassName());
		assertEquals("Ana Lens", ((User) next.getSerializableExtra("y")).getNickName());
	}

	@Test
	public void aSearchWithoutMatchesReplacesTheRowsWithItsMessage() throws Exception {
		// Opened with a keyword, as other screens open it
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class, new Intent().putExtra("keyword", "Shutter")).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView);
		TextView empty = (TextView) search.findViewById(R.id.emptylist);
		// The keyword extra starts a search on launch, so its single result is awaited before
		// typing. The empty-list view stays hidden while rows are shown.
		assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
		assertEquals(View.GONE, empty.getVisibility());

		type(search, "qqzz");
		own(search, R.id.iv_search_btn).performClick();
		// Waits for both an empty adapter and the message text, because the list can clear before
		// the message is set.
		assertTrue("no result shows its message", TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0
				&& search.getString(R.string.no_search_result).equals(empty.getText().toString()), 5000));
		assertEquals(View.VISIBLE, empty.getVisibility());
		TestSupport.savePng(search, "search-none");
	}

	@Test
	public void anEmptyOrOneLetterKeywordIsRefusedWithoutAsking() throws Exception {
		SearchScreen search = Robolectric.buildActivity(SearchScreen.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.listView);
		own(search, R.id.iv_search_btn).performClick();
		// A condition that never holds makes idleUntil simply run the main looper for 300 ms, so
		// the Crouton is attached before its text is read. The false return is ignored.
		TestSupport.idleUntil(() -> false, 300);
		assertTrue(TestSupport.screenText(search.getWindow().getDecorView()).contains(search.getString(R.string.search_empty)));

		// Cancels the first message so that only the second one is on screen when its text is
		// checked.
		Crouton.cancelAllCroutons();
		// " a " trims to one letter, so it must get the two-letter-minimum message rather than the
		// empty-keyword one.
		type(search, " a ");
		own(search, R.id.iv_search_btn).performClick();
		TestSupport.idleUntil(() -> false, 300);
		assertTrue(TestSupport.screenText(search.getWindow().getDecorView()).contains(search.getString(R.string.search_2_minimum)));
		// Refusals happen before any request: there is no progress bar, no row and no started
		// screen.
		assertEquals("nothing was asked", View.GONE, search.findViewById(R.id.progressbar).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
		assertNull(shadowOf(search).getNextStartedActivity());
	}

	private static void type(SearchScreen search, String text) {
		((ClearEditText) own(search, R.id.edittxt_search)).getEditText().setText(text);
	}

	/** A view of the search screen's own layout (the side menu behind it has a search field too). */
	private static View own(SearchScreen search, int id) {
		// Two parents up from the list is the screen's own content layout. Searching from there
		// skips the side menu's search field, which findViewById on the activity could reach
		// first.
		return ((View) search.findViewById(R.id.listView).getParent().getParent()).findViewById(id);
	}
}
