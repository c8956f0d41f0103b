/*
 * Parses challenge totals for one definition. The definition is read by fromBasicJson, which needs
 * a non-empty id, and beside it sit win, loss, tie and reject counts and win and loss points. If
 * the definition cannot be read, the whole result is null. Otherwise every count is filled, and a
 * count whose key is absent defaults to 0.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class ChallengeStats {
    private ChallengeDefinition definition;
    private int winCount;
    private int lossCount;
    private int tieCount;
    private int rejectCount;
    private int winPoints;
    private int lossPoints;

    /**
     * The counts come from the same JSON object as the definition, so id, name and icon sit beside
     * them at the top level rather than in a nested object.
     */
    public static ChallengeStats fromJson(JSONObject dict) {
        ChallengeDefinition definition = ChallengeDefinition.fromBasicJson(dict);
        ChallengeStats challengeStats;
        if (definition == null) {
            challengeStats = null;
        } else {
            challengeStats = new ChallengeStats();
            challengeStats.setDefinition(definition);

            challengeStats.setWinCount(dict.optInt("win_count"));
            challengeStats.setLossCount(dict.optInt("loss_count"));
            challengeStats.setTieCount(dict.optInt("tie_count"));
            challengeStats.setRejectCount(dict.optInt("reject_count"));
            // The JSON keys are singular, win_point and loss_point, although the fields are
            // plural, so renaming either side breaks the mapping.
            challengeStats.setWinPoints(dict.optInt("win_point"));
            challengeStats.setLossPoints(dict.optInt("loss_point"));
        }

        return challengeStats;
    }

    public int getWinCount() {
        return winCount;
    }

    public void setWinCount(int win) {
        this.winCount = win;
    }

    public void setDefinition(ChallengeDefinition challengeDefinition) {
        this.definition = challengeDefinition;
    }

    public int getLossCount() {
        return lossCount;
    }

    public void setLossCount(int loss) {
        this.lossCount = loss;
    }

    public int getTieCount() {
        return tieCount;
    }

    public void setTieCount(int tie) {
        this.tieCount = tie;
    }

    public int getRejectCount() {
        return rejectCount;
    }

    public void setRejectCount(int reject) {
        this.rejectCount = reject;
    }

    public int getWinPoints() {
        return winPoints;
    }

    public void setWinPoints(int winPoints) {
        this.winPoints = winPoints;
    }

    public int getLossPoints() {
        return lossPoints;
    }

    public void setLossPoints(int lossPoints) {
        this.lossPoints = lossPoints;
    }

    public ChallengeDefinition getDefinition() {
        return definition;
    }
}
