/*
 * Holds the Likes and Comments totals read by Gson; the constructor takes comments first, then
 * likes.
 */
package com.lanlano.picstory.module.comment;

import com.google.gson.annotations.SerializedName;

public class LikeDataDetailCount {
	
	@SerializedName("Likes")
	private int Likes;
	@SerializedName("Comments")
	private int Comments;
	
	public LikeDataDetailCount(int comments, int likes){
		this.Comments=comments;
		this.Likes=likes;
		
	}
	
	public int getComments(){
		return Comments;
	}
	
	public int getLikes(){
		return Likes;
	}
}
