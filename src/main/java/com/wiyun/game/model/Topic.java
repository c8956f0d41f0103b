package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A discussion topic of a game
 * 
 */
public class Topic {

	/**
	 * Parses the server's JSON; type is one of question, problem, idea and praise.
	 * 
	 * @param dict
	 * @return the {@link Topic}, or <code>null</code> without an id.
	 */
	public static Topic parse(JSONObject dict) {
		String id = dict.optString("id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		Topic topic = new Topic();
		topic.id = id;
		topic.title = dict.optString("title");
		topic.category = dict.optString("type");
		topic.authorName = dict.optString("username");
		topic.createdTime = dict.optLong("create_time");
		topic.lastPosterName = dict.optString("last_username");
		topic.lastPostTime = dict.optLong("last_post_time");
		topic.focused = dict.optBoolean("focused");

		return topic;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory() {
		return category;
	}

	public String getAuthorName() {
		return authorName;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public String getLastPosterName() {
		return lastPosterName;
	}

	public long getLastPostTime() {
		return lastPostTime;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	private String id;
	private String title;
	private String category;
	private String authorName;
	private long createdTime;
	private String lastPosterName;
	private long lastPostTime;
	private boolean focused;
}
