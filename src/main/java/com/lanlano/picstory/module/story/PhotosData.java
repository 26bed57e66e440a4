/*
 * Models one page response from the story endpoints. StoryArrayAdapter.onResponse appends photos
 * only when status is "OK", and treats status "ERROR" with message "Photos Not Found" as the end
 * of the feed.
 */
package com.lanlano.picstory.module.story;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PhotosData {
	
	@SerializedName("photos")
	private List<Photo> photos = new ArrayList<Photo>();
	
	@SerializedName("status")
	private String status;
	
	@SerializedName("errorMessage")
	private String errorMessage;

	/**
	 * Stores the given list reference as is, replacing the initial empty list, so a null argument
	 * leaves photos null.
	 */
	public PhotosData(String status, List<Photo> photos, String errorMessage) {
		this.status = status;
		this.photos = photos;
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the photos
	 */
	public List<Photo> getPhotos() {
		return photos;
	}
	
	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
}
