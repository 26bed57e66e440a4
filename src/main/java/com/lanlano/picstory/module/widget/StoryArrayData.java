/*
 * Fetches one page of stories for the widget into a list and serves as both the Volley success and
 * error listener for StoryManager requests. retrieveData resets the mode and offset, checks
 * connectivity and calls loadData. loadData clears the list, picks the request for the mode and
 * calls onStart on the single event listener. onResponse appends the photos and calls onComplete;
 * onErrorResponse calls onError.
 */
package com.lanlano.picstory.module.widget;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.GlobalParameter;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.module.login.LoginManager;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.PhotosData;
import com.lanlano.picstory.module.story.StoryManager;

import java.util.ArrayList;
import java.util.List;

public class StoryArrayData implements Response.Listener<PhotosData>,
		Response.ErrorListener {

	private final String TAG = getClass().getSimpleName();
	private Context context;
	private AsyncTaskEventListener eventListener;
	private final List<Photo> stories = new ArrayList<Photo>();

	private FeedMode mFeedMode = FeedMode.NEARBY;
	/**
	 * The offset sent with each request. retrieveData and loadData both set it to "0", so every
	 * request asks for the first page.
	 */
	private String endIndex = "0";
	private boolean isLoading;

	enum FeedMode {
		NEARBY, POPULAR, FOLLOWING
	}

	public StoryArrayData(Context context, AsyncTaskEventListener listener) {
		this.context = context;
		if(listener!=null){
			addAsyncTaskEventListener(listener);
		}
	}

	public Photo getStory(int position) {
		return stories.get(position);
	}

	public List<Photo> getStories() {
		return stories;
	}

	public void retrieveData(FeedMode feedMode) {

		endIndex = "0";
		mFeedMode = feedMode;
		// Without a connection the list is kept as it was and only onError fires, with the
		// no-connection text.
		if (Tools.checkInternetConnection(context)) {
			loadData();
		} else {
			if (eventListener != null)
				eventListener.onError(context.getString(R.string.noconnection));
		}
	}

	public void loadData() {

		setLoading(true);

		String sessionID = Tools.getSessionID();
		String userID = "";
		if (!sessionID.equals("")) {
			userID = LoginManager.getInstance().getOwner().getUserId();
		}
		
		// Clearing before the request means onResponse's addAll replaces the previous stories
		// instead of extending them.
		stories.clear();
		endIndex = "0";
		
		MLog.i(TAG, "sessionID ->" + sessionID + " userID--->" + userID);

		if (mFeedMode == FeedMode.POPULAR) {
			StoryManager.getInstance().getPopularStories(this,
					this, context, sessionID, endIndex);
		} else if (mFeedMode == FeedMode.FOLLOWING) {
			StoryManager.getInstance().getFeedStories(this,
					this, context, sessionID, endIndex);
		} else if (mFeedMode == FeedMode.NEARBY) {
			// For NEARBY, a known country code is preferred (sort mode 0), then a known public IP
			// (sort mode 1); with neither, getIpPublic is called with the same listeners.
			if (!Tools.getCountryCode(context).equals("")) {
				// if sortmode = 0 then sort nearby by country code
				// if sortmode = 1 then sort nearby by public IP
				StoryManager.getInstance().getNearByStories(this, this, context,
					0, Tools.getCountryCode(context), sessionID, endIndex);
			} else if (!GlobalParameter.mPublicIp.equals("")) {
				StoryManager.getInstance().getNearByStories(
						this,
						this,
						context,
						1,
						GlobalParameter.mPublicIp,
						sessionID, endIndex);
			} else {
				StoryManager.getInstance().getIpPublic(
						context,
						this,
						this,
						sessionID, endIndex);
			}
		}

		MLog.i(TAG, "Load more stories");

		if (eventListener != null) {
			eventListener.onStart();
		}
	}
	
	public void addAsyncTaskEventListener(AsyncTaskEventListener listener){
		eventListener=listener;
    }

	@Override
	public void onResponse(PhotosData response) {
		MLog.i(TAG, "onResponse");
		// Only an OK status with a photo list adds stories, but onComplete fires in every case, so
		// a non-OK reply looks to the listener like an empty success.
		if (response != null && response.getStatus().equals("OK")) {
			if (response.getPhotos() != null) {
				if (stories != null) {
					MLog.i(TAG, "before addAll, stories size = " + stories.size());
					stories.addAll(response.getPhotos());
					MLog.i(TAG, "after addAll, stories size = " + stories.size());
				}
			}
		}
		setLoading(false);
		if (eventListener != null)
			eventListener.onComplete();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		MLog.e(TAG, "Error retrieving stories: " + error.getMessage());
		// Clears the loading flag and passes Volley's message to onError; the list keeps what
		// loadData left, which is empty.
		setLoading(false);
		if (eventListener != null)
			eventListener.onError(error.getMessage());
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isLoading() {
		return isLoading;
	}
}
