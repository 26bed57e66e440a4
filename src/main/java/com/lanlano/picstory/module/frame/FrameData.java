/*
 * Top-level answer of the frame list request: the categories, a status string and an error
 * message, all read as Gson gives them.
 */
package com.lanlano.picstory.module.frame;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the frame/getFrames response.
 */
public class FrameData {
	/**
	 * Empty by default, so a response without "categories" still yields a list.
	 */
	@SerializedName("categories")
	private List<FrameCategory> frameCategories = new ArrayList<FrameCategory>();

	/**
	 * The status is kept as the raw string the server sends; this class does not interpret it.
	 */
	@SerializedName("status")
	private String status;

	@SerializedName("errorMessage")
	private String errorMessage;

	public FrameData(String status, List<FrameCategory> frameCategories, String errorMessage) {
		this.status = status;
		this.frameCategories = frameCategories;
		this.errorMessage = errorMessage;
	}

	public List<FrameCategory> getFrameCategories() {
		return frameCategories;
	}

	public String getStatus() {
		return status;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
