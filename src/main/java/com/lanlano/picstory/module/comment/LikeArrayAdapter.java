/*
 * Backs a list of users who liked a photo, fetching likes page by page through CommentManager and
 * rendering each as an avatar and name row. The constructor stores the photo ID and context and
 * starts the first request. getView starts further requests as the user nears the end of the list,
 * using the last loaded like's ID as the cursor. Responses arrive through onResponse or
 * onErrorResponse, which append rows, clear the isLoading flag and notify the optional
 * AsyncTaskEventListener. Tapping a row opens that user's profile.
 */
package com.lanlano.picstory.module.comment;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.Likes;
import com.lanlano.picstory.module.user.User;

import java.util.ArrayList;
import java.util.List;

public class LikeArrayAdapter extends ArrayAdapter<String>
		implements Response.Listener<com.lanlano.picstory.module.user.CommentData>, Response.ErrorListener {

	private final String TAG = getClass().getSimpleName();

	private LayoutInflater mInflater;
	private Context context;
	private List<Likes> liked = new ArrayList<Likes>();
	private String photoID;
	/**
	 * The photo ID set last, which the one-argument constructor reuses.
	 */
	private static String lastPhotoID;
	private int currentPage = 0;
	private boolean isLoading;
	private String endIndex = "0";
	private AsyncTaskEventListener eventListener;
	
	public LikeArrayAdapter(final Context context) {
		// Reuses the photo ID most recently set on any instance, since lastPhotoID is static; with
		// no listener, progress is not reported.
		this(context, null, lastPhotoID);
	}
	
	public LikeArrayAdapter(Context context, AsyncTaskEventListener eventListener, String photoId) {
		super(context, R.layout.like_list_row);
		this.setPhotoID(photoId);
		// setContext must run before the inflater lookup because getContext is overridden to
		// return this field, which is null until set.
		this.setContext(context);
		this.mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (eventListener != null) {
			this.addAsyncTaskEventListener(eventListener);
		}
		loadMoreData();
	}

	private void loadMoreData() {
		// isLoading keeps at most one request in flight; it is cleared by add, onResponse,
		// onErrorResponse or the offline branch below.
		if (!isLoading) {
			isLoading = true;
			currentPage++;
			Log.v(getClass().toString(), "Load more stories");
			// The ID of the last loaded like is sent as the cursor so the next page follows it; an
			// empty list clears any leftovers and restarts from "0".
			if(getCount() > 0){
			   endIndex = getLikes(getCount() - 1).getID();
			} else {
			   liked.clear();
			   endIndex = "0";
			}
			if (Tools.checkInternetConnection(getContext())) {
				CommentManager.getLikeStories(this, this, currentPage, getPhotoID(), endIndex);
				if (eventListener != null) {
					eventListener.onStart();
				}
			} else {
				// No request was sent, so the flag is released here; otherwise paging would stay
				// blocked.
				isLoading = false;
				if (eventListener != null) {
					eventListener.onError(getContext().getString(R.string.noconnection));
				}
			}
			
		}
	}

	/**
	 * Restarts paging from the first page; if a request is still in flight, isLoading stays true
	 * and loadMoreData sends nothing.
	 */
	public void retrieveData() {
		liked.clear();
		notifyDataSetChanged();
		currentPage = 0;
		endIndex = "0";
		loadMoreData();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;
		
		// Requests happen during binding: for example, with a page size of 20 and 30 loaded likes,
		// binding any position above 10 starts the next page.
		if (shouldLoadMoreData(liked, position)) {
			loadMoreData();
		}
		if (v == null) {
			v = mInflater.inflate(R.layout.like_list_row, null);
			
			viewHolder = new ViewHolder();
			viewHolder.photo = (RoundedImageView) v.findViewById(R.id.ivAvatar);
			viewHolder.photo.setDefaultImageResId(R.mipmap.icon_profile_square);
			viewHolder.photo.setOval(true);
			viewHolder.photo.setBorderWidth(2);
			viewHolder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			viewHolder.photo.setBorderColor(getContext().getResources().getColor(R.color.border));
			viewHolder.photo.setCornerRadius(3);
			viewHolder.textView = (AllTextView) v.findViewById(R.id.txtName);			
			viewHolder.imgicon = (ImageView) v.findViewById(R.id.imglikeitemlist);
			v.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}
		final Likes likedit = liked.get(position);
		
		if (likedit != null) {	
			// An empty nickname falls back to the generic user label; a non-empty one is parsed as
			// HTML, so markup in it is rendered.
			if(likedit.getUser().getNickName().length()!=0){
				if(!likedit.getUser().getNickName().equals("")){
					viewHolder.textView.setText(Html.fromHtml(likedit.getUser().getNickName()));
				}
				else{
					viewHolder.textView.setText(context.getResources().getString(R.string.picstoryuser));
				}
			}
			else{
				viewHolder.textView.setText(context.getResources().getString(R.string.picstoryuser));
			}
			MLog.i(TAG, "position="+position+" user thumbnail url="+likedit.getUser().getThumbNailImageUrl()+" avatar url="+likedit.getUser().getAvatarUserThumbnailUrl()+" avatar id="+likedit.getUser().getAvatarID());
			// Users with an avatar ID use the current thumbnail URL, all others the older one.
			String thumbURL = likedit.getUser().getAvatarID() != null ? likedit.getUser().getAvatarUserThumbnailUrl(): likedit.getUser().getOldAvatarUserThumbnailUrl();
			viewHolder.photo.setImageUrl(thumbURL,VolleyImageCacheManager.getInstance().getImageLoader());		
		
			// The listener is set on every bind so a recycled row opens the profile of the like it
			// now shows.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProfileScreen(likedit);
				}
			});
		}
		return v;
	}

	@Override
	public int getCount() {
		return liked.size();
	}

	/**
	 * Expects a non-null list; releases the loading flag even when the page is empty, and only
	 * notifies when rows were added.
	 */
	public void add(final List<Likes> newData) {
		this.isLoading = false;

		if (!newData.isEmpty()) {
			this.liked.addAll(newData);
			notifyDataSetChanged();
		}
	}

	/**
	 * True once the bound position falls within the last page-size rows and no request is pending.
	 */
	private boolean shouldLoadMoreData(final List<Likes> data, final int position) {
		final boolean scrollRangeReached = position > (data.size() - Const.PAGE_SIZE);
		if (scrollRangeReached && !isLoading) {
			return true;
		}
		return false;
	}
	
	public void addAsyncTaskEventListener(AsyncTaskEventListener listener) {
		this.eventListener = listener;
	}

	@Override
	public void onResponse(com.lanlano.picstory.module.user.CommentData response) {
		if (response != null){
	        // A non-OK status is handed to the photo detail screen's static instance instead of
	        // adding rows; in every case, even a null response, isLoading is cleared and
	        // onComplete fires.
	        if (response.getStatus().equals("OK")) {
	        	if (response.getLikes() != null && !response.getLikes().isEmpty()) {
	        		liked.addAll(response.getLikes());
	        		notifyDataSetChanged();
	        	}
	        } else {					
				PhotoDetailScreen.mPhotoDetailScreen.responseLike(2,response,response.getErrorMessage());
			}
	        MLog.i(TAG, "New Liked retrieved");
		}
		isLoading = false;
		if (eventListener != null) {
			eventListener.onComplete();
		}
    }
	
	 /**
	  * Returns the like at the given position.
	  */
	public Likes getLikes(final int position) {
		return liked.get(position);
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		MLog.e(TAG, "Error retrieving likes: " + error.getMessage());
		isLoading = false;
		// Closes the progress bar on the static photo detail screen instance, which must exist
		// whenever a request fails.
		PhotoDetailScreen.mPhotoDetailScreen.closeProgressBar();
		if (eventListener != null) {
			eventListener.onError(error.getMessage());
		}
	}

	/**
	 * Caches a row's child views in its tag so findViewById runs only when the row is first
	 * inflated.
	 */
	static class ViewHolder {
		RoundedImageView photo;
		AllTextView textView;
		ImageView imgicon;
	}
	
	/**
	 * Opens the profile screen for the selected user
	 */	
	private void showProfileScreen(Likes model){
		// Only the ID and nickname are copied into a fresh User, passed to ProfileScreen under the
		// extra key "y".
		if (model != null) {
			Intent intent;
			User user = new User();
			user.setID(model.getUser().getID());
			user.setNickName(model.getUser().getNickName());
			intent = new Intent(getContext(), ProfileScreen.class);
			intent.putExtra("y", user);
			getContext().startActivity(intent);
			
		}
	}

	public String getPhotoID() {
		return photoID;
	}

	/**
	 * Updating lastPhotoID here means later one-argument constructions load likes for this photo.
	 */
	public void setPhotoID(String photoID) {
		this.photoID = photoID;
		lastPhotoID = photoID;
	}

	@Override
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


}
