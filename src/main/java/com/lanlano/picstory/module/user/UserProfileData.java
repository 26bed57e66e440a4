/*
 * Wraps the reply to a profile request: a status string, whether the caller follows this user, the
 * User itself under the key users, and an error message. The users field starts as an empty User,
 * which stays in place when the key is absent. Passing null to the four-argument constructor
 * replaces it with null.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;

public class UserProfileData {

	@SerializedName("status")
	private String status;

	@SerializedName("isFollow")
	private boolean isFollow; 

	@SerializedName("users")
	private User users = new User(); 

	@SerializedName("errorMessage")
	private String errorMessage;
	
	/** For Gson, so a profile answer without "users" keeps the placeholder User. */
	public UserProfileData() {
	}
	
	public UserProfileData(String status, boolean isFollow, User users, String errorMessage) {
		this.status = status; 
		this.isFollow = isFollow; 
		this.users = users; 
		this.errorMessage = errorMessage; 
	}
    
    public String getStatus() {
    	return status; 
    }
    
    public boolean isFollow() {
    	return isFollow; 
    }
    
    public User getUsers() {
    	return users; 
    }
    
    public String getErrorMessage() {
    	return errorMessage; 
    }
	
}
