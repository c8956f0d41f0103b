/*
 * Holds one leaderboard entry read from server JSON. Parse requires both "id" and "user_id", then
 * reads score, rank, creation time, location and status with opt getters. Coordinates default to
 * 0, which is how hasLocation tells that no location was sent.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 排行榜纪录
 * 
 */
public class LeaderboardScore {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link LeaderboardScore}对象，否则返回<code>null</code>。
	 */
	public static LeaderboardScore parse(JSONObject dict) {
		LeaderboardScore score = new LeaderboardScore();

		String id = dict.optString("id");
		String userId = dict.optString("user_id");
		// Either key missing or empty rejects the entry as a whole.
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}

		score.setId(id);
		score.setUserId(userId);
		score.setUsername(dict.optString("username"));
		score.setCountry(dict.optString("country"));
		score.setScore(dict.optInt("score"));
		score.setCreateTime(dict.optLong("create_time"));
		score.setAvatarUrl(dict.optString("avatar"));
		// An explicit fallback of 0 replaces optDouble's NaN default, so a missing "lat" or "lon"
		// reads as 0, which hasLocation counts as no location.
		score.setLatitude(dict.optDouble("lat", 0));
		score.setLongitude(dict.optDouble("lon", 0));
		// A missing "rank" gives 0.
		score.setRank(dict.optInt("rank"));
		score.setHasData(dict.optBoolean("has_data"));
		score.setStatus(dict.optInt("status"));

		return score;
	}

	public int getStatus() {
		return status;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * True only when both coordinates are non-zero; lat 0 with lon 116.4 returns false, so a point
	 * exactly on the equator or prime meridian counts as no location.
	 */
	public boolean hasLocation() {
		return (latitude != 0) && (longitude != 0);
	}

	public int getScore() {
		return score;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getUserId() {
		return userId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getRank() {
		return rank;
	}

	private String id;
	private String userId;
	private String username;
	private String country;
	private int score;
	private long createTime;
	private String avatarUrl;
	private double latitude;
	private double longitude;
	private int rank;
	private boolean hasData;
	private int status;
}
