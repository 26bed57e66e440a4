/*
 * Carries one JSON reply about a photo's social state: a status string, an error message, comment,
 * like and photo counts, whether the caller liked it, the comments and likes as lists, and a users
 * object. Gson fills the fields by their SerializedName keys. The constructor sets every field
 * except createdAt and liked, which only deserialization fills.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommentData {
	
	@SerializedName("status")
	private String status;
	
	@SerializedName("commentsCount")
	private int commentsCount; 
	
	@SerializedName("likesCount")
	private int likesCount; 
	
	@SerializedName("photosCount")
	private int photosCount; 
	
	@SerializedName("liked")
	private boolean liked;
	
	/**
	 * The field is named comment but is mapped to the JSON key comments, and getComment returns
	 * it.
	 */
	@SerializedName("comments")
	private List<Comment> comment = new ArrayList<Comment>();
	
	@SerializedName("likes")
	private List<Likes> likes = new ArrayList<Likes>();
	
	@SerializedName("createdAt")
	private String createdAt;
	
	@SerializedName("errorMessage")
	private String errorMessage;
	
	/**
	 * The JSON key users maps to a single User here, not to a list as in UsersData.
	 */
	@SerializedName("users")
	private User user;
    
    public CommentData (String status, int commentCount, int photosCount, 
    		int likesCount, List<Likes> likes, List<Comment> comments, 
    		String errorMsg, User user) {
    	this.status = status; 
    	this.commentsCount = commentCount;
    	this.photosCount = photosCount;
    	this.likesCount = likesCount; 
    	this.likes = likes; 
    	this.comment = comments;
    	this.errorMessage = errorMsg; 
    	this.user = user; 
    }
    
    public String getStatus() {
    	return status; 
    }
    
    public String getCreatedAt() {
    	return createdAt; 
    }
    
    public int getCommentCount() {
    	return commentsCount; 
    }
    
    public int getPhotosCount() {
    	return photosCount; 
    }
    
    public int getLikesCount() {
    	return likesCount; 
    }
    
    public User getUser() {
    	return user; 
    }

    public List<Comment> getComment() {
    	return comment;
    }
    
    public List<Likes> getLikes() {
    	return likes; 
    }
    
    public boolean getLiked() {
    	return liked; 
    }

    public String getErrorMessage() {
    	return errorMessage; 
    }
    
}
