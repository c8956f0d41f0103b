/*
 * Holds one achievement read from a server JSON object. The static parse method turns away any
 * object without a non-empty "id". It fills every other field with the lenient opt getters, so
 * missing keys become empty strings, 0 or false and never stop the parse.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 荣誉信息
 * 
 */
public class Achievement {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示荣誉的{@link Achievement}对象，否则返回<code>null</code>。
	 */
	public static Achievement parse(JSONObject dict) {
		Achievement achievement = new Achievement();

		String id = dict.optString("id");
		// TextUtils.isEmpty treats both null and "" as missing, and optString gives "" for an
		// absent key, so a record without "id" is dropped as a whole rather than returned half
		// filled.
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		achievement.setId(id);
		achievement.setName(dict.optString("name"));
		achievement.setDescription(dict.optString("description"));
		achievement.setPoint(dict.optInt("point"));
		achievement.setIconUrl(dict.optString("icon"));
		achievement.setCompleted(dict.optBoolean("completed"));
		achievement.setSecret(dict.optBoolean("secret"));
		// The unlock time is read from the "complete_time" key; if that key is absent it stays 0,
		// the same value as an achievement with no unlock time stored.
		achievement.setUnlockTime(dict.optLong("complete_time"));

		return achievement;
	}

	/**
	 * 获取荣誉ID
	 */
	public String getId() {
		return id;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setUnlockTime(long unlockTime) {
		this.unlockTime = unlockTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSecret(boolean secret) {
		this.secret = secret;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPoint() {
		return point;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isSecret() {
		return secret;
	}

	public long getUnlockTime() {
		return unlockTime;
	}

	private String id;
	private String name;
	private String description;
	private int point;
	private String iconUrl;
	private boolean completed;
	private boolean secret;
	private long unlockTime;
}
