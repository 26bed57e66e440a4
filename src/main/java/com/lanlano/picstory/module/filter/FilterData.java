/*
 * Root object that Gson builds from filters.json; FilterManager takes the category list from its
 * "FilterCategories" key.
 */
package com.lanlano.picstory.module.filter;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FilterData {

	@SerializedName("FilterCategories")
	private List<FilterCategory> filterCategories = new ArrayList<FilterCategory>();

	public FilterData(List<FilterCategory> filterCategories) {
		super();
		this.filterCategories = filterCategories;
	}

	public List<FilterCategory> getFilterCategories() {
		return filterCategories;
	}

}
