/*
 * Parses a notification from JSON in two stages: first the top-level id, type, body and time, then
 * a nested params object whose keys depend on type. A result needs a non-empty id, a params object
 * and one of eight known type strings, and anything else gives null. Fields that the given type
 * does not read stay null, so callers must choose getters by getType. The class has no logic
 * beyond this parse and its getters and setters.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class Notification {

    private String notificationId;
    private String type;
    private String userId;
    private String username;
    private String avatarUrl;
    private String body;
    private String appId;
    private String appName;
    private String appIconUrl;
    private String email;
    private String topicId;
    private String topicTitle;
    private long time;
    private String message;
    private String challengeId;

    /**
     * The type string is read before the id check but is stored only if the id passes. It is not
     * itself checked for emptiness, yet an empty or unknown type still falls to the final else and
     * yields null.
     */
    public static Notification fromJson(JSONObject dict) {
        Notification notification = new Notification();
        String id = dict.optString("id");
        String type = dict.optString("type");

        if (TextUtils.isEmpty(id)) {
            notification = null;
        } else {
            notification.setNotificationId(id);
            notification.setType(type);
            notification.setBody(dict.optString("body"));
            // time is read with optLong and is 0 when absent, and no unit conversion is done.
            notification.setTime(dict.optLong("time"));
            // optJSONObject returns null when params is absent or is not an object, and that
            // rejects the notification even though its top-level fields were already set.
            JSONObject params = dict.optJSONObject("params");

            if (params == null) {
                notification = null;
            } else {
                // Each test calls equals on the constant, so a null type would not throw, though
                // optString never returns null here. app_share reads the widest set of params:
                // sender details, app details and message.
                if ("app_share".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                    notification.setAppId(params.optString("app_id"));
                    notification.setAppName(params.optString("app_name"));
                    notification.setAppIconUrl(params.optString("app_icon"));
                    notification.setMessage(params.optString("message"));
                } else if ("friends_accept".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                } else if ("friends_invite".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                    notification.setMessage(params.optString("message"));
                } else if ("join_accept".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                    notification.setEmail(params.optString("email"));
                } else if ("messages_received".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                } else if ("comment_new_reply".equals(type)) {
                    notification.setAppId(params.optString("app_id"));
                    notification.setTopicId(params.optString("topic_id"));
                    notification.setTopicTitle(params.optString("topic_title"));
                } else if ("challenge_completed".equals(type) || "challenge_to_user".equals(type)) {
                    notification.setUserId(params.optString("user_id"));
                    notification.setUsername(params.optString("username"));
                    notification.setAvatarUrl(params.optString("avatar"));
                    notification.setChallengeId(params.optString("challenge_id"));
                    notification.setAppId(params.optString("app_id"));
                } else {
                    notification = null;
                }
            }
        }

        return notification;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setNotificationId(String id) {
        this.notificationId = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getUsername() {
        return username;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAppId() {
        return appId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEmail() {
        return email;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public long getTime() {
        return time;
    }

    public void setTopicTitle(String topicTitle) {
        this.topicTitle = topicTitle;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }
}
