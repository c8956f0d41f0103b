/*
 * Holds one challenge record read from server JSON in one of three shapes. parse expects the id
 * under "challenge_id". parseWithBlob and parseBrief expect it under "id" and differ in which
 * other fields they read. parseDefault forwards to parseWithBlob. Fields a parser skips keep their
 * Java defaults, null or 0, so callers must know which parser built an object before reading them.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 挑战的一条记录。该记录代表了某人（即fromXXX字段）向另一个玩家发起的一次挑战。
 * 
 */
public class Challenge {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link Challenge}对象，否则返回<code>null</code>。
	 */
	public static Challenge parse(JSONObject dict) {
		Challenge challenge = new Challenge();

		// This shape keys the id as "challenge_id" and never reads "blob", so blobUrl stays null
		// even when hasBlob is true.
		String id = dict.optString("challenge_id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		challenge.setId(id);
		challenge.setUsername(dict.optString("username"));
		challenge.setUserId(dict.optString("user_id"));
		challenge.setMessage(dict.optString("message"));
		challenge.setBidPoint(dict.optInt("bid_point"));
		challenge.setScore(dict.optInt("score"));
		challenge.setHasBlob(dict.optBoolean("has_blob"));
		challenge.setType(dict.optInt("type"));
		challenge.setAvatarUrl(dict.optString("avatar"));

		return challenge;
	}

	/**
	 * 解析返回数据中包含 <code>id</code>字段的挑战。
	 * 
	 * @param dict
	 */
	public static Challenge parseWithBlob(JSONObject dict) {
		Challenge challenge = new Challenge();

		// Same fields as parse plus the blob URL, but the id comes from "id"; a missing "blob" key
		// gives "" rather than null.
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		challenge.setId(id);
		challenge.setUsername(dict.optString("username"));
		challenge.setUserId(dict.optString("user_id"));
		challenge.setMessage(dict.optString("message"));
		challenge.setBidPoint(dict.optInt("bid_point"));
		challenge.setScore(dict.optInt("score"));
		challenge.setHasBlob(dict.optBoolean("has_blob"));
		challenge.setBlobUrl(dict.optString("blob"));
		challenge.setType(dict.optInt("type"));
		challenge.setAvatarUrl(dict.optString("avatar"));

		return challenge;
	}

	/**
	 * 解析返回数据中不包含 <code>username</code>字段和 <code>user_id</code>字段的挑战。
	 * 
	 * @param dict
	 */
	public static Challenge parseBrief(JSONObject dict) {
		Challenge challenge = new Challenge();

		// Only id, message, bid points, score and the blob flag are read; username, userId,
		// avatarUrl, type and blobUrl stay null or 0 on the result.
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		challenge.setId(id);
		challenge.setMessage(dict.optString("message"));
		challenge.setBidPoint(dict.optInt("bid_point"));
		challenge.setScore(dict.optInt("score"));
		challenge.setHasBlob(dict.optBoolean("has_blob"));

		return challenge;
	}

	/**
	 * 解析返回数据中包含 <code>id</code>字段的挑战。 {@link #parseWithBlob(JSONObject)}
	 * 
	 * @param dict
	 */
	public static Challenge parseDefault(JSONObject dict) {
		// ChallengeDetail.parse calls this method, so switching its delegate changes which keys a
		// challenge detail needs.
		return parseWithBlob(dict);
	}

	/**
	 * 获取挑战ID
	 */
	public String getId() {
		return id;
	}

	public void setBidPoint(int bidPoint) {
		this.bidPoint = bidPoint;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHasBlob(boolean hasBlob) {
		this.hasBlob = hasBlob;
	}

	public String getMessage() {
		return message;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getBidPoint() {
		return bidPoint;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getScore() {
		return score;
	}

	public void setBlobUrl(String blobUrl) {
		this.blobUrl = blobUrl;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Reports only the "has_blob" flag; whether blobUrl holds a value depends on which parser
	 * built the object.
	 */
	public boolean hasBlob() {
		return hasBlob;
	}

	public int getType() {
		return type;
	}

	public String getBlobUrl() {
		return blobUrl;
	}

	private String id;
	private String username;
	private String userId;
	private String avatarUrl;
	private boolean hasBlob;
	private int bidPoint;
	private int type;
	private int score;
	private String message;
	private String blobUrl;
}
