/*
 * Holds the reply to a follow or unfollow request: a status string, the followers count carried in
 * the reply, and an error message, each mapped from JSON by its SerializedName key.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;

public class FollowUnFollowData {
	
	@SerializedName("status")
	private String status;

	@SerializedName("followersCount")
	private int followersCount; 

	@SerializedName("errorMessage")
	private String errorMessage;
	
	public FollowUnFollowData(String status, int followersCount, String errorMessage) {
		this.status = status; 
		this.followersCount = followersCount; 
		this.errorMessage = errorMessage; 
	}
    
    public String getStatus() {
    	return status; 
    }
    
    public int getFollowersCount() {
    	return followersCount; 
    }

    public String getErrorMessage() {
    	return errorMessage; 
    }

	
}
