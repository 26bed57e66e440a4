/*
 * Gson model of one upload queue entry. Each field is kept as a string and reaches the multipart
 * body under the same name it has in JSON.
 */
package com.lanlano.picstory.module.post;

import com.google.gson.annotations.SerializedName;

/**
 * One queued photo upload: the JPEG file and the fields sent with it to photo/postPhotoV2. The
 * queue is kept as a Gson list in the "pref" preferences under "data" until UploadService has
 * posted each entry.
 */
public class UploadData {
	/**
	 * Path of the JPEG on the device; UploadService reads it to send the photo and deletes it once
	 * the server has answered.
	 */
	@SerializedName("file")
	private String file;
	@SerializedName("caption")
	private String caption;
	@SerializedName("uniqueID")
	private String uniqueID;
	/**
	 * Kept as a string and sent as form text without conversion; postToTwitter and isPublic work
	 * the same way.
	 */
	@SerializedName("postToFacebook")
	private String postToFacebook;
	@SerializedName("postToTwitter")
	private String postToTwitter;
	/**
	 * "public" is a Java keyword, so the field is named isPublic and mapped with SerializedName.
	 */
	@SerializedName("public")
	private String isPublic;
	/**
	 * The session stored with the entry is the one sent, even if the owner's session has changed
	 * since.
	 */
	@SerializedName("sessionID")
	private String sessionID;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getPostToFacebook() {
		return postToFacebook;
	}

	public void setPostToFacebook(String postToFacebook) {
		this.postToFacebook = postToFacebook;
	}

	public String getPostToTwitter() {
		return postToTwitter;
	}

	public void setPostToTwitter(String postToTwitter) {
		this.postToTwitter = postToTwitter;
	}

	public String getPublic() {
		return isPublic;
	}

	public void setPublic(String isPublic) {
		this.isPublic = isPublic;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
}
