/*
 * Holds one short message parsed from server JSON. parse needs a non-empty id and user_id and
 * returns null without them, then fills the body and sent time through the setters.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 短消息
 * 
 */
public class Message {

	/**
	 * 解析来自服务端的JSON数据。
	 * 
	 * @param dict
	 * @return 如果包含必须的字段，则返回一个表示消息的{@link Message}对象，否则返回<code>null</code>。
	 */
	public static Message parse(JSONObject dict) {
		// The object is built before the check, so a rejected input simply discards it.
		Message message = new Message();

		String id = dict.optString("id");
		String userId = dict.optString("user_id");
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(userId)) {
			return null;
		}

		message.setId(id);
		message.setUserId(userId);
		message.setBody(dict.optString("body"));
		// A missing sent_time reads as 0, and a missing body as an empty string.
		message.setSentTime(dict.optLong("sent_time"));

		return message;
	}

	public String getBody() {
		return body;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	private String id;
	private String userId;
	private String body;
	private long sentTime;
}
