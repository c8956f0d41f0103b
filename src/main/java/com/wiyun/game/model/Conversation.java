/*
 * Holds one conversation summary read from server JSON, identified by the "user_id" of the other
 * party rather than by an id of its own. Parse rejects objects without it; unread count, last send
 * time and last message fall back to 0 or "" when absent.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 会话信息
 * 
 */
public class Conversation {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link Conversation}对象，否则返回<code>null</code>。
	 */
	public static Conversation parse(JSONObject dict) {
		Conversation message = new Conversation();

		String userId = dict.optString("user_id");
		// No "id" key is read; the user id is the only required field, so two summaries for the
		// same user cannot be told apart.
		if (TextUtils.isEmpty(userId)) {
			return null;
		}

		message.setUserId(userId);
		message.setAvatarUrl(dict.optString("avatar"));
		message.setUsername(dict.optString("username"));
		// The unread count is read from "unread_message_count"; an absent key gives 0, the same as
		// a fully read conversation.
		message.setUnreadCount(dict.optInt("unread_message_count"));
		// An absent "last_sent_time" gives 0; the value is stored as sent, with no unit conversion
		// here.
		message.setLastSentTime(dict.optLong("last_sent_time"));
		message.setLastMessage(dict.optString("last_message"));

		return message;
	}

	/**
	 * 获取消息发送时间
	 */
	public long getLastSentTime() {
		return lastSentTime;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setLastSentTime(long lastSentTime) {
		this.lastSentTime = lastSentTime;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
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

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	private long lastSentTime;
	private int unreadCount;
	private String userId;
	private String username;
	private String avatarUrl;
	private String lastMessage;
}
