// Stand-in for the Facebook SDK 3 com.facebook.model.GraphUser: the signed-in user's id and name.
package com.facebook.model;

public interface GraphUser {
	String getId();

	String getName();
}
