/*
 * The current game's leaderboards, achievements and dashboard items, as the last configuration
 * from the server (code 68) gave them; until then the dashboard shows every item.
 */
package com.wiyun.game;

import com.wiyun.game.model.Achievement;
import com.wiyun.game.model.Config;
import com.wiyun.game.model.DisplayOptions;
import com.wiyun.game.model.Leaderboard;

import java.util.List;

public class AppCache {
	public static List<Leaderboard> leaderboards;
	public static List<Achievement> cachedAchievements;
	private static DisplayOptions displayOptions;

	static void load(Config config) {
		leaderboards = config.getLeaderboards();
		cachedAchievements = config.getAchievements();
		displayOptions = config.getDisplayOptions();
	}

	public static Leaderboard getLeaderboard(String id) {
		if (leaderboards != null) {
			for (Leaderboard lb : leaderboards) {
				if (lb.getId().equals(id)) {
					return lb;
				}
			}
		}
		return null;
	}

	public static int[] getDashboardItems() {
		return displayOptions == null ? new int[] { 1, 2, 3, 4, 5, 6 } : displayOptions.getVisibleItems();
	}
}
