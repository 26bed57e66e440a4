/*
 * Gson model of the sticker catalogue response: a list of categories plus a status string and an
 * error message, mapped from the JSON keys named in the annotations.
 */
package com.lanlano.picstory.module.sticker;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StickerData {
	/**
	 * Starts as an empty list, but the constructor replaces it with whatever list is passed in.
	 */
	@SerializedName("categories")
	private List<StickerCategory> stickerCategories = new ArrayList<StickerCategory>();
	
	@SerializedName("status")
	private String status;
	
	@SerializedName("errorMessage")
	private String errorMessage;
	
	public StickerData(String status, List<StickerCategory> stickerCategories, String errorMessage) {
		this.status = status;
		this.stickerCategories = stickerCategories;
		this.errorMessage = errorMessage;
	}
	
	public List<StickerCategory> getStickerCategories() {
		return stickerCategories;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
