package com.wiyun.game.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A game of the catalogue or of a user's game list
 * 
 */
public class GameApp {

	/**
	 * Parses the server's JSON. score is the points the list's user earned in this game, myScore
	 * those of the current user, or -1 when he has not played it.
	 * 
	 * @param dict
	 * @return the {@link GameApp}, or <code>null</code> without an app_id.
	 */
	public static GameApp parse(JSONObject dict) {
		String id = dict.optString("app_id");
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		GameApp app = new GameApp();
		app.id = id;
		app.name = dict.optString("app_name");
		app.iconUrl = dict.optString("app_icon");
		app.markCount = dict.optInt("mark_count");
		app.score = dict.optInt("score");
		app.myScore = dict.optInt("my_score", -1);
		app.favorite = dict.optBoolean("favorite");
		app.marked = dict.optBoolean("marked");

		return app;
	}

	public String getId() {
		return id;
	}

	public String getAppId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getMarkCount() {
		return markCount;
	}

	public int getScore() {
		return score;
	}

	public int getMyScore() {
		return myScore;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isMarked() {
		return marked;
	}

	private String id;
	private String name;
	private String iconUrl;
	private int markCount;
	private int score;
	private int myScore;
	private boolean favorite;
	private boolean marked;
}
