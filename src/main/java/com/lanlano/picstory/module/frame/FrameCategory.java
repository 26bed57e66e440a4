/*
 * Gson model of one frame category: its id, caption and frames, with the thumbnail address derived
 * from the id.
 */
package com.lanlano.picstory.module.frame;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

import java.util.ArrayList;
import java.util.List;

public class FrameCategory {

	@SerializedName("id")
	private String id;

	@SerializedName("Caption")
	private String caption;

	/**
	 * Empty by default, so a category read without "frames" still returns a list.
	 */
	@SerializedName("frames")
	private List<Frame> frames = new ArrayList<Frame>();

	public FrameCategory(String id, String caption, List<Frame> frames) {
		this.id = id;
		this.caption = caption;
		this.frames = frames;
	}

	public String getCategoryId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public List<Frame> getFrames() {
		return frames;
	}

	/**
	 * For example, id "3" gives FRAME_CAT_BASE_URL + "3.png".
	 */
	public String getThumbnailUrl() {
		return URLConsts.FRAME_CAT_BASE_URL + id + ".png";
	}
}
