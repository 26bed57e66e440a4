/*
 * Gson model of a linked Twitter account: id, token, token secret and nickname, set once in the
 * constructor and read-only afterwards.
 */
package com.lanlano.picstory.module.login;

import com.google.gson.annotations.SerializedName;

/**
 * Twitter link of the owner, as sent to and returned by user/login ("twitter").
 */
public class TwitterData {
	@SerializedName("id")
	private String id;
	@SerializedName("token")
	private String token;
	/**
	 * Both the token and its secret are needed to sign Twitter requests, so they are kept together
	 * here.
	 */
	@SerializedName("tokenSecret")
	private String tokenSecret;
	@SerializedName("nickName")
	private String nickName;

	public TwitterData(String id, String token, String tokenSecret, String nickName) {
		this.id = id;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.nickName = nickName;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getNickName() {
		return nickName;
	}
}
