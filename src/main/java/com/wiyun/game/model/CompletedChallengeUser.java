/*
 * Parses one participant who completed a challenge. A non-empty user_id is all it needs to produce
 * an object, and it returns null otherwise. Username, avatar, point, status and completion time
 * are copied as given, with 0 for any absent numeric key.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class CompletedChallengeUser {
    private String userId;
    private String username;
    private String avatarUrl;
    private int point;
    private int status;
    private long completeTime;

    /**
     * The object is created before the check and dropped when user_id is empty, so callers see
     * null rather than an object with blank fields.
     */
    public static CompletedChallengeUser fromJson(JSONObject dict) {
        CompletedChallengeUser user = new CompletedChallengeUser();
        String id = dict.optString("user_id");

        if (TextUtils.isEmpty(id)) {
            user = null;
        } else {
            user.setUserId(id);
            user.setUsername(dict.optString("username"));
            user.setPoint(dict.optInt("point"));
            user.setAvatarUrl(dict.optString("avatar"));
            user.setStatus(dict.optInt("status"));
            // complete_time is read with optLong, so values beyond the int range are kept, and 0
            // means the key was absent.
            user.setCompleteTime(dict.optLong("complete_time"));
        }

        return user;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setCompleteTime(long time) {
        this.completeTime = time;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setStatus(int state) {
        this.status = state;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public String getUsername() {
        return username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getPoint() {
        return point;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getStatus() {
        return status;
    }
}
