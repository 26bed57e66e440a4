/*
 * Wraps an EditText and a clear button inflated from one layout, keeping the button visible only
 * while there is non-blank text. The attribute constructor copies several android: attributes from
 * the XML onto the inner EditText, applies the bundled font and registers this view as text, focus
 * and click listener. The one-argument constructor only inflates, so mEditText and mBtnClear stay
 * null there. Typing updates the button through afterTextChanged, focus changes re-check it, and a
 * click empties the field, which in turn hides the button.
 */
package com.lanlano.picstory.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.lanlano.picstory.R;

@RemoteViews.RemoteView
public class ClearEditText extends LinearLayout implements TextWatcher,
		View.OnFocusChangeListener, View.OnClickListener {
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private EditText mEditText;

	private ImageButton mBtnClear;

	public ClearEditText(Context context) {
		super(context);
		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.edit_text_with_clear, this);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// -1 marks an attribute as absent, and every copy step below is skipped for it.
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
		// Read only as a resource reference; a literal colour such as #ff0000 is not one, yields
		// -1 and is not applied.
		int textColorId = attrs.getAttributeResourceValue(androidns,
				"textColor", -1);
		int imeOptionsId = attrs.getAttributeIntValue(androidns, "imeOptions",
				-1);

		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.edit_text_with_clear, this);

		mEditText = (EditText) findViewById(R.id.edit_text);

		// Replaces any filters the inner layout set, leaving just the length limit.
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
		
		
		if(mEditText.getTypeface() != null ){
			if(mEditText.getTypeface().isBold())
	           mEditText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-bold.otf"));
			else
				mEditText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-regular.otf"));
		}else{
			mEditText.setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/archivonarrow-regular.otf"));
		}

		mBtnClear = (ImageButton) findViewById(R.id.button_clear);
		// Starts disabled; afterTextChanged enables it once non-blank text appears.
		mBtnClear.setEnabled(false);
		mBtnClear.setOnClickListener(this);
		mEditText.setOnFocusChangeListener(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEditText.setEnabled(enabled);
	}

	// ////////////////////
	// button clear
	// ////////////////////

	@Override
	public void onClick(View view) {
		if (mEditText.isEnabled())
			mEditText.setText("");
	}

	// ///////////////////
	// edit text
	// ///////////////////

	@Override
	public void onFocusChange(View view, boolean focused) {
		boolean hasText = hasText();

		// Hidden when focus leaves or the field is blank; shown only for a focused field with
		// text.
		if (!focused || !hasText)
			mBtnClear.setVisibility(View.GONE);
		else
			mBtnClear.setVisibility(View.VISIBLE);

		invalidate();

	}

	public ImageButton getButtonClear() {
		return this.mBtnClear;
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
		boolean hasText = hasText();
		mBtnClear.setEnabled(hasText);
		mBtnClear.setFocusable(hasText);
		// Unlike onFocusChange, this shows the button whenever there is text, even without focus.
		mBtnClear.setVisibility(hasText ? View.VISIBLE : View.GONE);

		invalidate();
	}

	private boolean hasText() {
		// Whitespace-only text counts as empty: "  " trims to length 0.
		return mEditText.getText().toString().trim().length() > 0;
	}

	public void setText(String text){
		// Fires afterTextChanged, so the clear button follows the new text.
		mEditText.setText(text);
	}
}
