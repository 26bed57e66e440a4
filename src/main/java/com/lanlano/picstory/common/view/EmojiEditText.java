/*
 * Wraps an EditText and an emoji button inflated from one layout, copying onto the inner field the
 * same android: attributes and bundled font as the clear-button variant. The button has two modes,
 * chosen by whether a StickerSelection2 is set. Without one, it opens a fresh emoji picker that
 * inserts the chosen emoji as an image span at the cursor. With one, it either shows that
 * selection view or, once a sticker is marked on the button's tag, offers to remove or change it.
 * The tag "empty" marks no sticker; this class only ever sets that value, so other values come
 * from outside code. The text and focus listener methods do nothing.
 */
package com.lanlano.picstory.common.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.emoji.EmojiManager;
import com.lanlano.picstory.module.emoji.EmojiPicker;
import com.lanlano.picstory.module.sticker.StickerSelection2;

@RemoteViews.RemoteView
public class EmojiEditText extends LinearLayout implements TextWatcher,
		View.OnFocusChangeListener, View.OnClickListener {
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private EditText mEditText;

	private Context mContext;

	private ImageButton mBtnEmoji;
	
	/**
	 * Null keeps the button in emoji-picker mode; once set, clicks drive the sticker flow.
	 */
	private StickerSelection2 mStickerSelection;
	
	/**
	 * This constructor only inflates the layout. mEditText and mBtnEmoji stay unset, so the other
	 * methods need the attribute constructor.
	 */
	public EmojiEditText(Context context) {
		super(context);

		mContext = context;

		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.edit_text_with_emoji, this);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		int hintId = attrs.getAttributeResourceValue(androidns, "hint", -1);
		int inputType = attrs.getAttributeIntValue(androidns, "inputType", -1);
		int maxLength = attrs.getAttributeIntValue(androidns, "maxLength", -1);
		if (maxLength == -1) {
			// Attempt to read it as an integer resource reference
			final int attr = attrs.getAttributeResourceValue(androidns,
					"maxLength", -1);
			if (attr != -1) {
				maxLength = context.getResources().getInteger(attr);
			}
		}
		int textColorId = attrs.getAttributeResourceValue(androidns,
				"textColor", -1);
		int imeOptionsId = attrs.getAttributeIntValue(androidns, "imeOptions",
				-1);

		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.edit_text_with_emoji, this);

		mEditText = (EditText) findViewById(R.id.edit_text);

		if (maxLength != -1)
			mEditText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							maxLength) });

		if (hintId != -1)
			mEditText.setHint(hintId);

		if (textColorId != -1)
			mEditText.setTextColor(this.getResources().getColor(textColorId));

		if (imeOptionsId != -1)
			mEditText.setImeOptions(imeOptionsId);
		if (inputType != -1)
			mEditText.setInputType(inputType);

		mEditText.addTextChangedListener(this);

		if (mEditText.getTypeface() != null) {
			if (mEditText.getTypeface().isBold())
				mEditText
						.setTypeface(Typeface.createFromAsset(getContext()
								.getAssets(), "fonts/archivonarrow-bold.otf"));
			else
				mEditText.setTypeface(Typeface.createFromAsset(getContext()
						.getAssets(), "fonts/archivonarrow-regular.otf"));
		} else {
			mEditText.setTypeface(Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/archivonarrow-regular.otf"));
		}

		mBtnEmoji = (ImageButton) findViewById(R.id.button_emoji);
		// Tag "empty" means no sticker is chosen; onClick reads it to pick the dialog or the
		// selection view.
		mBtnEmoji.setTag("empty");
		mBtnEmoji.setOnClickListener(this);
		
		mEditText.setOnFocusChangeListener(this);
	}
	
	
	public void setStickerSelection(StickerSelection2 ss){
		this.mStickerSelection = ss;
	}
	
	/**
	 * Builds a new picker on every click, sized from getEmoSize's x; a selection inserts the emoji
	 * and closes the picker.
	 */
	private EmojiPicker createEmoticonsDialog() {
		Point sizePoint = getEmoSize();
		final EmojiPicker emojiPicker = new EmojiPicker(mContext, null,
				sizePoint.x);
		emojiPicker.setAnimationStyle(android.R.style.Animation_Dialog);
		emojiPicker
				.setOnEmojiSelectedListener(new EmojiPicker.OnEmojiSelectedListener() {
					@Override
					public void onEmojiSelected(int emojiInt) {
						int max_chars = mContext.getResources().getInteger(
								R.integer.max_chat_length);
						// At or past max_chat_length characters the picker just closes and nothing
						// is inserted; length counts chars, so an emoji above the basic plane uses
						// two.
						if (mEditText.length() >= max_chars) {
							emojiPicker.dismiss();
						} else {
							SpannableStringBuilder sb = new SpannableStringBuilder(
									mEditText.getText());

							EmojiManager manager = EmojiManager.getInstance();
							// Creates the shared manager on first use, then loads its resources
							// before each lookup.
							if (manager == null) {
								EmojiManager.init(mContext);
								manager = EmojiManager.getInstance();
							}

							if (manager != null)
								manager.initResources();
							// Asks for a bitmap sized to the field's text size in pixels.
							Bitmap bitmap = manager.getEmoji(emojiInt,
									(int) mEditText.getTextSize());

							emojiPicker.dismiss();

							int selEnd = mEditText.getSelectionEnd();

							if (bitmap != null) {
								if (bitmap.getHeight() > 0
										&& bitmap.getWidth() > 0) {
									// %1$c with an int argument formats it as a Unicode code
									// point, giving one or two chars.
									String emojiStr = String.format("%1$c",
											emojiInt);
									CharSequence span = addSmileySpans(emojiStr,
											bitmap);
									sb.insert(selEnd, span);
									// Moves the cursor past the inserted text: two chars for a code
									// point above the basic plane.
									selEnd = selEnd + emojiStr.length();
								}
							}
							// Replacing the whole text resets the cursor, so the position is
							// restored after. When no usable bitmap came back, the text is set
							// unchanged and the cursor returns to where it was.
							mEditText.setText(sb);
							mEditText.setSelection(selEnd);

						}

					}

					@Override
					public void onCancel() {
					}
				});

		return emojiPicker;
	}

	@SuppressWarnings({ "deprecation" })
	public CharSequence addSmileySpans(CharSequence text, Bitmap bmp) {
		SpannableStringBuilder sb = new SpannableStringBuilder(text);
		// The span covers every char of text, so a surrogate pair shows as one image.
		sb.setSpan(new ImageSpan(mContext, bmp), 0, text.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sb;
	}

	private Point getEmoSize() {

		// desired number of columns
		int numcols = 6;
		// desired horizontal spacing between items, in dp
		int horizontal_spacing = 7;

		// item size in px
		// partition the screen into cells, and make items a square that fills
		// that cell

		int gallery_padding = 20;
		// Worked example: on a 1080 px wide screen where dpToPx gives 21 for 7 and 60 for 20,
		// (1080 - 21*7 - 60*2) / 6 = 813 / 6 = 135 px by integer division.
		int gallery_item_size = (GlobalParameter.mScreensize.widthPixels
				- Tools.dpToPx(mContext, horizontal_spacing) * (numcols + 1) - Tools
					.dpToPx(mContext, gallery_padding) * 2)
				/ numcols;

		// x holds the cell size and y the column count; they are not coordinates.
		return new Point(gallery_item_size, numcols);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEditText.setEnabled(enabled);
	}

	// ////////////////////
	// button emoji
	// ////////////////////

	@Override
	public void onClick(View view) {
		if (mEditText.isEnabled()){
			if (mStickerSelection != null) {
				// A tag other than "empty" means a sticker was chosen, so offer Remove, Change or
				// Cancel; Cancel has no case and only closes the dialog.
				if(mBtnEmoji.getTag() != "empty"){
					final CharSequence[] items = { "Remove Sticker", "Change Sticker", "Cancel" };

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Make your selection");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	switch (item) {
				        case 0:
				        	// Clearing stickerID and restoring the icon and tag returns the button
				        	// to its no-sticker state.
				        	mStickerSelection.stickerID = "";
							mBtnEmoji.setImageResource(R.drawable.emoji_selector);
							mBtnEmoji.setTag("empty");
				            break;
				        case 1:
				        	mStickerSelection.setVisibility(View.VISIBLE);
				            break;
				        }
				    }
				});
				AlertDialog alert = builder.create();
				alert.show();		
			}else{
				// No sticker yet: open the selection view directly.
				mStickerSelection.setVisibility(View.VISIBLE);
			}
		
			} else {
				createEmoticonsDialog().show();
			}
		}
	}

	// ///////////////////
	// edit text
	// ///////////////////

	@Override
	public void onFocusChange(View view, boolean focused) {
		
	}

	public ImageButton getButtonEmoji() {
		return this.mBtnEmoji;
	}

	public EditText getEditText() {
		return this.mEditText;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}

	public void setText(String text) {
		mEditText.setText(text);
	}
}
