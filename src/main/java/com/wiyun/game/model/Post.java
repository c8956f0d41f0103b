/*
 * Holds one posted question from server JSON; parse requires a non-empty "id", and title, content,
 * author and avatar fall back to "" while the creation time falls back to 0.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 提出的问题
 * 
 */
public class Post {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link Post}对象，否则返回<code>null</code>。
	 */
	public static Post parse(JSONObject dict) {
		Post reply = new Post();

		String id = dict.optString("id");
		// Only the id is checked; a post with an empty title and content is still returned.
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		reply.setId(id);
		reply.setTitle(dict.optString("title"));
		reply.setContent(dict.optString("content"));
		// A missing "create_time" gives 0; the value is stored as received, with no unit
		// conversion.
		reply.setCreateTime(dict.optLong("create_time"));
		reply.setUsername(dict.optString("username"));
		reply.setUserId(dict.optString("user_id"));
		reply.setAvatarUrl(dict.optString("avatar"));

		return reply;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String id;
	private String userId;
	private String username;
	private String avatarUrl;
	private String title;
	private String content;
	private long createTime;
}
