/*
 * A notification record that is both an ORMLite row and a Serializable intent extra (passed as "x"
 * to the detail and profile screens). Fields are package-private so the adapter and manager read
 * them directly. The URL getters append stored ids to the base URLs in URLConsts.
 */
package com.lanlano.picstory.module.notification;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.lanlano.picstory.common.util.URLConsts;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled in by the database when the row is created, so a new record has no id until
     * dao.create runs.
     */
    @DatabaseField(generatedId = true)
    int id;
    @DatabaseField
    Date date;
    @DatabaseField
    String type;
    @DatabaseField
    String uniqueid;
    @DatabaseField
    String photoid;
    @DatabaseField
    String coverid;
    @DatabaseField
    String userid;
    @DatabaseField
    String nickname;
    @DatabaseField
    String avatarID;
    @DatabaseField
    String oldAvatarID;
    @DatabaseField
    String message;
    @DatabaseField
    String url;
    @DatabaseField
    String asset;
    @DatabaseField
    boolean readstate;

    /**
     * No-argument constructor used by ORMLite to rebuild rows by reflection; other code in this
     * package fills the fields.
     */
    NotificationData() {
        // for ormlite
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id);
        // Prints only id and date, with milliseconds, using a US-locale formatter built on each
        // call.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S", Locale.US);
        sb.append(", ").append("date=").append(dateFormatter.format(date));
        return sb.toString();
    }

    public String getAvatarImageUrl() {
        // Plain concatenation, so a null avatarID produces the base followed by the text "null".
        return URLConsts.PHOTO_THUMB_URL + avatarID;
    }

    public String getOldAvatarImageUrl() {
        String s;
        // Only a non-empty avatarID is appended; otherwise the literal "null" is appended to the
        // old base.
        if (avatarID != null && avatarID.length() > 0) {
            s = URLConsts.OLD_PHOTO_THUMB_URL + avatarID;
        } else {
            Log.d("xxx", "avatar empty ? ");
            s = URLConsts.OLD_PHOTO_THUMB_URL + "null";
        }
        return s;
    }

    public String getThumbNailPhotoImageUrl() {
        // Built from uniqueid, not photoid.
        return URLConsts.PHOTO_THUMB_URL + uniqueid;
    }

    public Date getDate() {
        return date;
    }

    public String getType() {
        return type;
    }

    public String getUniqueID() {
        return uniqueid;
    }

    public String getPhotoID() {
        return photoid;
    }

    public String getCoverID() {
        return coverid;
    }

    public String getUserID() {
        return userid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarID() {
        return avatarID;
    }

    public String getOldAvatarID() {
        return oldAvatarID;
    }

}
