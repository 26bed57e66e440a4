/*
 * Gson data object for one filter entry in filters.json, with each field filled from the
 * capitalized key in its SerializedName. FilterSelection2 shows its caption and builds a thumbnail
 * URL from its thumbnail name, and the whole object is passed to ImageFilter.effect.
 */
package com.lanlano.picstory.module.filter;

import com.google.gson.annotations.SerializedName;

public class Filter {
	@SerializedName("Caption")
	private String caption;
	@SerializedName("Index")
	private int index = 0;
	@SerializedName("Overlay")
	private String overlay;
	@SerializedName("Opacity")
	private int opacity;
	@SerializedName("Thumbnail")
	private String thumbnail;

	/**
	 * Gson can build instances through this no-argument constructor; fields whose keys are absent
	 * from the JSON keep their defaults.
	 */
	public Filter() {
		this.index = 0;
	}

	public Filter(String caption, int index, String thumbnail, String overlay,
			int opacity) {
		this.caption = caption;
		this.index = index;
		this.thumbnail = thumbnail;
		setOverlay(overlay);
		setOpacity(opacity);
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public String getCaption() {
		return this.caption;
	}

	public int getIndex() {
		return this.index;
	}

	public void setOverlay(String overlay) {

		this.overlay = overlay;
	}

	public String getOverlay() {
		return this.overlay;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public int getOpacity() {
		return this.opacity;
	}


}
