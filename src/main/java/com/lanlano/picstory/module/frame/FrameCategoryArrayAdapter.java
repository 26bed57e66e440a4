/*
 * Lists frame categories with a caption and thumbnail, using a ViewHolder to avoid repeated view
 * lookups. The constructor starts the FrameManager request at once, and this adapter is the
 * ListCallback, so the list fills when onComplete runs. Loading progress and errors are passed on
 * to the optional AsyncTaskEventListener.
 */
package com.lanlano.picstory.module.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.ListCallback;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;

import java.util.List;

/**
 * Frame categories for FrameSelection. Loading starts in the constructor through FrameManager;
 * the listener hears onStart before and onComplete (or onError) after.
 */
public class FrameCategoryArrayAdapter extends ArrayAdapter<FrameCategory> implements ListCallback {

	private LayoutInflater mInflater;
	private AsyncTaskEventListener mListener;

	public FrameCategoryArrayAdapter(Context context, AsyncTaskEventListener listener) {
		super(context, 0);
		mInflater = LayoutInflater.from(context);
		mListener = listener;

		// onStart goes out before the request so the listener always hears it before any
		// onComplete or onError, even if the manager answers at once.
		if (mListener != null)
			mListener.onStart();
		FrameManager.getInstance().getCategories(this);
	}

	/**
	 * Keeps the caption and thumbnail views of a row, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		NetworkImageView thumb;
		TextView caption;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.frame_category_item, parent, false);
			holder = new ViewHolder();
			holder.thumb = (NetworkImageView) v.findViewById(R.id.ivFrameCategoryThumb);
			holder.thumb.setDefaultImageResId(R.mipmap.thumbnail);
			holder.caption = (TextView) v.findViewById(R.id.tvFrameCategoryCaption);
			// The holder travels with the row view and is read back when the row is recycled.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		FrameCategory category = getItem(position);
		holder.caption.setText(category.getCaption());
		holder.thumb.setImageUrl(category.getThumbnailUrl(), VolleyImageCacheManager.getInstance()
				.getAssetImageLoader());
		return v;
	}

	@Override
	public void onComplete(List<?> response) {
		// Clearing before adding means a repeated answer replaces the categories instead of
		// duplicating them.
		clear();
		// Unlike FrameArrayAdapter there is no null check here, so response must be a non-null
		// list.
		for (Object o : response)
			add((FrameCategory) o);
		notifyDataSetChanged();
		if (mListener != null)
			mListener.onComplete();
	}

	@Override
	public void onError(String message) {
		// An error leaves the current categories in place and is only passed on to the listener.
		if (mListener != null)
			mListener.onError(message);
	}
}
