/*
 * Gson model for a sticker category: the JSON keys "id", "Caption" and "stickers" fill the fields,
 * and the id names the thumbnail PNG under the category base URL.
 */
package com.lanlano.picstory.module.sticker;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

import java.util.ArrayList;
import java.util.List;

public class StickerCategory {

	@SerializedName("id")
	private String id;
	
	@SerializedName("Caption")
	private String caption;

	@SerializedName("stickers")
	private List<Sticker> stickers = new ArrayList<Sticker>();
	
	/**
	 * Categories built with this constructor get a caption and list, but their id is never set.
	 */
	public StickerCategory(String caption, List<Sticker> stickers) {
		this.caption = caption;
		this.stickers = stickers;
	}

	public String getCategoryId() {
		return id;
	}

	public String getCaption() {
		return caption;
	}

	public List<Sticker> getStickers() {
		return stickers;
	}

	public String getThumbnailUrl() {
		return URLConsts.STICKER_CAT_BASE_URL+id+".png";
	}
}
