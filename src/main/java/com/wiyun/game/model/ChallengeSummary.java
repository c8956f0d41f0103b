/*
 * Parses a summary row for a challenge from one JSON object. The definition is read by app_id
 * through the alias factory and the challenge through Challenge.parseBrief. Receiver count, target
 * username, result, status and avatar then come from top-level keys. A null from either parser
 * gives a null summary, and the scalar fields are taken as read, defaulting to 0 or an empty
 * string.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class ChallengeSummary {

    private ChallengeDefinition definition;
    private Challenge challenge;
    private int receiverCount;
    private int result;
    private int status;
    private String toUsername;
    private String avatarUrl;

    public static ChallengeSummary fromJson(JSONObject dict) {
        ChallengeDefinition definition = ChallengeDefinition.fromAppJsonAlias(dict);
        if (definition != null) {
            // parseBrief runs only after a definition was found, so it is not called for records
            // without app_id.
            Challenge challenge = Challenge.parseBrief(dict);
            if (challenge != null) {
                ChallengeSummary summary = new ChallengeSummary();
                summary.setDefinition(definition);
                summary.setChallenge(challenge);
                summary.setReceiverCount(dict.optInt("user_count"));
                summary.setToUsername(dict.optString("username"));
                summary.setResult(dict.optInt("result"));
                // There is no setter for status, so the field is assigned directly here, and
                // getStatus reads it back.
                summary.status = dict.optInt("status");
                summary.setAvatarUrl(dict.optString("avatar"));
                return summary;
            }
        }

        return null;
    }

    public int getReceiverCount() {
        return receiverCount;
    }

    public void setReceiverCount(int recevierCount) {
        this.receiverCount = recevierCount;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public void setToUsername(String toUsername) {
        this.toUsername = toUsername;
    }

    public String getToUsername() {
        return toUsername;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public int getResult() {
        return result;
    }

    public int getStatus() {
        return status;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
