/*
 * Holds one participant's entry in a challenge, read from JSON in three shapes. parse needs an
 * "id" and reads the result. parseResult reads only the result and never fails. parseDetailed also
 * needs "user_id" and fills the user, avatar, score and status fields.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 记录
 *
 */
public class ChallengeParticipant {
	
	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link ChallengeParticipant}对象，否则返回<code>null</code>。
	 */
	public static ChallengeParticipant parse(JSONObject dict) {
		ChallengeParticipant entry = new ChallengeParticipant();

		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		
		entry.setId(id);
		// optInt gives 0 for a missing "result", so the -2 field default is overwritten here.
		entry.setResult(dict.optInt("result"));
		
		return entry;
	}
	
	/**
	 * 解析来自服务端的JSON数据，只读取<code>result</code>字段。
	 * 
	 * @param dict
	 * @return 一个表示结果的{@link ChallengeParticipant}对象，不会返回<code>null</code>。
	 */
	public static ChallengeParticipant parseResult(JSONObject dict) {
		// No key is required, so the returned entry always exists; its id and user fields stay
		// null.
		ChallengeParticipant entry = new ChallengeParticipant();
		entry.setResult(dict.optInt("result"));
		return entry;
	}
	
	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link ChallengeParticipant}对象，否则返回<code>null</code>。
	 */
	public static ChallengeParticipant parseDetailed(JSONObject dict) {
		ChallengeParticipant entry = new ChallengeParticipant();

		String id = dict.optString("id");
		String userId = dict.optString("user_id");
		// Both keys must be non-empty; an entry with an id but no "user_id" is dropped as a whole.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}
		entry.setId(id);
		// The JSON "user_id" and "username" are stored as the toUser fields.
		entry.setToUserId(userId);
		entry.setToUsername(dict.optString("username"));
		entry.setAvatarUrl(dict.optString("avatar"));
		entry.setResult(dict.optInt("result"));
		entry.setScore(dict.optInt("score"));
		entry.setStatus(dict.optInt("status"));
		
		return entry;
	}

	public int getStatus() {
		return status;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public String getId() {
		return id;
	}
	
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	
	public void setResult(int result) {
		this.result = result;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getResult() {
		return result;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	public String getToUserId() {
		return toUserId;
	}

	public String getToUsername() {
		return toUsername;
	}

	public int getScore() {
		return score;
	}
	
	private String toUserId;
	private String id;
	private String toUsername;
	private String avatarUrl;
	/**
	 * Each of the three parsers sets result, so -2 remains only on entries built by other means.
	 */
	private int result = -2;
	private int score;
	private int status;
}
