/*
 * Holds one photo record that Gson fills from JSON using the @SerializedName keys. Its full-size
 * and thumbnail image addresses are built from uniqueId, and after construction only the liked
 * flag can change.
 */
package com.lanlano.picstory.module.story;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;
import com.lanlano.picstory.module.user.User;

import java.io.Serializable;

public class Photo implements Serializable {

	/**
	 * Fixed so that instances serialized earlier can still be read back; changing it makes them
	 * unreadable.
	 */
	private static final long serialVersionUID = -1310905873784834048L;
	
	/**
	 * Server-side id; StoryArrayAdapter sends the last loaded photo's id as endIndex to fetch the
	 * next page.
	 */
	@SerializedName("id")
	private String id;
	
	/**
	 * Key for the image files; both image URL getters append it.
	 */
	@SerializedName("uniqueID")
	private String uniqueId;
	
	@SerializedName("user")
	private User user;
	
	@SerializedName("createdAt")
	private String createdAt;
	
	@SerializedName("caption")
	private String caption;
	
	@SerializedName("liked")
	private boolean liked;
	
	@SerializedName("likesCount")
	private int likesCount;
	
	@SerializedName("commentsCount")
	private int commentsCount;

	public Photo(String id, String uniqueId, User user, String createdAt, String caption, boolean liked, int likesCount, int commentsCount) {
		this.id = id;
		this.uniqueId = uniqueId;
		this.user = user;
		this.createdAt = createdAt;
		this.caption = caption;
		this.liked = liked;
		this.likesCount = likesCount;
		this.commentsCount = commentsCount;
	}

	/**
	 * @return the id
	 */
	public String getID() {
		return id;
	}

	/**
	 * @return the uniqueId
	 */
	public String getUniqueId() {
		return uniqueId;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @return the createdAt
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * @return the liked
	 */
	public boolean isLiked() {
		return liked;
	}
	
	/**
	 * Changes only the local flag; likesCount is left as it is, so any count shown must be
	 * adjusted separately.
	 */
	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	/**
	 * 
	 * @return Current likes count
	 */
	public int getLikesCount() {
		return likesCount;
	}
	
	public int getCommentsCount() {
		return commentsCount;
	}
	
	/**
	 * Plain string concatenation, so a null uniqueId yields the text "null" at the end of the
	 * address.
	 */
	public String getPhotoImageUrl() {
		return "http://photos.example/" + this.uniqueId;
	}
	
	/**
	 * Same scheme as the full-size image, using the thumbnail prefix from URLConsts;
	 * StoryArrayAdapter loads this one into each grid cell.
	 */
	public String getThumbnailImageUrl() {
		return URLConsts.PHOTO_THUMB_URL + this.uniqueId;
	}
	
}
