/*
 * Assembles a challenge request from one JSON object by chaining three parsers: the definition_id
 * form of ChallengeDefinition, Challenge.parse and ChallengeParticipant.parse. A non-null request
 * has all three parts, and the first null stops the chain and yields null.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class ChallengeRequest {
    private ChallengeDefinition definition;
    private Challenge challenge;
    private ChallengeParticipant challengeToUser;

    /**
     * Through fromDefinitionJson this needs both definition_id and app_id to be non-empty, and it
     * uses the plain parse variants, not parseWithBlob or parseResult.
     */
    public static ChallengeRequest fromJson(JSONObject dict) {
        ChallengeDefinition definition = ChallengeDefinition.fromDefinitionJson(dict);
        if (definition != null) {
            Challenge challenge = Challenge.parse(dict);
            if (challenge != null) {
                ChallengeParticipant toUser = ChallengeParticipant.parse(dict);
                if (toUser != null) {
                    ChallengeRequest request = new ChallengeRequest();
                    request.setDefinition(definition);
                    request.setChallenge(challenge);
                    request.setChallengeToUser(toUser);
                    return request;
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
}
