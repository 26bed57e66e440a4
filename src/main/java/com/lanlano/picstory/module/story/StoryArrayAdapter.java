/*
 * Feeds a grid of photo thumbnails from paged story requests sent through StoryManager, with this
 * adapter as both success and error listener. retrieveData resets state, shows 42 null placeholder
 * cells and starts the first load. getView then pages in more data as the user scrolls near the
 * end. Three flags coordinate this: requestForFirstItem, isLoading and isEnded. onResponse and
 * onErrorResponse clear them and report progress to the optional AsyncTaskEventListener through
 * onStart, onComplete and onError.
 */
package com.lanlano.picstory.module.story;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

public class StoryArrayAdapter extends ArrayAdapter<String> implements Response.Listener<PhotosData>, Response.ErrorListener {

	private final String TAG = this.getClass().getSimpleName();

	private final List<Photo> stories = new ArrayList<Photo>();

	/**
	 * True from loadData until a response, error or add arrives; it stops a second page request
	 * from being sent for the same scroll.
	 */
	private boolean isLoading;

	/**
	 * Set when the server answers ERROR with "Photos Not Found"; only retrieveData clears it, so
	 * paging stops until the next full reload.
	 */
	private boolean isEnded = false;

	private AsyncTaskEventListener eventListener;

	public enum StoryCategory {
		POPULAR, FOLLOWING, NEARBY
	};

	private StoryCategory mStoryCategory = StoryCategory.POPULAR;

	/**
	 * Paging cursor sent to the server: "0" for the first page, otherwise the id of the last
	 * loaded photo.
	 */
	private String endIndex = "0";
	/**
	 * When set, mFirstView is returned untouched at mFirstViewPosition, ahead of the normal row
	 * logic.
	 */
	public View mFirstView;
	public int mFirstViewPosition;

	/**
	 * True while the placeholder cells are showing and the first page is in flight; blocks scroll
	 * paging until that answer arrives.
	 */
	boolean requestForFirstItem = false;
    private Context context;

	LayoutInflater mInflater;

	/**
	 * Width and height in pixels applied to each newly inflated cell; it stays 0 unless a size
	 * constructor or setItemSize provides it.
	 */
	int item_size ;

	/**
	 * Delegates to the two-argument constructor, so no listener is registered.
	 */
	public StoryArrayAdapter(Context c) {
		this(c, null);
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public StoryArrayAdapter(Context c, AsyncTaskEventListener eventListener){
        super(c, R.layout.story_photo_item);

        this.context = c;

        if (eventListener != null) {
            addAsyncTaskEventListener(eventListener);
        }
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public StoryArrayAdapter(Context c, int size) {
		this(c, null);
		item_size = size;

		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public StoryArrayAdapter(Context c, AsyncTaskEventListener eventListener, int size) {
		super(c, R.layout.story_photo_item);

		item_size = size;

		this.context = c;

		if (eventListener != null) {
			addAsyncTaskEventListener(eventListener);
		}
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemSize( int size ) {
		item_size = size;
	}

	/**
	 * Rows are recycled through ViewHolder; null entries are the placeholder cells added by
	 * retrieveData.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mFirstView != null) {
			if (position == mFirstViewPosition) {
				return mFirstView;
			}
			// A recycled mFirstView must not be reused for another position, or its content would
			// be overwritten with an ordinary photo row.
			if (convertView == mFirstView) {
				convertView = null;
			}
		}

		// Paging triggers near the end of the list. POPULAR is excluded because
		// getPopularStoriesV2 sends no endIndex and would keep returning the same first page.
		if(shouldLoadMoreData(stories, position) && !requestForFirstItem && !isEnded && !isLoading) {
			if (mStoryCategory != StoryCategory.POPULAR) {
				loadData();
			}
		}

		ViewHolder viewHolder;
		// Only freshly inflated cells get the square item_size layout params; recycled cells keep
		// theirs.
		if (convertView == null) {
			// new view holder
			convertView = mInflater.inflate(R.layout.story_photo_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size) );

			viewHolder = new ViewHolder();
			viewHolder.mContent = convertView.findViewById(R.id.content);	// content to hide, show here
			viewHolder.photo = (NetworkImageView) convertView.findViewById(R.id.photo);
            viewHolder.photo.setDefaultImageResId(R.mipmap.thumbnail);
			convertView.setTag(viewHolder);
		}
		else {
			// get existing viewholder
			viewHolder = (ViewHolder) convertView.getTag();
		}

        try {
            // The list can shrink under the ListView, because retrieveData and onResponse both
            // clear it. A stale position then throws here, and the catch calls
            // notifyDataSetChanged so the ListView queries getCount again.
            Photo story = stories.get(position);
            if(story != null) {
                viewHolder.mContent.setVisibility(View.VISIBLE);
                viewHolder.photo.setDefaultImageResId(R.mipmap.thumbnail);
                viewHolder.photo.setImageUrl(story.getThumbnailImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader());
            }
            else {
				viewHolder.mContent.setVisibility(View.GONE);
				viewHolder.photo.setDefaultImageResId(R.color.dark_grey);
                viewHolder.photo.setImageUrl("null", VolleyImageCacheManager.getInstance().getImageLoader());
                viewHolder.photo.setImageResource(R.color.dark_grey);
            }
        } catch (Exception e){
			try {
				this.notifyDataSetChanged();
			} catch (Exception ee) {
			}
        }

		return convertView;
	}

	@Override
	public int getCount() {
		return stories.size();
	}

	/**
	 * Resets isLoading even for an empty page, so paging can resume; an empty list causes no
	 * redraw.
	 */
	public void add(List<Photo> newData) {
		isLoading = false;
		if (!newData.isEmpty()) {
			stories.addAll(newData);
			notifyDataSetChanged();
		}
	}

	/**
	 * Example: with 20 stories, positions 18 and 19 exceed 17 and trigger a load. With fewer than
	 * 3 stories the threshold is negative, so every position triggers one.
	 */
	private boolean shouldLoadMoreData(List<Photo> data, int lastVisibleItem) {
		boolean isApproachingLastItem = false;
		if (lastVisibleItem > data.size() - 3){
			isApproachingLastItem = true;
		}
		return (isApproachingLastItem && !isLoading);
	}

	public Photo getStory(int index) {
		return stories.get(index);
	}

	/**
	 * Clears everything, including isEnded and the cursor, and restarts from the first page of the
	 * chosen category; without a connection it reports the error and loads nothing.
	 */
	public void retrieveData(StoryCategory storyCategory) {
		stories.clear();

		isEnded = false;
		// A page request still in flight must not hold back this first load; the new request
		// cancels it in StoryManager, so its answer never arrives.
		isLoading = false;

		endIndex = "0";
		Log.d("xxx", "retrieve data!");
		this.mStoryCategory = storyCategory;

		if(Tools.checkInternetConnection(context)) {
			requestForFirstItem = true;
			// Fill stories with 42 null placeholder items while the first page loads
			for(int i=0; i<42; i++) {
				stories.add(null);
			}
			notifyDataSetChanged();
			loadData();
		} else {
			if (eventListener != null) {
				eventListener.onError(context.getResources().getString(R.string.noconnection));
			}
			Tools.showPopupWindow((Activity) context);
		}
	}

	/**
	 * Sends exactly one request for the current category and fires onStart. The matching
	 * onResponse or onErrorResponse clears isLoading again.
	 */
	private void loadData() {
		if (isLoading || isEnded) return;
		isLoading = true;

		// userID is only used in the log line below.
		String userID= "";
		String sessionID = Tools.getSessionID();
		if (!sessionID.equals("")) {
			userID = LoginManager.getInstance().getOwner().getUserId();
		}

		// During the first request the list holds null placeholders, so the cursor must be "0" and
		// not read from the last item.
		if (!requestForFirstItem && getCount()>0) {
			endIndex = getStory(getCount()-1).getID();
		}
		else {
			endIndex = "0";
		}
		MLog.i(TAG, "hasSession ->" + !sessionID.equals("") + " userID--->" + userID);
		switch (mStoryCategory) {
			case POPULAR:
				StoryManager.getInstance().getPopularStoriesV2(this, this, this.context, sessionID);
				break;
			case FOLLOWING:
				StoryManager.getInstance().getFeedStories(this, this, this.context, sessionID, endIndex);
				break;
			case NEARBY:
				// Nearby location is chosen in order: the device country code (flag 0), then the
				// cached public IP (flag 1), then a public IP lookup that issues the nearby
				// request once the IP is known.
				if (!Tools.getCountryCode(context).equals("")) {
					StoryManager.getInstance().getNearByStories(this,
							this,
							this.context,
							0,
							Tools.getCountryCode(context),
							sessionID,
							endIndex);
				}
				else {
					if (!GlobalParameter.mPublicIp.equals("")) {
						StoryManager.getInstance().getNearByStories(this,
								this,
								this.context,
								1,
								GlobalParameter.mPublicIp,
								sessionID,
								endIndex);
					}
					else {
						StoryManager.getInstance().getIpPublic(context,
								this,
								this,
								sessionID,
								endIndex);
					}
				}
				break;
		}
		Log.v(getClass().toString(), "Load more stories");
		if (eventListener != null) {
			eventListener.onStart();
		}
	}

    public void addAsyncTaskEventListener(AsyncTaskEventListener eventListener) {
        this.eventListener = eventListener; 
    }

    static class ViewHolder {
		View mContent;
		NetworkImageView photo;
	}

	/**
	 * Each successful answer arrives here, whether it is the first page or a later one.
	 */
	@Override public void onResponse(PhotosData response) {
		boolean isFirstRequest = false;

		// The first answer replaces the placeholders even when it carries no photos, so empty or
		// failed pages leave an empty grid instead of grey cells.
		if (requestForFirstItem) {
			isFirstRequest = true;
			requestForFirstItem = false;
			//This first request means that, the listview need getcount =0 to listview can clear displayed data.
			stories.clear();
		}

		if(response != null){

			if (response.getStatus().equals("OK") && response.getPhotos() != null) {

				if(stories != null) {
					stories.addAll(response.getPhotos());
				}
			}else{

				try {
					// getErrorMessage may be null; the resulting exception is swallowed, and
					// isEnded stays false.
					if (response.getStatus().equals("ERROR") && response.getErrorMessage().equalsIgnoreCase("Photos Not Found")){
						isEnded = true;
					}
				}catch(Exception e){}
			}
		}


		Log.d("xxx", "on complete 1");
		isLoading = false;
		if (eventListener != null) {
			// isFirstRequest lets the listener tell a fresh load from an appended page.
			eventListener.onComplete(isFirstRequest);
		}
	}

	/**
	 * Like onResponse, this drops the placeholders on a failed first load. isEnded is left
	 * unchanged, so a later scroll can retry.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		if (requestForFirstItem) {
			requestForFirstItem = false;
			//This first request means that, the listview need getcount =0 to listview can clear displayed data.
			stories.clear();
		}
		Log.e(TAG, "Error retrieving stories: " + error.getMessage());
		isLoading = false;
		if (eventListener != null) {
			eventListener.onError(error.getMessage());
		}
	}
}
