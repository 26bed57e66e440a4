/*
 * Fetches users matching a keyword and shows each one as a list row with a round avatar and a
 * nickname, and opens the profile screen when a row is tapped. search() checks the connection and
 * sends the request through NetworkManager with mCallback. It then reports onStart, and the
 * callback later reports onComplete or onError to the one AsyncTaskEventListener. Rows come only
 * from the profiles list, because getCount and getView read it and never the String items held by
 * ArrayAdapter.
 */
package com.lanlano.picstory.module.search;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UsersData;
import com.lanlano.picstory.network.DefaultListener;
import com.lanlano.picstory.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class SearchArrayAdapter extends ArrayAdapter<String> {
	private final String TAG = getClass().getSimpleName();
	/**
	 * Backing list for every row; a non-null response replaces its contents, while add() appends
	 * to them.
	 */
	private final List<User> profiles;
	/**
	 * Holds a single listener, so a later addAsyncTaskEventListener call replaces the earlier one;
	 * when it is null, progress and error signals are dropped.
	 */
	private AsyncTaskEventListener eventListener;

	DefaultListener<UsersData> mCallback = new DefaultListener<UsersData>() {

		@Override
		public void onResponse(UsersData response) {
			if (response != null) {
				if (response.getUsers() != null) {
					// The list is cleared before the new users are added, so each search replaces
					// the old results. Only a non-empty result refreshes the view here; an empty
					// one is redrawn only if the listener does it, as SearchScreen's onComplete
					// does.
					profiles.clear();
					profiles.addAll(response.getUsers());
					if (response.getUsers().size() > 0) {
						notifyDataSetChanged();
					}
				}else{
					// A response without a user list also empties the results, but without a
					// refresh here.
					profiles.clear();
				}
				MLog.i(TAG, "Load User  retrieved->");
			}
			// onComplete runs for every response, even a null one, so the caller can always stop
			// its progress state.
			if (eventListener != null) {
				eventListener.onComplete();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			MLog.e(TAG,
					"Error retrieving User Search: " + error.getMessage());

			if (eventListener != null) {
				eventListener.onError(error.getMessage());
			}
		}
	};

	/**
	 * getContext returns it instead of the context given to super.
	 */
	private Context context;

	/**
	 * Without a listener, search() sends the request but reports neither progress nor errors.
	 */
	public SearchArrayAdapter(Context context) {
		this(context, null);
	}

	public SearchArrayAdapter(Context context, AsyncTaskEventListener listener) {
		// The same row layout id is inflated directly in getView.
		super(context, R.layout.search_list_row);
		setContext(context);

		profiles = new ArrayList<User>();

		if (listener != null) {
			addAsyncTaskEventListener(listener);
		}
	}

	public void search(String keyword) {
		Log.v(this.getClass().toString(), "Load more User search");
		// Without a connection nothing is sent and onStart is skipped; only onError is called,
		// with the noconnection string. With a connection, onStart is signalled right after the
		// request is handed to NetworkManager.
		if (Tools.checkInternetConnection(getContext())) {
			NetworkManager.search(mCallback, keyword, getContext());

			if (eventListener != null) {
				eventListener.onStart();
			}

		} else if (eventListener != null) {
			eventListener.onError(getContext().getString(
					R.string.noconnection));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;

		// A new row is inflated and its avatar styled only once; a recycled row reuses the holder
		// kept in its tag.
		if (v == null) {
			v = ((LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.search_list_row, null);
			viewHolder = new ViewHolder();
			viewHolder.photo = (RoundedImageView) v.findViewById(R.id.ivAvatar);
			viewHolder.photo
					.setDefaultImageResId(R.mipmap.icon_profile_square);
			viewHolder.photo.setOval(true);
			viewHolder.photo.setBorderWidth(2);
			viewHolder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.photo.setBorderColor(getContext().getResources()
					.getColor(R.color.border));
			viewHolder.photo.setCornerRadius(3);
			viewHolder.textView = (AllTextView) v.findViewById(R.id.txtName);
			v.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) v.getTag();

		// position indexes profiles, so it must be below getCount().
		final User profile = profiles.get(position);
		if (profile != null) {
			// A blank nickname, such as "  ", falls back to the picstoryuser string. Any other
			// nickname is parsed as HTML, so its markup and entities are rendered.
			if (profile.getNickName() != null) {
				if (!profile.getNickName().trim().equals("")) {
					viewHolder
							.getTextView()
							.setText(
									Html.fromHtml(profile.getNickName()));

				} else {
					viewHolder
							.getTextView()
							.setText(
									context.getResources().getString(
											R.string.picstoryuser));

				}
			}

			String avatarUrl = null;

			// With an avatar ID the current thumbnail URL is used; otherwise the URL comes from
			// getOldAvatarUserThumbnailUrl.
			if (profile.getAvatarID() != null) {
				avatarUrl = profile.getAvatarUserThumbnailUrl();

			} else {
				avatarUrl = profile.getOldAvatarUserThumbnailUrl();

			}

			viewHolder.getPhotoView().setImageUrl(avatarUrl,
					VolleyImageCacheManager.getInstance().getImageLoader());

			// The listener is set again on every bind, so a recycled row opens the profile it
			// currently shows.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showProfileScreen(profile);
				}
			});
		}

		return v;
	}

	/**
	 * Caches the two views of a row so that getView avoids repeated findViewById calls.
	 */
	static class ViewHolder {
		public RoundedImageView photo;
		public AllTextView textView;

		public RoundedImageView getPhotoView() {
			return photo;
		}

		public AllTextView getTextView() {
			return textView;
		}
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	/**
	 * Appends without clearing; an empty list causes no refresh, and data must not be null.
	 */
	public void add(List<User> data) {
		if (!data.isEmpty()) {
			profiles.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void addAsyncTaskEventListener(AsyncTaskEventListener listener) {
		eventListener = listener;
	}

	private void showProfileScreen(User profile) {
		if (profile != null) {
			Intent i = new Intent(getContext(), ProfileScreen.class);
			// The whole User is passed under the extra key "y".
			i.putExtra("y", profile);
			getContext().startActivity(i);
		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


}
