/*
 * Holds a challenge definition and offers several static factories, each reading a different JSON
 * shape. Each factory needs a different key to be non-empty before it returns an object.
 * fromDefinitionJson needs definition_id and app_id, fromBasicJson and fromDetailedJson need id,
 * and fromAppJson needs only app_id, while the two Alias methods just delegate. Fields that the
 * chosen factory does not read stay null or 0, so which getters carry data depends on which
 * factory built the object.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ChallengeDefinition {

    private String definitionId;
    private String appId;
    private String name;
    private String iconUrl;
    private String description;
    private int minPoint;
    private int maxPoint;
    private int challengeType;

    /**
     * Reads the prefixed keys definition_id, definition_name and definition_icon. The object is
     * allocated first and discarded if either id is empty, which gives null.
     */
    public static ChallengeDefinition fromDefinitionJson(JSONObject dict) {
        ChallengeDefinition definition = new ChallengeDefinition();
        String id = dict.optString("definition_id");
        String appId = dict.optString("app_id");

        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(appId)) {
            definition = null;
        } else {
            definition.setDefinitionId(id);
            definition.setAppId(appId);
            definition.setName(dict.optString("definition_name"));
            definition.setIconUrl(dict.optString("definition_icon"));
        }

        return definition;
    }

    /**
     * Reads the unprefixed keys id, name and icon, and leaves appId null.
     */
    public static ChallengeDefinition fromBasicJson(JSONObject dict) {
        ChallengeDefinition definition = new ChallengeDefinition();
        String id = dict.optString("id");

        if (TextUtils.isEmpty(id)) {
            definition = null;
        } else {
            definition.setDefinitionId(id);
            definition.setName(dict.optString("name"));
            definition.setIconUrl(dict.optString("icon"));
        }

        return definition;
    }

    /**
     * Sets appId but never definitionId, so getDefinitionId on a result from here returns null.
     */
    public static ChallengeDefinition fromAppJson(JSONObject dict) {
        ChallengeDefinition definition = new ChallengeDefinition();
        String appId = dict.optString("app_id");

        if (TextUtils.isEmpty(appId)) {
            definition = null;
        } else {
            definition.setAppId(appId);
            definition.setName(dict.optString("name"));
            definition.setIconUrl(dict.optString("icon"));
        }

        return definition;
    }

    /**
     * Returns the same result as fromAppJson for every input.
     */
    public static ChallengeDefinition fromAppJsonAlias(JSONObject dict) {
        return fromAppJson(dict);
    }

    public static ChallengeDefinition fromDefinitionJsonAlias(JSONObject dict) {
        return fromDefinitionJson(dict);
    }

    /**
     * Reads everything fromBasicJson reads, plus description, the point limits and challenge_type.
     * optInt gives 0 for any absent number, so a missing min_point or max_point reads as 0. The
     * two limits are stored as read, without comparing them.
     */
    public static ChallengeDefinition fromDetailedJson(JSONObject dict) {
        ChallengeDefinition definition = new ChallengeDefinition();
        String id = dict.optString("id");

        if (TextUtils.isEmpty(id)) {
            definition = null;
        } else {
            definition.setDefinitionId(id);
            definition.setName(dict.optString("name"));
            definition.setIconUrl(dict.optString("icon"));
            definition.setDescription(dict.optString("description"));
            definition.setMinPoint(dict.optInt("min_point"));
            definition.setMaxPoint(dict.optInt("max_point"));
            definition.setChallengeType(dict.optInt("challenge_type"));
        }

        return definition;
    }

    public String getDefinitionId() {
        return definitionId;
    }

    public void setChallengeType(int type) {
        this.challengeType = type;
    }

    public void setDefinitionId(String id) {
        this.definitionId = id;
    }

    public String getName() {
        return name;
    }

    public void setMinPoint(int minBid) {
        this.minPoint = minBid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setMaxPoint(int maxBid) {
        this.maxPoint = maxBid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getMinPoint() {
        return minPoint;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public int getMaxPoint() {
        return maxPoint;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
