/*
 * Shows a full-width emoji popup with five page buttons, each swapping the grid to its own
 * EmojiListAdapter over a slice of the emoji codes. Tapping a cell reads the code from whichever
 * adapter is current and passes it to the registered listener. The Context must be an Activity,
 * since its inflater and window are used. The listener must be set before the user taps a cell,
 * because it is called without a null check.
 */
package com.lanlano.picstory.module.emoji;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.lanlano.picstory.R;

public class EmojiPicker extends PopupWindow implements OnClickListener {

	/**
	 * Callback for the chosen emoji, given as an int from EmojiManager's code array.
	 */
	public interface OnEmojiSelectedListener {
		void onCancel();

		void onEmojiSelected(int emoji);
	}

	private Context mContext;
	private ImageButton btnPage1;
	private ImageButton btnPage2;
	private ImageButton btnPage3;
	private ImageButton btnPage4;
	private ImageButton btnPage5;
	private EmojiListAdapter emoAdapterPage1;
	private EmojiListAdapter emoAdapterPage2;
	private EmojiListAdapter emoAdapterPage3;
	private EmojiListAdapter emoAdapterPage4;
	private EmojiListAdapter emoAdapterPage5;

	private GridView gridview;

	private OnEmojiSelectedListener emojiSelectedListener = null;

	/**
	 * Square cell size in pixels handed to each adapter at construction.
	 */
	private int item_size = 0;

	public EmojiPicker(Context context, Bundle bundle, int sz) {
		super(context);

		mContext = context;

		item_size = sz;

		LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.emoji, null);

		// Adapters are built once, one per page index 0 to 4, and reused when switching pages.
		emoAdapterPage1 = new EmojiListAdapter(mContext, 0, item_size);
		emoAdapterPage2 = new EmojiListAdapter(mContext, 1, item_size);
		emoAdapterPage3 = new EmojiListAdapter(mContext, 2, item_size);
		emoAdapterPage4 = new EmojiListAdapter(mContext, 3, item_size);
		emoAdapterPage5 = new EmojiListAdapter(mContext, 4, item_size);

		gridview = (GridView) view.findViewById(R.id.gridview);
		gridview.setAdapter(emoAdapterPage1);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the adapter currently set, so the same position maps to a different code
				// on each page.
				EmojiListAdapter adapter = (EmojiListAdapter) gridview.getAdapter();
				int emojiInt = adapter.getEmoInt(position);
				emojiSelectedListener.onEmojiSelected(emojiInt);
			}
		});

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		int height = context.getResources().getDimensionPixelSize(R.dimen.emoji_selection_height);
		setHeight(height);

		setContentView(view);
		setFocusable(true);
		setOutsideTouchable(false);

		btnPage1 = (ImageButton) view.findViewById(R.id.buttonPage1);
		btnPage1.setOnClickListener(this);
		btnPage2 = (ImageButton) view.findViewById(R.id.buttonPage2);
		btnPage2.setOnClickListener(this);
		btnPage3 = (ImageButton) view.findViewById(R.id.buttonPage3);
		btnPage3.setOnClickListener(this);
		btnPage4 = (ImageButton) view.findViewById(R.id.buttonPage4);
		btnPage4.setOnClickListener(this);
		btnPage5 = (ImageButton) view.findViewById(R.id.buttonPage5);
		btnPage5.setOnClickListener(this);
	}

	/**
	 * Only stores the value; the five adapters already hold the size given to the constructor.
	 */
	public void setItemSize(int sz) {
		item_size = sz;
	}

	public void show() {
		((Activity) mContext).getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Any view other than the five page buttons leaves the current page unchanged.
		if (v == btnPage1) {
			gridview.setAdapter(emoAdapterPage1);
		} else if (v == btnPage2) {
			gridview.setAdapter(emoAdapterPage2);
		} else if (v == btnPage3) {
			gridview.setAdapter(emoAdapterPage3);
		} else if (v == btnPage4) {
			gridview.setAdapter(emoAdapterPage4);
		} else if (v == btnPage5) {
			gridview.setAdapter(emoAdapterPage5);
		}
	}

	public void setOnEmojiSelectedListener(OnEmojiSelectedListener l) {
		emojiSelectedListener = l;
	}
}
