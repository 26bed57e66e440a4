/*
 * Supplies one page of emoji cells to a grid. Each page is a slice of the shared EmojiManager code
 * array, and each cell shows the bitmap EmojiManager loads and caches for that code. The
 * constructor makes sure the manager exists before any cell is drawn.
 */
package com.lanlano.picstory.module.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanlano.picstory.R;

public class EmojiListAdapter extends BaseAdapter {

	/**
	 * Half-open [start, end) index ranges into the manager's code array, one per page, with mIndex
	 * picking the row; e.g. page 1 spans indices 109 to 161.
	 */
	private final int mEmojisIndex[][] = { { 0, 109 }, { 109, 162 }, { 162, 297 }, { 297, 367 }, { 367, 468 } };
	private EmojiManager mEmojiManager;
	Context mActivity;
	int mIndex = 0;
	int item_size;

	static class ViewHolder {
		ImageView photo;
	}

	private LayoutInflater mInflater;

	public EmojiListAdapter(final Context context, int index, int sz) {
		this.item_size = sz;
		mEmojiManager = EmojiManager.getInstance();
		if (mEmojiManager == null) {
			EmojiManager.init(context);
			mEmojiManager = EmojiManager.getInstance();
		}

		if (mEmojiManager != null) {
			mEmojiManager.initResources();
		}

		mActivity = context;
		mIndex = index;
		mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemSize(int sz) {
		this.item_size = sz;
	}

	@Override
	public int getCount() {
		// Page size is end minus start, e.g. 162 - 109 = 53 cells for page 1.
		return mEmojisIndex[mIndex][1] - mEmojisIndex[mIndex][0];
	}

	public int getEmoInt(int position) {
		final int[] emoArrays = mEmojiManager.getEmojisUnicode();
		// Maps a grid position to an array index by adding the page start, so position 0 of page 2
		// reads index 162.
		return emoArrays[mEmojisIndex[mIndex][0] + position];
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			int emoCode = getEmoInt(position);
			final Bitmap bitmap = mEmojiManager.getEmoji(emoCode, EmojiManager.getEmojiHeightForDialogByDensity(mActivity));
			ViewHolder holder;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.emoji_item, null);
				// The square size is applied only when a view is first inflated; recycled views
				// keep the size they were made with, so setItemSize affects new views only.
				convertView.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size));
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView.findViewById(R.id.photo);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.photo.setImageBitmap(bitmap);
		} catch (OutOfMemoryError e) {
			// On out-of-memory the cell gets no new image and the view is returned as it stands.
			System.gc();
		}
		return convertView;
	}
}
