/*
 * Gson data object for one category in filters.json: a caption, a thumbnail resource name that
 * FilterSelection2 resolves with getIdentifier, and the filters listed under "Filters".
 */
package com.lanlano.picstory.module.filter;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FilterCategory {

	@SerializedName("Caption")
	private String caption;
	@SerializedName("Thumbnail")
	private String thumbnail;
	@SerializedName("Filters")
	private List<Filter> filters = new ArrayList<Filter>();

	public FilterCategory(String caption, String thumbnail, List<Filter> filters) {
		super();
		this.caption = caption;
		this.thumbnail = thumbnail;
		this.filters = filters;
	}

	public String getCaption() {
		return caption;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Filter> getFilters() {
		return filters;
	}
}
