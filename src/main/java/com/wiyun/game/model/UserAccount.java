/*
 * Holds the signed-in user's account data read from a login response. Parse requires a non-empty
 * "session_key" and reads user, points, last app, resource id and bound contacts with opt getters.
 * It splits the last app's platforms into an array. isBound and the alias getters derive their
 * answers from these stored fields.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 用户账户信息
 * 
 */
public class UserAccount {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link UserAccount}对象，否则返回<code>null</code>。
	 */
	public static UserAccount parse(JSONObject dict) {
		UserAccount account = new UserAccount();

		String sessionKey = dict.optString("session_key");
		// Only the session key is required; a response without "user_id" still yields an account
		// whose user id is "".
		if (TextUtils.isEmpty(sessionKey)) {
			return null;
		}

		account.setUserId(dict.optString("user_id"));
		account.setUsername(dict.optString("username"));
		account.setPoint(dict.optInt("point"));
		account.setAvatarUrl(dict.optString("avatar"));
		account.setLastAppId(dict.optString("last_app_id"));
		account.setLastAppName(dict.optString("last_app_name"));
		account.setResId(dict.optString("res_id"));
		account.setSessionKey(sessionKey);
		account.setBoundEmail(dict.optString("bind_email"));
		account.setBoundMobile(dict.optString("bind_mobile"));

		// The platform defaults to "android" when absent; "android,ios" becomes {"android",
		// "ios"}, and a single name becomes a one-element array, with entries not trimmed.
		String platforms = dict.optString("last_app_platform", "android");
		if (platforms.indexOf(',') == -1) {
			account.setLastAppPlatforms(new String[] { platforms });
		} else {
			account.setLastAppPlatforms(platforms.split(","));
		}

		return account;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setLastAppPlatforms(String[] lastAppPlatforms) {
		this.lastAppPlatforms = lastAppPlatforms;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getPoint() {
		return point;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setLastAppName(String lastAppName) {
		this.lastAppName = lastAppName;
	}

	public String getLastAppName() {
		return lastAppName;
	}

	public void setLastAppId(String lastAppId) {
		this.lastAppId = lastAppId;
	}

	public String getLastAppId() {
		return lastAppId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getResId() {
		return resId;
	}

	public void setBoundMobile(String boundMobile) {
		this.boundMobile = boundMobile;
	}

	public String getBoundMobile() {
		return boundMobile;
	}

	public void setBoundEmail(String boundEmail) {
		this.boundEmail = boundEmail;
	}

	public String getBoundEmail() {
		return boundEmail;
	}

	/**
	 * An e-mail or mobile number is bound to the account.
	 */
	public boolean isBound() {
		// After parse, missing contacts are "" rather than null, so only a non-empty "bind_email"
		// or "bind_mobile" makes this true.
		return !TextUtils.isEmpty(boundEmail) || !TextUtils.isEmpty(boundMobile);
	}

	/**
	 * The game of this session, which the login made the last played one.
	 */
	public String getAppId() {
		// Returns the same field as getLastAppId.
		return lastAppId;
	}

	/**
	 * Returns the same value as getPoint.
	 */
	public int getPoints() {
		return point;
	}

	private String userId;
	private String username;
	private int point;
	private String avatarUrl;
	private String lastAppId;
	private String lastAppName;
	private String[] lastAppPlatforms;
	private String resId;
	private String sessionKey;
	private String boundMobile;
	private String boundEmail;
}
