/*
 * Holds the selected photo URI strings; Gson writes them under the JSON key "Photos" when next()
 * builds the editor extra.
 */
package com.lanlano.picstory.module.gallery;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GalleryData {
	@SerializedName("Photos")
	private List<String> photos = new ArrayList<String>();
	public GalleryData(List<String> photos){
		this.photos = photos;
	}
	
	public List<String> getPhotos(){
		return photos;
	}
}
