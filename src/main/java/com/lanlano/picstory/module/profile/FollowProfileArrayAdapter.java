/*
 * Shows a grid of user avatars for one user's following list (flag 0) or followers list (flag 1),
 * loaded page by page through ProfileManager. retrieveData clears the list, fills it with six null
 * placeholders drawn as grey tiles and calls loadData, which asks for the first page with end
 * index "0". Later calls to loadData page on from the followID of the last loaded user. The
 * adapter itself receives the Volley response or error, drops the placeholders on the first reply,
 * appends the users and reports onStart, onComplete or onError to the optional
 * AsyncTaskEventListener. The isLoading flag stops loadData from starting a second request while
 * one is pending.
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
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.module.user.User;
import com.lanlano.picstory.module.user.UsersData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its own User list rather than using ArrayAdapter's storage; getCount, getView and getStory
 * read only that list.
 */
public class FollowProfileArrayAdapter extends ArrayAdapter<String> implements Response.Listener<UsersData>, Response.ErrorListener {

    private final String TAG = getClass().getSimpleName();
    private LayoutInflater mInflater;

    private final List<User> stories = new ArrayList<User>();

    /**
     * The followID of the last loaded user, sent as the paging cursor; "0" asks for the first
     * page.
     */
    private String endIndex = "0";
    private boolean isLoading;
    private AsyncTaskEventListener eventListener;

    private Context context;
    private Activity mActivity;
    /**
     * 0 selects the following list and 1 the followers list; any other value sends no request.
     */
    private int FLAG = 0;

    private String userID;

    int item_size;

    /**
     * True from retrieveData until the first reply or error arrives. While it is set, the list
     * holds only null placeholders, so loadData must not read a followID from it.
     */
    boolean requestForFirstItem = false;

    public FollowProfileArrayAdapter(Context context,
                                     AsyncTaskEventListener listener, Activity activity, String userID, int itemSize, int flag) {
        super(context, R.layout.story_photo_item);
        this.context = context;
        mActivity = activity;
        this.userID = userID;
        item_size = itemSize;
        FLAG = flag;
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (listener != null) {
            addAsyncTaskEventListener(listener);
        }
    }

    /**
     * Builds a following-mode adapter with no listener, activity or user id.
     */
    public FollowProfileArrayAdapter(Context context, int itemSize) {
        this(context, null, null, null, itemSize,0);

        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setItemSize(int itemSize) {
        item_size = itemSize;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder viewHolder;
        if (v == null) {
            v = mInflater.inflate(R.layout.story_photo_item, null);
            // The square size is applied only when a cell is inflated; recycled cells keep the
            // size they were made with, so setItemSize affects only cells inflated afterwards.
            v.setLayoutParams(new AbsListView.LayoutParams(item_size, item_size));
            viewHolder = new ViewHolder();
            viewHolder.mContent = v.findViewById(R.id.content);
            viewHolder.photo = (NetworkImageView) v.findViewById(R.id.photo);
            viewHolder.photo.setDefaultImageResId(R.mipmap.placeholder_profile);
            viewHolder.photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        User story = stories.get(position);
        if (story != null) {
            // Users with an avatar id use the current thumbnail URL; the rest fall back to the old
            // one.
            String url = story.getAvatarID() != null ? story.getAvatarUserThumbnailUrl() : story.getOldAvatarUserThumbnailUrl();

            viewHolder.mContent.setVisibility(View.VISIBLE);
            viewHolder.photo.setImageUrl(url, VolleyImageCacheManager.getInstance().getImageLoader());

        } else {
            // Null entries are the placeholders added by retrieveData: the content is hidden, and
            // the cell's image URL is replaced before the grey colour is set on it.
            viewHolder.mContent.setVisibility(View.GONE);
            viewHolder.photo.setDefaultImageResId(R.color.dark_grey);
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
     * Clears the loading flag even when newData is empty, so a later loadData can run.
     */
    public void add(List<User> newData) {
        isLoading = false;
        if (!newData.isEmpty()) {
            stories.addAll(newData);
            notifyDataSetChanged();
        }
    }

    public User getStory(int position) {
        return stories.get(position);
    }

    public void retrieveData(int mode) {
        stories.clear();

        // With no connection the list stays empty, the listener gets onError with the
        // no-connection text, and a popup is shown over mActivity.
        if (Tools.checkInternetConnection(context)) {
            requestForFirstItem = true;
            // Six placeholders give the grid something to draw until the first page arrives.
            for (int i = 0; i < 6; ++i) {
                stories.add(null);
            }
            notifyDataSetChanged();
            loadData();
        } else {
            isLoading = false;
            notifyDataSetChanged();
            if (eventListener != null) {
                eventListener.onError(context
                        .getString(R.string.noconnection));
            }
            Tools.showPopupWindow(mActivity);
        }
    }

    public void loadData() {
        if (!isLoading) {
            isLoading = true;
            if (!(requestForFirstItem) && getCount() > 0) {

                // Example: with 20 users loaded and a last followID of "512", the next page is
                // requested after "512".
                endIndex = getStory(getCount() - 1).getFollowID();
            } else {
                endIndex = "0";
            }
            if(FLAG==0){
                ProfileManager.getFollowing(this, this, userID, endIndex);
            }else if(FLAG==1){
                ProfileManager.getFollowers(this, this, userID, endIndex);
            }
            if (eventListener != null) {
                eventListener.onStart();
            }
            Log.v(getClass().toString(), "Load more stories ->" + getCount() + " -- " + endIndex);
        }
    }

    public void addAsyncTaskEventListener(AsyncTaskEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void onResponse(UsersData response) {
        // The flag is saved before it is cleared, so onComplete can report whether this reply was
        // the first page.
        boolean update = requestForFirstItem;
        if (requestForFirstItem) {
            requestForFirstItem = false;
            stories.clear();
            notifyDataSetChanged();
        }
        if (response != null) {
            // A status other than "OK" adds nothing, but the placeholders are already gone and the
            // listener still receives onComplete.
            if (response.getStatus().equals("OK")) {
                stories.addAll(response.getUsers());
                notifyDataSetChanged();
                Log.v(TAG, "New stories retrieved");
            }
        }
        isLoading = false;
        if (eventListener != null) {
            eventListener.onComplete(update);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error retrieving stories: " + error.getMessage());
        // A failed first load also removes the placeholders, which leaves an empty grid.
        if (requestForFirstItem) {
            requestForFirstItem = false;
            stories.clear();
            notifyDataSetChanged();
        }
        isLoading = false;
        if (eventListener != null) {
            eventListener.onError(error.getMessage());
        }
    }

    static class ViewHolder {

        View mContent;
        NetworkImageView photo;
    }
}
