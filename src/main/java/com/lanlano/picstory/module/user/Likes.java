/*
 * Represents one like as an id plus the User who liked it, parsed from JSON by Gson.
 * getThumbNailImageUrl appends that id to the photo thumbnail prefix, the same way Comment builds
 * its thumbnail URL.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.common.util.URLConsts;

import java.io.Serializable;

public class Likes implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@SerializedName("id")
	private String id; 
	
	@SerializedName("user")
	private User user; 
	
	public Likes(String id, User user) {
		this.id = id; 
		this.user = user; 
	}
	
    public String getID() {
        return id;
    }
    
    public String getThumbNailImageUrl() {
        return URLConsts.PHOTO_THUMB_URL + id;
    }
    
    public User getUser() {
        return user;
    }

}
