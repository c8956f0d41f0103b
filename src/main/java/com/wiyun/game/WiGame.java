/*
 * Facade of the social layer that the game calls: it keeps the context, the application's key and
 * secret, the score converter, and runs the EventBus that delivers the server's responses.
 */
package com.wiyun.game;

import android.content.Context;

import com.wiyun.game.event.EventBus;

public class WiGame {
	private static Context context;
	private static String appKey;
	private static String secretKey;
	private static boolean initialized;
	private static ScoreConverter scoreConverter;

	public interface ScoreConverter {
		public String scoreToString(int score);
	}

	public static void init(Context ctx, String key, String secret, boolean screenOrientation, boolean fullScreen) {
		context = ctx;
		appKey = key;
		secretKey = secret;
		if (!initialized) {
			initialized = true;
			EventBus.getInstance().start();
		}
	}

	public static void destroy(Context ctx) {
		if (initialized) {
			initialized = false;
			EventBus.getInstance().stop();
		}
	}

	public static void setScoreConverter(ScoreConverter converter) {
		scoreConverter = converter;
	}

	public static String formatScore(int score) {
		return scoreConverter != null ? scoreConverter.scoreToString(score) : String.valueOf(score);
	}

	public static void submitScore(String leaderboardId, int score, byte[] blob, boolean showUI) {
	}

	public static void unlockAchievement(String achievementId) {
	}

	public static void startUI() {
	}
}
