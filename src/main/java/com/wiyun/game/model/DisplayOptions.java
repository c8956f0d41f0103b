/*
 * Reads five show flags from JSON, each defaulting to true when its key is missing, and turns them
 * into an ordered list of item numbers through getVisibleItems.
 */
package com.wiyun.game.model;

import org.json.JSONObject;

public class DisplayOptions {

    private boolean showLeaderboard;
    private boolean showAchievement;
    private boolean showChallenge;
    private boolean showDiscussion;
    private boolean showWhoIsPlaying;

    public static DisplayOptions fromJson(JSONObject dict) {
        DisplayOptions options = new DisplayOptions();

        options.setShowLeaderboard(dict.optBoolean("show_leaderboard", true));
        options.setShowAchievement(dict.optBoolean("show_achievement", true));
        options.setShowChallenge(dict.optBoolean("show_challenge", true));
        options.setShowDiscussion(dict.optBoolean("show_discussion", true));
        options.setShowWhoIsPlaying(dict.optBoolean("show_who_is_playing", true));

        return options;
    }

    public void setShowLeaderboard(boolean showLeaderBoard) {
        this.showLeaderboard = showLeaderBoard;
    }

    /**
     * Puts 1 to 5 into a six-slot array, one number for each enabled flag in fixed order, then
     * always appends 6, so the result holds between one and six entries. For example, with only
     * showChallenge false the array is 1, 2, 4, 5, 6, trimmed from six slots to five.
     */
    public int[] getVisibleItems() {
        int[] items = new int[6];
        int i = 0;
        if (showLeaderboard) {
            items[i++] = 1;
        }
        if (showAchievement) {
            items[i++] = 2;
        }
        if (showChallenge) {
            items[i++] = 3;
        }
        if (showDiscussion) {
            items[i++] = 4;
        }
        if (showWhoIsPlaying) {
            items[i++] = 5;
        }
        // the last item is always shown
        items[i++] = 6;
        // When every flag is true, i reaches 6 and the full array is returned without copying.
        if (i < items.length) {
            int[] ret = new int[i];
            System.arraycopy(items, 0, ret, 0, i);
            items = ret;
        }
        return items;
    }

    public void setShowAchievement(boolean showAchievement) {
        this.showAchievement = showAchievement;
    }

    public void setShowChallenge(boolean showChallenge) {
        this.showChallenge = showChallenge;
    }

    public void setShowDiscussion(boolean showDiscussion) {
        this.showDiscussion = showDiscussion;
    }

    public void setShowWhoIsPlaying(boolean showWhoIsPlaying) {
        this.showWhoIsPlaying = showWhoIsPlaying;
    }
}
