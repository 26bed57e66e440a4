/*
 * Pages the comments of one photo into a list view. The adapter keeps its own comments list and
 * overrides getCount and getContext, so the ArrayAdapter base list is never filled. loadMoreData
 * asks CommentManager.getCommentsStories for the page after the last loaded comment and passes
 * this adapter as both response and error listener. onResponse appends the page, onErrorResponse
 * reports the failure, and both clear isLoading so only one request is in flight at a time.
 * getView starts the next load when a row near the end is bound, and the optional
 * AsyncTaskEventListener hears onStart, onComplete and onError.
 */
package com.lanlano.picstory.module.comment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.AsyncTaskEventListener;
import com.lanlano.picstory.common.util.Const;
import com.lanlano.picstory.common.util.MLog;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.module.profile.ProfileScreen;
import com.lanlano.picstory.module.user.Comment;
import com.lanlano.picstory.module.user.User;

import java.util.ArrayList;
import java.util.List;

public class CommentArrayAdapter extends ArrayAdapter<String> implements
        Response.Listener<com.lanlano.picstory.module.user.CommentData>, Response.ErrorListener {

    private final String TAG = getClass().getSimpleName();
    private List<Comment> comments = new ArrayList<Comment>();
    private LayoutInflater mInflater;
    /**
     * Static, so every construction reloads the font asset and all adapters share the face loaded
     * last.
     */
    private static Typeface mFace;
    /**
     * Incremented before each request and reset to 0 by retrieveData, so a fresh load always sends
     * page 1.
     */
    private int currentPage = 0;

    /**
     * Cursor sent as endIndex: the ID of the last comment held, or "0" when the list is empty.
     */
    private String endIndex = "0";
    /**
     * true while a page of data is being loaded
     */
    private boolean isLoading;

    private AsyncTaskEventListener eventListener;

    private String photoId;
    private Context context;
    /**
     * The photo ID set last, which the one-argument constructor reuses.
     */
    private static String lastPhotoId;

    public CommentArrayAdapter(Context context, AsyncTaskEventListener listener, String photoId) {
        super(context, R.layout.comment_list_row);
        // setPhotoId also records the ID in lastPhotoId. setContext must run before getContext is
        // called below, because the override returns this field and not the context given to
        // super.
        this.setPhotoId(photoId);
        this.setContext(context);
        mFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/archivonarrow-regular.otf");
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (listener != null)
            this.addAsyncTaskEventListener(listener);

        // The first page is requested while the constructor runs, so the listener's onStart fires
        // before the caller receives the adapter.
        loadMoreData();
    }

    public CommentArrayAdapter(Context context) {
        // Reuses the photo ID from the last adapter built or the last setPhotoId call; it is null
        // if neither has run.
        this(context, null, lastPhotoId);
    }

    /**
     * Load next page of data
     */
    private void loadMoreData() {
        // Does nothing while a request is pending, so repeated getView calls near the end send a
        // single request.
        if (!isLoading) {
            isLoading = true;
            currentPage++;
            if (this.getCount() > 0) {
                // With 20 comments held, the cursor becomes the ID of comments[19], so the next
                // page starts after it.
                endIndex = getComments(this.getCount() - 1).getID();
            } else {
                comments.clear();

                endIndex = "0";
            }

            if (Tools.checkInternetConnection(getContext())) {
                CommentManager.getCommentsStories(this, this, currentPage, getPhotoId(), endIndex);
                if (eventListener != null) {
                    eventListener.onStart();
                }
            } else {
                // No request was queued, so the flag is cleared at once to let a later getView
                // retry; onStart fires only when a request was actually queued.
                isLoading = false;
                if (eventListener != null) {
                    eventListener.onError(getContext().getString(R.string.noconnection));
                }
            }
        }
    }

    public void retrieveData() {
        // Clearing and notifying first empties the list on screen at once; currentPage 0 becomes 1
        // inside loadMoreData. If a request is still pending, loadMoreData sends nothing and the
        // pending response fills the emptied list.
        comments.clear();
        notifyDataSetChanged();
        currentPage =0;
        endIndex = "0";
        loadMoreData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // The prefetch check runs before binding, so scrolling into the last page of rows queues
        // the next page.
        if (shouldLoadMoreData(comments, position)) {
            loadMoreData();
        }

        ViewHolder viewHolder;
        // Views are looked up and styled only when a row is inflated; recycled rows bring their
        // ViewHolder in the tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.comment_list_row, null);

            viewHolder = new ViewHolder();
            viewHolder.photo = (RoundedImageView) v
                    .findViewById(R.id.ivAvatar);
            viewHolder.photo.setDefaultImageResId(R.mipmap.icon_profile_square);

            viewHolder.photo.setOval(true);
            viewHolder.photo.setBorderWidth(2);

            viewHolder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

            viewHolder.photo.setBorderColor(getContext()
                    .getResources().getColor(R.color.border));
            viewHolder.photo.setCornerRadius(3);

            viewHolder.textView = (AllTextView) v
                    .findViewById(R.id.txtName);
            viewHolder.textView.setTypeface(mFace, Typeface.BOLD);


            viewHolder.textcomments = (AllTextView) v
                    .findViewById(R.id.txtcomments);
            viewHolder.textcomments.setTypeface(mFace, Typeface.NORMAL);
            viewHolder.sticker = (NetworkImageView) v
                    .findViewById(R.id.sticker);
            viewHolder.sticker.setDefaultImageResId(R.mipmap.thumbnail);

            viewHolder.texttime = (AllTextView) v
                    .findViewById(R.id.txtTime);
            viewHolder.texttime.setTypeface(mFace, Typeface.NORMAL);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }


        final Comment comment = comments.get(position);
        String avatarUrl;
        if (comment != null) {
            try {
                // An empty nickname shows the picstoryuser string. Any exception while reading the
                // name is dropped, and the row keeps its previous text.
                if (!comment.getUser().getNickName().equals("")) {
                    viewHolder.textView.setText(Html.fromHtml(comment.getUser().getNickName()));
                } else {
                    viewHolder.textView.setText(context.getResources().getString(R.string.picstoryuser));
                }
            } catch (Exception e) {
            }
            // Visibility is set in both branches because a recycled row may still carry the
            // previous comment's state.
            if (comment.getComment() != null && comment.getComment().length() > 0) {
                viewHolder.textcomments.setVisibility(View.VISIBLE);
                viewHolder.textcomments.setText(Tools.processEmojiToSpannableString(getContext(), comment.getComment(), (int) viewHolder.textcomments.getTextSize()));
            } else {
                viewHolder.textcomments.setVisibility(View.GONE);
            }
            viewHolder.texttime.setText("" + Tools.getDate(comment.getCreatedAt()));
            // If the user has an avatar ID, the new thumbnail URL is used; otherwise the old one
            // is used.
            if (comment.getUser().getAvatarID() != null) {
                avatarUrl = comment.getUser().getAvatarUserThumbnailUrl();
            } else {
                avatarUrl = comment.getUser().getOldAvatarUserThumbnailUrl();
            }
            viewHolder.photo.setImageUrl(avatarUrl,
                    VolleyImageCacheManager.getInstance().getImageLoader());
            // A sticker shows only when its ID is non-null, non-empty and not the text "null" in
            // any letter case.
            if (comment.getStickerID() != null && comment.getStickerID().length() > 0 && !comment.getStickerID().equalsIgnoreCase("null")) {
                viewHolder.sticker.setVisibility(View.VISIBLE);
                viewHolder.sticker.setImageUrl(comment.getStickerUrl(),
                        VolleyImageCacheManager.getInstance().getImageLoader());
            } else {
                viewHolder.sticker.setVisibility(View.GONE);
            }
            // The listener is set on every bind so that a recycled row opens the profile for the
            // comment it now shows.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showProfileScreen(comment);
                }
            });
        }


        return v;

    }

    @Override
    public int getCount() {
        return comments.size();
    }


    /**
     * Clears isLoading even for an empty list, but notifies only when something was appended.
     */
    public void add(List<Comment> newData) {
        this.isLoading = false;
        if (!newData.isEmpty()) {
            comments.addAll(newData);
            notifyDataSetChanged();
        }
    }

    private boolean shouldLoadMoreData(List<Comment> data, int position) {
        // With a page size of 10 and 25 comments held, positions 16 to 24 qualify because each is
        // greater than 15; when the list is empty, every position qualifies.
        boolean requestMoreData = position > data.size() - Const.PAGE_SIZE;
        if (requestMoreData && !isLoading) {
            return true;
        }

        return false;
    }

    /**
     * Return the comment at the specified location of the data set.
     *
     * @param position Position of the item to return.
     * @return The comment at the specified position of the data set.
     */
    public Comment getComments(int position) {
        return comments.get(position);
    }

    /**
     * Set the AsyncTaskEventListener of the adapter. This way the adapter will notify its listener
     * whenever a loadMoreData() event has started or finished.
     */
    public void addAsyncTaskEventListener(AsyncTaskEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void onResponse(com.lanlano.picstory.module.user.CommentData response) {
        // Comments are appended only when the response and its list are present, the status is
        // "OK" and the list is non-empty. isLoading is still cleared and onComplete fired in every
        // case, so a bad response also ends the load.
        if (response != null) {
            if (response.getComment() != null) {
                MLog.i(TAG, "New Comments retrieved");
                if (response.getStatus().equals("OK")) {
                    if (response.getComment() != null && !response.getComment().isEmpty()) {
                        this.comments.addAll(response.getComment());
                        notifyDataSetChanged();
                    }
                }
            }
        }

        this.isLoading = false;
        if (eventListener != null) {
            eventListener.onComplete();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the flag lets the next scroll near the end retry; closeProgressBar is called on
        // PhotoDetailScreen.mPhotoDetailScreen before the listener gets the error message.
        this.isLoading = false;
        PhotoDetailScreen.mPhotoDetailScreen.closeProgressBar();
        MLog.e(TAG, "Error retrieving comments: " + error.getMessage());
        if (eventListener != null) {
            eventListener.onError(error.getMessage());
        }

    }

    private void showProfileScreen(Comment comment) {
        if (comment != null) {
            // Only the ID and nickname are copied into a new User, which goes to ProfileScreen
            // under the "y" extra.
            User user = new User();
            user.setID(comment.getUser().getID());
            user.setNickName(comment.getUser().getNickName());

            Intent intent = new Intent(getContext(), ProfileScreen.class);
            intent.putExtra("y", user);

            getContext().startActivity(intent);
        }
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {

        RoundedImageView photo;
        AllTextView textView;
        NetworkImageView sticker;

        AllTextView textcomments;
        AllTextView texttime;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        // Also updates the static lastPhotoId read by the one-argument constructor.
        this.photoId = photoId;
        lastPhotoId = photoId;
    }

    @Override
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
