/*
 * Lazily created singleton that parses assets/filters.json with Gson on the first getCategories
 * call and keeps the parsed result. getFilters indexes the list that getCategories stored, so
 * getCategories must run first. applyFilter passes the work to ImageFilter.effect.
 */
package com.lanlano.picstory.module.filter;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FilterManager {

	private List<FilterCategory> mCategories = null;

	private static FilterManager mInstance = null;
	private FilterData mFilterData;

	private FilterManager() {
	}

	public static FilterManager getInstance() {
		if (mInstance == null)
			mInstance = new FilterManager();
		return mInstance;
	}

	public List<FilterCategory> getCategories(Context c) {
		if (mFilterData == null) {
			readJson(c);
		}
		if (mFilterData != null)
			mCategories = mFilterData.getFilterCategories();
		return mCategories;
	}

	/**
	 * categoryId is a position in the category list. An out-of-range value throws from List.get,
	 * and the method returns null while nothing is loaded.
	 */
	public List<Filter> getFilters(int categoryId) {
		List<Filter> filters = null;
		if (mFilterData != null) {
			FilterCategory category = mCategories.get(categoryId);
			filters = category.getFilters();
		}
		return filters;
	}

	public Bitmap applyFilter(Context context, Bitmap srcBmp, Filter filter) {
		return ImageFilter.effect(context, srcBmp, filter);
	}

	// get filter from json data
	public void readJson(Context c) {
		try {
			InputStream is = c.getAssets().open("filters.json");
			// The value of available() is taken as the whole asset length, and one read fills the
			// buffer. The bytes are then decoded with the platform default charset.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

			String json = new String(buffer);
			Gson gson = new Gson();
			mFilterData = gson.fromJson(json, FilterData.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
