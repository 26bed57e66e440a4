/*
 * Shows one category's frame thumbnails in a list. getFrames empties the list and asks
 * FrameManager for the category at that position, and this adapter receives the answer as its
 * ListCallback. onComplete appends the frames and redraws.
 */
package com.lanlano.picstory.module.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;

import java.util.List;

/**
 * Thumbnails of the frames of one category, filled by getFrames(categoryPosition).
 */
public class FrameArrayAdapter extends ArrayAdapter<Frame> implements ListCallback {

	private LayoutInflater mInflater;

	public FrameArrayAdapter(Context context) {
		// Resource 0 is never used, because getView always inflates frame_item itself.
		super(context, 0);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// The placeholder image is set only on newly inflated rows; recycled rows already carry
		// it.
		if (v == null) {
			v = mInflater.inflate(R.layout.frame_item, parent, false);
			((NetworkImageView) v.findViewById(R.id.ivFrameThumb)).setDefaultImageResId(R.mipmap.thumbnail);
		}
		NetworkImageView thumb = (NetworkImageView) v.findViewById(R.id.ivFrameThumb);
		// Setting the URL on a recycled row replaces that row's previous thumbnail request.
		thumb.setImageUrl(getItem(position).getThumbImageUrl(), VolleyImageCacheManager.getInstance()
				.getAssetImageLoader());
		return v;
	}

	/**
	 * Replaces the list with the frames of the category at position.
	 */
	public void getFrames(int position) {
		// Clearing first means the old category's thumbnails disappear while the new category
		// loads, and onComplete only appends.
		clear();
		FrameManager.getInstance().getFrames(position, this);
	}

	@Override
	public void onComplete(List<?> response) {
		// A null response leaves the cleared list empty but still redraws it.
		if (response != null) {
			for (Object o : response)
				add((Frame) o);
		}
		notifyDataSetChanged();
	}

	/**
	 * Errors are ignored, so after a failed load the list stays empty.
	 */
	@Override
	public void onError(String message) {
	}
}
