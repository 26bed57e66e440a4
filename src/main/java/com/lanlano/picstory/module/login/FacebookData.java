/*
 * Gson model of a linked Facebook account: id, access token and nickname, set once in the
 * constructor and read-only afterwards.
 */
package com.lanlano.picstory.module.login;

import com.google.gson.annotations.SerializedName;

/**
 * Facebook link of the owner, as sent to and returned by user/login ("facebook").
 */
public class FacebookData {
	@SerializedName("id")
	private String id;
	/**
	 * The token is stored and sent as given; this class does not check it.
	 */
	@SerializedName("accessToken")
	private String accessToken;
	@SerializedName("nickName")
	private String nickName;

	public FacebookData(String id, String accessToken, String nickName) {
		this.id = id;
		this.accessToken = accessToken;
		this.nickName = nickName;
	}

	public String getId() {
		return id;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getNickName() {
		return nickName;
	}
}
