/*
 * Holds a leaderboard's name, id and description from server JSON; parse returns null when "id" is
 * missing or empty.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 排行榜
 * 
 */
public class Leaderboard {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示荣誉的{@link Leaderboard}对象，否则返回<code>null</code>。
	 */
	public static Leaderboard parse(JSONObject dict) {
		Leaderboard leaderboard = new Leaderboard();

		leaderboard.setName(dict.optString("name"));
		leaderboard.setId(dict.optString("id"));
		leaderboard.setDescription(dict.optString("description"));

		// The fields are filled before the id test; the outcome is the same as testing first,
		// since the object is discarded when the id is empty.
		return TextUtils.isEmpty(leaderboard.getId()) ? null : leaderboard;
	}

	/**
	 * 获取排行榜名称
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取排行榜ID
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取排行榜描述
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	private String name;
	private String id;
	private String description;
}
