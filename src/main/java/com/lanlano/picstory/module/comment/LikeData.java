/*
 * Holds a Gson-mapped like listing: a total from "count" and the entries from "likes", stored as
 * Comment objects. The constructor replaces the default empty list with the given one.
 */
package com.lanlano.picstory.module.comment;

import com.google.gson.annotations.SerializedName;
import com.lanlano.picstory.module.user.Comment;

import java.util.ArrayList;
import java.util.List;

public class LikeData {
	
	@SerializedName("count")
	private int count;
	
	@SerializedName("likes")
	private List<Comment> liked = new ArrayList<Comment>();
	
	public LikeData(int count, List<Comment> liked){
		this.count= count;
		this.liked=liked;
	}
	
	public List<Comment> getLiked(){
		return liked;
	}
	
	public int getCountLiked(){
		return count;
	}
}
