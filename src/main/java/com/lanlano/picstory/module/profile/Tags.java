/*
 * Holds one photo tag, a numeric ID and a text label, filled by Gson from the JSON keys "Id" and
 * "Label", unchangeable after construction and serializable.
 */
package com.lanlano.picstory.module.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 
 * Model Object representing the tags/labels of the photo
 *
 */
public class Tags implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("Id")
	private final int Id;
	
	@SerializedName("Label")
	private final String label;

	public Tags (int Id, String label){
		this.Id = Id;
		this.label = label;
	}
	
	public int getId(){
		return  Id;
	}
	
	public String getLabel(){
		return  label;
	}
	
}
