/*
 * Grid adapter that shows sticker thumbnails from its own list instead of ArrayAdapter's internal
 * storage, so getCount is overridden to read that list. getStickers clears the list and asks
 * StickerManager to load a category, passing the adapter as the ListCallback. The results come
 * back through onComplete, which appends them and refreshes the grid. Each cell is a
 * NetworkImageView that shows a placeholder until the Volley image loader delivers the sticker
 * image.
 */
package com.lanlano.picstory.module.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class StickerArrayAdapter extends ArrayAdapter<Sticker> implements ListCallback{

	private final List<Sticker> stickers;

	LayoutInflater mInflater;
	/**
	 * Side length in pixels of each square cell; it is applied only when a new cell is inflated,
	 * so recycled cells keep the size they were created with.
	 */
	int item_size;
	
	public StickerArrayAdapter(Context context, int size) {
		super(context, R.layout.story_photo_item);
		this.item_size = size;

		stickers = new ArrayList<Sticker>();
		
		mInflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemSize(int size) {
		this.item_size = size;
	}
	
	static class ViewHolder {
		NetworkImageView thumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		if (v == null) {
			v = mInflater.inflate(R.layout.sticker_grid_item, null);
			// AbsListView.LayoutParams makes each cell item_size by item_size inside the grid.
			v.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size));

			holder = new ViewHolder();

			holder.thumb = (NetworkImageView) v.findViewById(R.id.ivStickerThumb);
			holder.thumb.setImageResource(R.mipmap.thumbnail);
			holder.thumb.setDefaultImageResId(R.mipmap.thumbnail);
			holder.thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		Sticker asset = stickers.get(position);
		// Recycled cells get a new URL here, so a reused view shows this position's sticker and
		// the default image until it loads.
		holder.thumb.setImageUrl(asset.getStickerImageUrl(), VolleyImageCacheManager
				.getInstance().getAssetImageLoader());

		return v;
	}

	@Override
	public int getCount() {
		return stickers.size();
	}
	
	/**
	 * An empty list is ignored, so no refresh is triggered.
	 */
	public void add(List<Sticker> items) {
		if(!items.isEmpty()) {
			stickers.addAll(items);
			notifyDataSetChanged();
		}
	}
	
	public Sticker getSticker(int position) {
		Sticker item = null;
		
		if(stickers != null) {
			item = stickers.get(position);
		}
		
		return item;
	}
	
	/**
	 * The list is emptied at once and refilled only when StickerManager calls onComplete.
	 */
	public void getStickers(int categoryIx) {
		stickers.clear();
		StickerManager.getInstance().getStickers(categoryIx, this);
	}

	@Override
	public void onError(String errMsg) {
		
	}

	@Override
	public void onComplete(List<?> data) {
		// The callback's data is cast to Sticker items without a check.
		List<Sticker> assets = (List<Sticker>) data;
		try {
			stickers.addAll(assets);
			notifyDataSetChanged();
		} catch (Exception e) {
		
		}
		
	}
}
