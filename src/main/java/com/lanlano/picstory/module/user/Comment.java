/*
 * Holds one comment as Gson parses it from JSON through its SerializedName keys: its id, its
 * creation time as text, the comment text, a sticker id and the author as a User. Besides plain
 * getters, it builds two image URLs by appending ids to URLConsts prefixes.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

import java.io.Serializable;

public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;
    
    @SerializedName("createdAt")
    private String createdAt;
    
    @SerializedName("comment")
    private String comment;
    
    @SerializedName("stickerID")
    private String stickerID;
    
    @SerializedName("user")
    private User user;
    

    public Comment(String id, String createdAt, String comment, String stickerID, User user) {
    	this.id = id; 
    	this.createdAt = createdAt; 
    	this.comment = comment; 
    	this.stickerID = stickerID; 
    	this.user = user;
    }

    public String getID() {
        return id;
    }

    public String getStickerID() {
        return stickerID;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }

    public String getThumbnailImageUrl() {
        // Appends this comment's own id, not a photo or user id, to the photo thumbnail prefix.
        return URLConsts.PHOTO_THUMB_URL + id;
    }

    public String getStickerUrl() {
        return URLConsts.STICKER_BASE_URL + stickerID + ".png"; 
    }
    
    public String getComment() {
        return comment;
    }

    public User getUser() {
        return user;
    }
    
}
