/*
 * Builds a message object from one JSON record, returning null unless the record carries non-empty
 * id, app_id and user_id values. The optional fields are copied only after those three pass.
 * Otherwise the class is a plain holder with getters and setters, and no setter checks its input.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AppMessage {

    private String messageId;
    private String appId;
    private String appName;
    private String appIcon;
    private String userId;
    private String username;
    private String avatarUrl;
    private String message;
    private long sentTime;

    /**
     * Returns null rather than a partly filled object when a required key is missing or empty, so
     * callers must check for null. optString gives an empty string for an absent key, so the
     * isEmpty checks catch both absent and empty values.
     */
    public static AppMessage fromJson(JSONObject dict) {

        AppMessage appMessage = new AppMessage();

        String id = dict.optString("id");
        String appId = dict.optString("app_id");
        String userId = dict.optString("user_id");

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(userId)) {
            appMessage.setMessageId(id);
            appMessage.setAppId(appId);
            appMessage.setUserId(userId);

            // The optional string fields are not checked and may come through as empty strings.
            appMessage.setAppName(dict.optString("app_name"));
            appMessage.setAppIcon(dict.optString("app_icon"));
            appMessage.setUsername(dict.optString("username"));
            appMessage.setAvatarUrl(dict.optString("avatar"));
            appMessage.setMessage(dict.optString("message"));
            // optLong gives 0 when sent_time is absent or not numeric, so a zero sent time means
            // the record had no usable value.
            appMessage.setSentTime(dict.optLong("sent_time"));
        } else {
            appMessage = null;
        }

        return appMessage;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setMessageId(String id) {
        this.messageId = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public long getSentTime() {
        return sentTime;
    }
}
