/*
 * Feeds a list or grid of square photo thumbnails for one user's profile, fetching the photos from
 * the server page by page. retrieveData empties the list, shows six null placeholder cells and
 * calls loadData. loadData sends one request for the photos after the last shown photo's ID, with
 * this adapter as both the success and the error listener. onResponse and onErrorResponse drop the
 * placeholders on the first page, append any results, clear isLoading and report to the optional
 * AsyncTaskEventListener. The Activity used for dialogs lives in a static field, so every instance
 * shares whichever one was set last.
 */
package com.lanlano.picstory.module.profile;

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
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.story.Photo;
import com.lanlano.picstory.module.story.PhotosData;

import java.util.ArrayList;
import java.util.List;

public class ProfileArrayAdapter extends ArrayAdapter<String> implements Response.Listener<PhotosData>, Response.ErrorListener {
    private final String TAG = getClass().getSimpleName();
    /**
     * Backing list for getCount and getView; it may hold null entries, which getView draws as grey
     * placeholder cells.
     */
    private final List<Photo> stories = new ArrayList<Photo>();
    private LayoutInflater mInflater;
    private AsyncTaskEventListener eventListener;
    /**
     * True while a request is outstanding; loadData refuses to start another until a response or
     * an error clears it.
     */
    private boolean isLoading;
    /**
     * Set once the server answers that no photos are left; only retrieveData clears it again.
     */
    private boolean isEnded = false;
    private String endIndex = "0";
    private static Activity mActivity;
    /**
     * Position drawn as selected; -1 means no selection, and then each cell keeps whatever
     * selected state it already has.
     */
    public int mSelectedItemPosition = -1;
    private boolean mShowProgressbar = false;
    private String userID;
    /**
     * True from retrieveData until the first response or error, marking that stories holds
     * placeholders and that the request must start from "0".
     */
    boolean requestForFirstItem = false;
    private Context context;
    /**
     * Width and height in pixels given to each newly inflated cell.
     */
    int item_size;

    public ProfileArrayAdapter(Context context, AsyncTaskEventListener eventListener,
                               Activity mActivity, String userID, int sz) {
        super(context, R.layout.story_photo_item);
        this.context = context;
        this.userID = userID;
        setActivity(mActivity);
        item_size = sz;
        if (null != eventListener) {
            addAsyncTaskEventListener(eventListener);
        }
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ProfileArrayAdapter(Context context, int sz) {
        this(context, null, null, null, sz);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Affects only cells inflated afterwards, since recycled views keep the layout parameters set
     * when they were created.
     */
    public void setItemSize(int sz)
    {
        item_size = sz;
    }

    static class ViewHolder {
        NetworkImageView photo;
        View content;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        View v = convertView;
        if (null == v) {
            v = mInflater.inflate(R.layout.story_photo_item, null);
            v.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size));
            viewHolder = new ViewHolder();
            viewHolder.photo = (NetworkImageView) v.findViewById(R.id.photo);
            viewHolder.photo.setDefaultImageResId(R.mipmap.thumbnail);
            viewHolder.content = v.findViewById(R.id.content);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        if (mSelectedItemPosition != -1) {
            boolean isSelected = position == mSelectedItemPosition;
            viewHolder.content.setSelected(isSelected);
        }
        // Null entries are the placeholders added by retrieveData.
        Photo story = stories.get(position);
        if (null != story) {
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.photo.setImageUrl(story.getThumbnailImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader());
        } else {
            // placeholder cell while the first page is loading
            viewHolder.content.setVisibility(View.GONE);
            viewHolder.photo.setDefaultImageResId(R.color.dark_grey);
            // Giving a URL that differs from the recycled cell's previous one makes
            // NetworkImageView drop that earlier load, so an old thumbnail does not land in a
            // placeholder.
            viewHolder.photo.setImageUrl("null", VolleyImageCacheManager.getInstance().getImageLoader());
            viewHolder.photo.setImageResource(R.color.dark_grey);
        }
        return v;
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    /**
     * Appends a page supplied by the caller; isLoading is cleared even when the page is empty, but
     * the view is refreshed only if something was added.
     */
    public void add(List<Photo> newData) {
        isLoading = false;
        if (!newData.isEmpty()) {
            stories.addAll(newData);
            notifyDataSetChanged();
        }
    }

    private boolean shouldLoadMoreData(List<Photo> data, int position) {
        // True for the last five positions: with 20 items, 20 - 6 = 14, so positions 15 to 19
        // qualify, and only while no request is running.
        boolean lastItem = position > (data.size() - 6);
        return lastItem && !isLoading;
    }

    public Photo getStory(int position) {
        return stories.get(position);
    }

    public void retrieveData(int mode, boolean showProgressbar) {
        // Resets paging, so earlier photos and the end flag are discarded before anything is
        // fetched.
        stories.clear();
        isEnded = false;
        mShowProgressbar = showProgressbar;
        if (Tools.checkInternetConnection(context)) {
            if (mShowProgressbar) {
                Tools.showCancelableProgressDialog(getActivity().getResources().getString(R.string.pleasewait), getActivity());
            }
            // Makes loadData ask from "0" and makes the first callback clear the six placeholders.
            requestForFirstItem = true;
            for (int i=0;i<6;i++)
            {
                stories.add(null);
            }
            notifyDataSetChanged();
            loadData();
        } else {
            // Without a connection no request is sent, so the loading flag is cleared here and the
            // listener receives the no-connection message instead.
            isLoading = false;
            notifyDataSetChanged();
            if (null != eventListener) {
                eventListener.onError(context.getString(R.string.noconnection));
            }
            Tools.showPopupWindow(getActivity());
        }
    }

    public void loadData() {
        // At most one request in flight; after the server reports "Photos Not Found" no further
        // page is requested until retrieveData starts again.
        if (isLoading || isEnded) {
            return;
        } else {
            isLoading = true;
        }
        // Later pages continue from the ID of the last photo held. The requestForFirstItem check
        // keeps this from reading a null placeholder, and an empty list also starts from "0".
        if (!requestForFirstItem && getCount() > 0) {
            endIndex = getStory(getCount() - 1).getID();
        } else {
            endIndex = "0";
        }
        ProfileManager.getPhotosProfile(this, this, userID , endIndex);
        if (null != eventListener) {
            // onStart fires once the request is queued, not when it completes.
            eventListener.onStart();
        }
        Log.v(getClass().toString(), "Load more stories");
    }

    public void addAsyncTaskEventListener(AsyncTaskEventListener mEventListener) {
        this.eventListener = mEventListener;
    }

    @Override
    public void onResponse(PhotosData response) {
        // Captured before the flag is reset, so onComplete can tell the listener whether this
        // answer was the first page.
        boolean update = requestForFirstItem;
        if(requestForFirstItem) {
            requestForFirstItem = false;
            // Removes the placeholder cells before real photos are added.
            stories.clear();
            notifyDataSetChanged();
        }
        if (mShowProgressbar) {
            Tools.dismissProgressDialog();
        }
        if(response != null) {
            if (response.getStatus().equals("OK")) {
                stories.addAll(response.getPhotos());
                notifyDataSetChanged();
            } else {
                try
                {
                    // Any other error status leaves isEnded false, so paging may be tried again;
                    // the catch covers a missing error message.
                    if (response.getStatus().equals("ERROR") && response.getErrorMessage().equalsIgnoreCase("Photos Not Found")) {
                        isEnded = true;
                    }
                }
                catch (Exception e) {
                }
                Log.v(TAG,"Error Message 2 ->" + response.getErrorMessage());
            }
        }
        Log.v(TAG, "New profile Photos retrieved->");
        // Cleared on every response, including non-OK ones, so the next loadData can run.
        isLoading = false;
        if (null != this.eventListener) {
            this.eventListener.onComplete(update);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error retrieving stories: " + error.getMessage());
        // Placeholders are removed on failure too; isEnded stays unchanged, so a later loadData
        // asks for the same page again.
        if(requestForFirstItem) {
            requestForFirstItem = false;
            stories.clear();
            notifyDataSetChanged();
        }
        isLoading = false;
        if (mShowProgressbar) {
            Tools.dismissProgressDialog();
        }
        if (null != this.eventListener) {
            this.eventListener.onError(error.getMessage());
        }
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Writes the static field, so the newest caller replaces the Activity for all instances.
     */
    public static void setActivity(Activity mActivity) {
        ProfileArrayAdapter.mActivity = mActivity;
    }

}
