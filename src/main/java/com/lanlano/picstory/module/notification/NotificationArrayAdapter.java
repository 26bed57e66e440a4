/*
 * Turns stored NotificationData records into list rows and routes taps to the right screen. Each
 * row keeps its child views in a ViewHolder stored in the view's tag, so recycled rows skip the
 * lookups. The type string (LIKE, COMMENT, ANNOUNCEMENT, FOLLOW), compared without case, picks the
 * title, body text, thumbnail and icon. It also picks the tap action: photo detail, profile, or an
 * announcement dialog shown through the NotificationManager passed to the constructor.
 */
package com.lanlano.picstory.module.notification;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.lanlano.picstory.R;
import com.lanlano.picstory.common.util.Tools;
import com.lanlano.picstory.common.util.VolleyImageCacheManager;
import com.lanlano.picstory.common.view.AllTextView;
import com.lanlano.picstory.common.view.RoundedImageView;
import com.lanlano.picstory.module.comment.PhotoDetailScreen;
import com.lanlano.picstory.module.profile.ProfileScreen;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotificationArrayAdapter extends ArrayAdapter<NotificationData> {

    private Context mContext;
    private NotificationManager nm;

    /**
     * Static, so it is shared by every adapter instance and replaced by each constructor with the
     * newest context's inflater.
     */
    private static LayoutInflater mInflater;

    public NotificationArrayAdapter(Context context, List<NotificationData> objects, NotificationManager nm) {
        // The layout resource is 0 because getView inflates notification_row itself rather than
        // using ArrayAdapter's default view.
        super(context, 0, objects);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.nm = nm;
    }

    static class ViewHolder {
        RoundedImageView ivAvatar;
        AllTextView tvNickname;
        AllTextView tvComment;
        AllTextView tvTime;
        NetworkImageView ivPhoto;
        ImageView ivIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;

        // Avatar styling and default images are set only when a row is first inflated; recycled
        // rows keep that setup.
        if (v == null) {
            v = mInflater.inflate(R.layout.notification_row, null);
            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (RoundedImageView) v.findViewById(R.id.ivavatar);
            viewHolder.ivAvatar.setDefaultImageResId(R.mipmap.icon_profile_square);
            viewHolder.ivAvatar.setOval(true);
            viewHolder.ivAvatar.setBorderWidth(2);
            viewHolder.ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.ivAvatar.setBorderColor(mContext.getResources().getColor(R.color.border));
            viewHolder.ivAvatar.setCornerRadius(3);
            viewHolder.tvNickname = (AllTextView) v.findViewById(R.id.tvnickname);
            viewHolder.tvComment = (AllTextView) v.findViewById(R.id.tvcomment);
            viewHolder.tvTime = (AllTextView) v.findViewById(R.id.tvtime);
            viewHolder.ivPhoto = (NetworkImageView) v.findViewById(R.id.ivphoto);
            viewHolder.ivPhoto.setDefaultImageResId(R.mipmap.thumbnail);
            viewHolder.ivIcon = (ImageView) v.findViewById(R.id.ivicon);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        final NotificationData nd = getItem(position);

        // A null item leaves the row as it was and returns it without a click listener change.
        if (nd != null) {
            // Visibility is reset on every bind because a recycled row may still have these views
            // hidden from an earlier ANNOUNCEMENT row.
            viewHolder.tvComment.setVisibility(View.VISIBLE);
            viewHolder.ivPhoto.setVisibility(View.VISIBLE);

            if(nd.type.equalsIgnoreCase("ANNOUNCEMENT")){
                viewHolder.tvNickname.setText(mContext.getResources().getString(R.string.new_announcement));
            }else{
                // A null or empty nickname clears the text so a recycled row does not show the
                // previous user's name; otherwise the name is rendered as HTML.
                if(nd.nickname == null || nd.nickname.length()==0){
                    viewHolder.tvNickname.setText("");
                }else{
                    viewHolder.tvNickname.setText(Html.fromHtml(nd.nickname));
                }
            }

            if (nd.type.equalsIgnoreCase("LIKE")) {
                viewHolder.tvComment.setText(nd.message);
                viewHolder.ivPhoto.setImageUrl(nd.getThumbNailPhotoImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader());
                viewHolder.ivIcon.setImageResource(R.mipmap.icon_likethisphoto);
            } else if (nd.type.equalsIgnoreCase("COMMENT")) {
                viewHolder.tvComment.setText(nd.message);
                viewHolder.ivPhoto.setImageUrl(nd.getThumbNailPhotoImageUrl(), VolleyImageCacheManager.getInstance().getImageLoader());
                viewHolder.ivIcon.setImageResource(R.mipmap.icon_commentedthisphoto);
            }else if (nd.type.equalsIgnoreCase("ANNOUNCEMENT")) {
                viewHolder.tvComment.setVisibility(View.GONE);
                viewHolder.ivPhoto.setVisibility(View.GONE);
                viewHolder.ivIcon.setImageResource(R.mipmap.icon_announcement);
            }else if (nd.type.equalsIgnoreCase("FOLLOW")) {
                viewHolder.tvComment.setText(nd.message);
                // FOLLOW rows show a message but no photo thumbnail.
                viewHolder.ivPhoto.setVisibility(View.GONE);
                viewHolder.ivIcon.setImageResource(R.mipmap.icon_followedthisperson);
            }

            String sTime = formatTime(nd.date);
            // Shows the time as a relative string from Tools.getDifference, rendered as HTML;
            // formatTime returns "" on failure.
            viewHolder.tvTime.setText(Html.fromHtml(sTime));

            // A non-null avatar id picks the current thumbnail base. When it is null,
            // getOldAvatarImageUrl finds the same null id and yields the old base followed by
            // "null".
            String s = (nd.getAvatarID() != null) ? nd.getAvatarImageUrl() : nd.getOldAvatarImageUrl();
            viewHolder.ivAvatar.setImageUrl(s, VolleyImageCacheManager.getInstance().getImageLoader());

            // The listener is set again on every bind so that it captures this position's item,
            // not the one a recycled row showed before.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openIntent(nd);
                }
            });
        }

        return v;
    }

    /**
     * Copies the date through a Calendar and measures it against now; a null date throws inside
     * the try and the method returns "".
     */
    private String formatTime(Date date) {
        String difference = "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            difference = Tools.getDifference(cal.getTime(), new Date(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return difference;
    }

    /**
     * LIKE and COMMENT both open PhotoDetailScreen and FOLLOW opens ProfileScreen, each with the
     * whole record as the "x" extra; ANNOUNCEMENT opens no activity and shows the url in
     * NotificationManager's dialog.
     */
    private void openIntent(NotificationData notificationData) {
        if (notificationData.type.equalsIgnoreCase("LIKE")) {
            Intent intent = new Intent(mContext, PhotoDetailScreen.class);
            intent.putExtra("x", notificationData);
            mContext.startActivity(intent);
        } else if (notificationData.type.equalsIgnoreCase("COMMENT")) {
            Intent intent = new Intent(mContext, PhotoDetailScreen.class);
            intent.putExtra("x", notificationData);
            mContext.startActivity(intent);
        }else if (notificationData.type.equalsIgnoreCase("ANNOUNCEMENT")) {
        	nm.popAnnouncement(notificationData.url);
        }else if (notificationData.type.equalsIgnoreCase("FOLLOW")) {
        	Intent intent = new Intent(mContext, ProfileScreen.class);
            intent.putExtra("x", notificationData);
            mContext.startActivity(intent);
        }
    }
}
