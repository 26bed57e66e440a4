/*
 * Wraps a reply that lists users: a status string, the users as a list of User under the key
 * users, and an error message, each mapped by SerializedName. getUsers returns the stored list
 * itself, so changes made to it show in this object.
 */
package com.lanlano.picstory.module.user;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class UsersData {
	
	@SerializedName("status")
	private String status;
	
	@SerializedName("users")
	private List<User> users = new ArrayList<User>();
	
	@SerializedName("errorMessage")
	private String errorMessage;

    public UsersData (String status, List<User> users, String errorMsg) {
    	this.status = status; 
    	this.users = users; 
    	this.errorMessage = errorMsg; 
    }
    
    public String getStatus() {
    	return status; 
    }
    
    public List<User> getUsers() {
    	return users; 
    }

    public String getErrorMessage() {
    	return errorMessage; 
    }


}
