/*
 * Builds a real EmojiEditText inside a bare activity, opens its emoji popup through the emoji
 * button and picks grid cells the way a tap would. showBox has to run first, because openPicker
 * clicks the button on the box it stores, and pick only works on the picker that openPicker
 * returns. The last test calls EmojiManager and Tools directly, with no view. It checks how a
 * character code maps to its table name, the bitmap size and reuse, and which characters Tools
 * turns into ImageSpans.
 */
package com.lanlano.picstory.module.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.view.EmojiEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The emoji picker of the text box with an emoji button, and the rules that turn emoji characters
 * into images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiPickerTest {

	/**
	 * Set by showBox and read by the helpers and assertions of the same test: text is the inner
	 * EditText that the box wraps.
	 */
	private EditText text;
	private EmojiEditText box;

	private void showBox(String typed) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		box = new EmojiEditText(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(box);
		text = box.getEditText();
		text.setText(typed);
		// The cursor goes to the end so that a picked emoji is appended. The first test expects it
		// at index 3, right after "Hi ".
		text.setSelection(typed.length());
	}

	private EmojiPicker openPicker() {
		box.findViewById(R.id.button_emoji).performClick();
		// Runs the work posted to the main looper so the popup is showing before Robolectric is
		// asked for the latest popup window.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("the picker is shown", popup instanceof EmojiPicker && popup.isShowing());
		return (EmojiPicker) popup;
	}

	private static void pick(EmojiPicker picker, int position) {
		GridView grid = (GridView) picker.getContentView().findViewById(R.id.gridview);
		// performItemClick needs a cell view, so one is built from the adapter for that position
		// without a recycled view.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	@Test
	public void pickedEmojiIsInsertedAtTheCursorAsAnImage() {
		showBox("Hi ");
		EmojiPicker picker = openPicker();
		picker.getContentView().findViewById(R.id.buttonPage2).performClick();
		pick(picker, 0);

		// Per the assertion message, the first cell of page 2 is entry 109 of the unicode table.
		int emoji = EmojiManager.getInstance().getEmojisUnicode()[109];
		assertFalse("the picker closes", picker.isShowing());
		assertEquals("page 2 starts at table entry 109", "Hi " + (char) emoji, text.getText().toString());
		// "Hi " has 3 characters and the emoji adds one, so the cursor ends at 4.
		assertEquals(4, text.getSelectionEnd());
		ImageSpan[] spans = text.getText().getSpans(0, text.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(3, text.getText().getSpanStart(spans[0]));
	}

	@Test
	public void fullBoxTakesNoMoreEmoji() {
		int max = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.max_chat_length);
		// A char array starts as all '\0', so replacing '\0' with 'a' gives exactly max letters,
		// which fills the box to its limit.
		String full = new String(new char[max]).replace('\0', 'a');
		showBox(full);
		EmojiPicker picker = openPicker();
		pick(picker, 0);
		// The picker still closes even when the full box takes nothing.
		assertFalse(picker.isShowing());
		assertEquals(full, text.getText().toString());
	}

	@Test
	public void onlyEmojiOfTheTableBecomeImagesOfTheAskedSize() {
		// init must run before getInstance so the manager has the application context for its
		// resources.
		EmojiManager.init(RuntimeEnvironment.getApplication());
		EmojiManager manager = EmojiManager.getInstance();
		// 58389 is 0xE415, and getEmoChar gives its hex form in lowercase without a prefix.
		assertEquals("e415", EmojiManager.getEmoChar(58389));
		Bitmap bitmap = manager.getEmoji(58389, 30);
		assertNotNull(bitmap);
		assertEquals(30, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());
		assertSame("kept once decoded", bitmap, manager.getEmoji(58389, 30));
		// 0x263A is not in the table, so no bitmap comes back.
		assertNull("not in the table", manager.getEmoji(0x263A, 30));

		// Index 0 is 'a', index 1 is the table emoji, index 2 is 'b' and index 3 is 0x263A. Only
		// index 1 should get a span, and the text itself stays unchanged.
		String shown = "a" + (char) 58389 + "b" + (char) 0x263A;
		Spanned spanned = Tools.processEmojiToSpannableString(RuntimeEnvironment.getApplication(), shown, 20);
		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, spanned.getSpanStart(spans[0]));
		assertEquals(2, spanned.getSpanEnd(spans[0]));
		assertEquals(shown, spanned.toString());
	}
}
