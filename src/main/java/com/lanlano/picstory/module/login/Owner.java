/*
 * Mutable Gson model of the signed-in user: session, user id, nickname and the optional Facebook
 * and Twitter links. Each field is set and read directly through its own setter and getter, with
 * no checks.
 */
package com.lanlano.picstory.module.login;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user of this device, kept by LoginManager as Gson in preferences. A null session
 * ID means logged out.
 */
public class Owner {
	/**
	 * Serialized as "sessionID"; setting it to null marks the owner logged out.
	 */
	@SerializedName("sessionID")
	private String sessionID;
	@SerializedName("userID")
	private String userId;
	@SerializedName("nickName")
	private String nickname;
	@SerializedName("facebook")
	private FacebookData fbData;
	/**
	 * Null when no Twitter account is linked; fbData works the same way.
	 */
	@SerializedName("twitter")
	private TwitterData twData;

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public FacebookData getFbData() {
		return fbData;
	}

	public void setFbData(FacebookData fbData) {
		this.fbData = fbData;
	}

	public TwitterData getTwData() {
		return twData;
	}

	public void setTwData(TwitterData twData) {
		this.twData = twData;
	}
}
