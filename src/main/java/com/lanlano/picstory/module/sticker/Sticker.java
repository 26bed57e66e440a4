/*
 * Sticker data read by Gson, where the JSON "id" maps to the final uniqueId; that id also names
 * the PNG under the sticker base URL.
 */
package com.lanlano.picstory.module.sticker;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

public class Sticker {

	@SerializedName("id")
	private final String uniqueId;

	public int width;
	public int x;
	public int y;
	public int rotation;

	public Sticker(String id) {
		this.uniqueId = id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getStickerImageUrl() {
		return URLConsts.STICKER_BASE_URL + uniqueId + ".png";
	}

}
