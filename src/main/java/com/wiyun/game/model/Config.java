/*
 * Builds the game's configuration from the server's JSON in a single static parse call, after
 * which the object is only read through its getters. parse requires a non-empty app_id. It then
 * collects leaderboards and achievements by passing each array element to that type's own parse
 * and keeping only the non-null results. Finally it reads the ad settings, with defaults for
 * absent keys.
 */
package com.wiyun.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current game's configuration: its id and name, leaderboards, achievements, dashboard items
 * (the show_* fields of {@link DisplayOptions}) and ad settings
 * 
 */
public class Config {

	/**
	 * Parses the server's JSON.
	 * 
	 * @param dict
	 * @return the {@link Config}, or <code>null</code> without an app_id.
	 */
	public static Config parse(JSONObject dict) throws JSONException {
		String appId = dict.optString("app_id");
		if (TextUtils.isEmpty(appId)) {
			return null;
		}

		Config config = new Config();
		config.appId = appId;
		config.appName = dict.optString("app_name");
		JSONArray arr = dict.optJSONArray("leaderboards");
		// A missing leaderboards array leaves the list empty. An element that is not an object
		// makes getJSONObject throw a JSONException out of parse.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Leaderboard lb = Leaderboard.parse(arr.getJSONObject(i));
			if (lb != null) {
				config.leaderboards.add(lb);
			}
		}
		arr = dict.optJSONArray("achievements");
		for (int i = 0; arr != null && i < arr.length(); i++) {
			Achievement a = Achievement.parse(arr.getJSONObject(i));
			if (a != null) {
				config.achievements.add(a);
			}
		}
		// DisplayOptions reads from the same top-level object, not from a nested one.
		config.displayOptions = DisplayOptions.fromJson(dict);
		config.adResId = dict.optString("ad_res_id");
		// Absent keys give false for test mode and 0 for both colours; an absent ad_res_id gives
		// an empty string.
		config.adTestMode = dict.optBoolean("ad_test_mode");
		config.adBackgroundColor = dict.optInt("ad_background_color");
		config.adTextColor = dict.optInt("ad_text_color");

		return config;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public List<Leaderboard> getLeaderboards() {
		return leaderboards;
	}

	public List<Achievement> getAchievements() {
		return achievements;
	}

	public DisplayOptions getDisplayOptions() {
		return displayOptions;
	}

	public String getAdResId() {
		return adResId;
	}

	public boolean isAdTestMode() {
		return adTestMode;
	}

	public int getAdBackgroundColor() {
		return adBackgroundColor;
	}

	public int getAdTextColor() {
		return adTextColor;
	}

	private String appId;
	private String appName;
	private List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
	private List<Achievement> achievements = new ArrayList<Achievement>();
	private DisplayOptions displayOptions;
	private String adResId;
	private boolean adTestMode;
	private int adBackgroundColor;
	private int adTextColor;
}
