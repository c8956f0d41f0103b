/*
 * Carries one user's profile and social counters, built from server JSON by fromJson and passed
 * between Android components as a Parcelable. fromJson returns null when user_id is empty;
 * otherwise it fills fields through the setters, with share_location and share_status defaulting
 * to true and missing numbers to 0. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them, since a Parcel carries no field names. boundEmail and boundMobile are
 * not written to the parcel, so a copy made from one has them null.
 */
package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class User implements Parcelable {
    /**
     * Parcelable requires a public static field with exactly this name; here it holds a
     * RecordCreator.
     */
    public static final Parcelable.Creator<User> CREATOR = new RecordCreator();

    /**
     * JSON keys for id, name and per-game points. fromJson spells the same keys out as literals,
     * so changing a constant here does not reach it.
     */
    public static final String KEY_ID = "user_id";
    public static final String KEY_NAME = "username";
    public static final String KEY_THIS_GAME_POINT = "app_point";

    private String userId;
    private String username;
    private int point;
    /**
     * Filled from app_point, the key that KEY_THIS_GAME_POINT names.
     */
    private int appPoint;
    private int score;
    private String avatarUrl;
    /**
     * Sharing defaults to on, both for a new User and when the JSON omits the keys.
     */
    private boolean shareLocation = true;
    private boolean shareStatus = true;
    private boolean hasUsablePassword;
    /**
     * Counters copied from the JSON; a missing key gives 0, and none are checked for negative
     * values.
     */
    private int friendCount;
    private int pendingFriendCount;
    private int pendingSharingCount;
    private int unreadMessageCount;
    private int noticeCount;
    private int appCount;
    /**
     * Set from is_my_friend; it is false for a missing key and for a new User.
     */
    private boolean isFriend;
    private String lastAppName;
    private String lastAppId;
    private int state;
    /**
     * Sort key for friend lists; nothing in this class computes it, so it only arrives through
     * setPinyin or a parcel.
     */
    private String pinyin;
    private String platform;
    private String boundEmail;
    private String boundMobile;
    /**
     * A missing lat or lon in the JSON becomes 0, which hasLocation treats as no position.
     */
    private double latitude;
    private double longitude;

    public static User fromJson(JSONObject dict) {
        User user = new User();
        String id = dict.optString("user_id");
        // An empty or missing user_id rejects the whole record: the User already allocated is
        // dropped and null is returned.
        if (TextUtils.isEmpty(id)) {
            user = null;
        } else {
            user.setUserId(id);
            user.setUsername(dict.optString("username"));
            user.setPoint(dict.optInt("point"));
            user.setAppPoint(dict.optInt("app_point"));
            user.setAvatarUrl(dict.optString("avatar"));
            // Only an explicit false in the JSON turns sharing off; an absent key keeps it on.
            user.setShareLocation(dict.optBoolean("share_location", true));
            user.setShareStatus(dict.optBoolean("share_status", true));
            user.setAppCount(dict.optInt("app_count"));
            user.setFriendCount(dict.optInt("friends_count"));
            user.setFriend(dict.optBoolean("is_my_friend"));
            user.setLastAppName(dict.optString("last_app_name"));
            user.setLastAppId(dict.optString("last_app_id"));
            // status is copied as a raw int; this class gives its values no meaning.
            user.setState(dict.optInt("status"));
            user.setPendingFriendCount(dict.optInt("pending_friend_count"));
            user.setPendingSharingCount(dict.optInt("pending_sharing_count"));
            user.setUnreadMessageCount(dict.optInt("unread_message_count"));
            user.setNoticeCount(dict.optInt("notice_count"));
            user.setHasUsablePassword(dict.optBoolean("has_usable_password"));
            user.setLatitude(dict.optDouble("lat", 0));
            user.setLongitude(dict.optDouble("lon", 0));
            user.setScore(dict.optInt("score"));
            user.setPlatform(dict.optString("platform"));
        }
        return user;
    }

    public User() {}

    /**
     * Reads fields in the same order writeToParcel writes them, with booleans coming back as ints
     * where 1 means true. A new field must be added at the same place in both methods.
     */
    public User(Parcel in) {
        this.userId = in.readString();
        this.username = in.readString();
        this.point = in.readInt();
        this.appPoint = in.readInt();
        this.avatarUrl = in.readString();
        this.shareLocation = in.readInt() == 1;
        this.shareStatus = in.readInt() == 1;
        this.hasUsablePassword = in.readInt() == 1;
        this.friendCount = in.readInt();
        this.appCount = in.readInt();
        this.isFriend = in.readInt() == 1;
        this.lastAppName = in.readString();
        this.lastAppId = in.readString();
        this.state = in.readInt();
        this.pinyin = in.readString();
        this.pendingFriendCount = in.readInt();
        this.pendingSharingCount = in.readInt();
        this.unreadMessageCount = in.readInt();
        this.noticeCount = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // score sits near the end of the parcel although it is declared earlier, because the order
        // follows writeToParcel and not the field list.
        this.score = in.readInt();
        this.platform = in.readString();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setPendingFriendCount(int pendingFriendCount) {
        this.pendingFriendCount = pendingFriendCount;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    /**
     * Both coordinates must be non-zero, so a point exactly on the equator or prime meridian also
     * counts as missing; for example, lat 0 and lon 120 gives false.
     */
    public boolean hasLocation() {
        return latitude != 0 && longitude != 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPendingSharingCount(int count) {
        this.pendingSharingCount = count;
    }

    public void setUsername(String name) {
        this.username = name;
    }

    public void setShareStatus(boolean shareStatus) {
        this.shareStatus = shareStatus;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFriend(boolean friend) {
        isFriend = friend;
    }

    public int getPendingFriendCount() {
        return pendingFriendCount;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public void setLastAppName(String lastAppName) {
        this.lastAppName = lastAppName;
    }

    public void setHasUsablePassword(boolean hasRetrieval) {
        this.hasUsablePassword = hasRetrieval;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    public int getPendingSharingCount() {
        return pendingSharingCount;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setLastAppId(String lastAppId) {
        this.lastAppId = lastAppId;
    }

    public void setAppCount(int appCount) {
        this.appCount = appCount;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public void setAppPoint(int thisGamePoint) {
        this.appPoint = thisGamePoint;
    }

    public void setBoundEmail(String boundEmail) {
        this.boundEmail = boundEmail;
    }

    public boolean isShareStatus() {
        return shareStatus;
    }

    public String getUserId() {
        return userId;
    }

    public void setBoundMobile(String boundMobile) {
        this.boundMobile = boundMobile;
    }

    public void setNoticeCount(int noticeCount) {
        this.noticeCount = noticeCount;
    }

    public String getUsername() {
        return username;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPoint() {
        return point;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getFriendCount() {
        return friendCount;
    }

    public int getAppCount() {
        return appCount;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public String getLastAppName() {
        return lastAppName;
    }

    public int getState() {
        return state;
    }

    public String getPinyin() {
        return pinyin;
    }

    public String getLastAppId() {
        return lastAppId;
    }

    public int getNoticeCount() {
        return noticeCount;
    }

    public boolean hasUsablePassword() {
        return hasUsablePassword;
    }

    public int getScore() {
        return score;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format that the parcel constructor reads back, and
        // booleans are written as 1 or 0.
        dest.writeString(this.userId);
        dest.writeString(this.username);
        dest.writeInt(this.point);
        dest.writeInt(this.appPoint);
        dest.writeString(this.avatarUrl);
        dest.writeInt(this.shareLocation ? 1 : 0);
        dest.writeInt(this.shareStatus ? 1 : 0);
        dest.writeInt(this.hasUsablePassword ? 1 : 0);
        dest.writeInt(this.friendCount);
        dest.writeInt(this.appCount);
        dest.writeInt(this.isFriend ? 1 : 0);
        dest.writeString(this.lastAppName);
        dest.writeString(this.lastAppId);
        dest.writeInt(this.state);
        dest.writeString(this.pinyin);
        dest.writeInt(this.pendingFriendCount);
        dest.writeInt(this.pendingSharingCount);
        dest.writeInt(this.unreadMessageCount);
        dest.writeInt(this.noticeCount);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.score);
        dest.writeString(this.platform);
    }

    public String getBoundEmail() {
        return boundEmail;
    }

    public String getBoundMobile() {
        return boundMobile;
    }
}
