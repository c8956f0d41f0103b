/*
 * Turns one chat entry in JSON into a ChatMessage, requiring non-empty id and user_id and
 * returning null otherwise. The remaining fields are copied without checks. The object is a
 * mutable holder with no logic of its own.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChatMessage {

    private String messageId;
    private String userId;
    private String username;
    private String avatarUrl;
    private int point;
    private String message;
    private long sentTime;

    /**
     * optString returns an empty string for a missing key, so the isEmpty test covers both missing
     * and blank ids, and either one makes the result null.
     */
    public static ChatMessage fromJson(JSONObject dict) {
        ChatMessage chatMessage = new ChatMessage();

        String id = dict.optString("id");
        String userId = dict.optString("user_id");

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(userId)) {
            chatMessage.setMessageId(id);
            chatMessage.setUserId(userId);

            chatMessage.setUsername(dict.optString("username"));
            chatMessage.setAvatarUrl(dict.optString("avatar"));
            // point defaults to 0 when its key is absent or not a number.
            chatMessage.setPoint(dict.optInt("point"));
            chatMessage.setMessage(dict.optString("message"));
            // The timestamp key here is sent, not sent_time as in the app message parser. optLong
            // gives 0 when it is missing.
            chatMessage.setSentTime(dict.optLong("sent"));
        } else {
            chatMessage = null;
        }
        return chatMessage;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setMessageId(String id) {
        this.messageId = id;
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

    public void setUsername(String name) {
        this.username = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getSentTime() {
        return sentTime;
    }
}
