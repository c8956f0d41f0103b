/*
 * Combines three parsers, all run over the same JSON object, into one broadcast record. They read
 * a definition in its app_id form, a challenge through parseWithBlob and a target participant
 * through parseResult. Each step runs only if the one before returned non-null, and any null makes
 * the whole result null. A returned broadcast therefore always has all three parts set.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class ChallengeBroadcast {
    private ChallengeDefinition definition;
    private Challenge challenge;
    private ChallengeParticipant challengeToUser;

    /**
     * The order matters for short-circuiting: once an earlier parser fails, the later ones are not
     * called.
     */
    public static ChallengeBroadcast fromJson(JSONObject dict) {
        ChallengeDefinition definition = ChallengeDefinition.fromAppJson(dict);
        if (definition != null) {
            Challenge challenge = Challenge.parseWithBlob(dict);
            if (challenge != null) {
                ChallengeParticipant toUser = ChallengeParticipant.parseResult(dict);
                if (toUser != null) {
                    ChallengeBroadcast broadcast = new ChallengeBroadcast();
                    broadcast.setDefinition(definition);
                    broadcast.setChallenge(challenge);
                    broadcast.setChallengeToUser(toUser);
                    return broadcast;
                }
            }
        }
        return null;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void setChallengeToUser(ChallengeParticipant challengeToUser) {
        this.challengeToUser = challengeToUser;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public Challenge getChallenge() {
        return challenge;
    }

    public ChallengeParticipant getChallengeToUser() {
        return challengeToUser;
    }
}
