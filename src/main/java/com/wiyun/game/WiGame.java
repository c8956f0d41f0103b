/*
 * Facade of the social layer that the game calls: it keeps the context, the application's key and
 * secret, the score converter, and runs the EventBus that delivers the server's responses.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeParticipant;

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

	public static void unlockAchievement(String achievementId) {
	}

	// ---- Navigation: opening, tracking and leaving the social screens ----

	/**
	 * Shows the social pages: HomeV3, the legacy Home's current tab stack, or SendChallenge. Screens
	 * open and close pages through it.
	 */
	static ActivityHost activityHost;
	// social screens alive now; with none left, no host is kept
	private static int openScreens;

	/**
	 * Opens the social home: HomeV3, or the legacy Home when useOldHome is set. On a device that has
	 * no account yet, Welcome comes first to create or find one.
	 */
	public static void startUI() {
		Class<?> screen = TextUtils.isEmpty(getCurrentUserId()) ? Welcome.class : useOldHome ? Home.class : HomeV3.class;
		context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Keeps the score as pendingScore, with the device's location, and opens SubmitScore to submit
	 * it under the player's name; without the UI it is sent at once.
	 */
	public static void submitScore(String leaderboardId, int score, byte[] blob, boolean showUI) {
		pendingScore = new PendingScore();
		pendingScore.leaderboardId = leaderboardId;
		pendingScore.score = score;
		pendingScore.blob = blob;
		pendingScore.latitude = getLatitude();
		pendingScore.longitude = getLongitude();
		if (showUI) {
			context.startActivity(new Intent(context, SubmitScore.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			ChallengeApi.submitScore(leaderboardId, score, blob, pendingScore.latitude, pendingScore.longitude);
		}
	}

	/**
	 * Hands a challenge to the game: broadcasts com.wiyun.game.PLAY_CHALLENGE with the challenge's id,
	 * score to beat and blob, which also closes the social home.
	 */
	static void playChallenge(ChallengeParticipant me, Challenge challenge, byte[] blob) {
		Intent intent = new Intent("com.wiyun.game.PLAY_CHALLENGE");
		intent.putExtra("challenge_id", challenge.getId());
		intent.putExtra("participant_id", me == null ? null : me.getId());
		intent.putExtra("score", challenge.getScore());
		intent.putExtra("blob", blob);
		context.sendBroadcast(intent);
	}

	/**
	 * After an account switch inside the home: the app names of the old account's pages are dropped.
	 */
	static void reloadHome() {
		getHandler().post(new Runnable() {
			public void run() {
				if (useOldHome) {
					Home.clearAppStacks();
				} else {
					HomeV3.clearAppStacks();
				}
			}
		});
	}

	/**
	 * Leaves the social screens for the game: com.wiyun.game.EXIT closes the home.
	 */
	static void returnToGame() {
		context.sendBroadcast(new Intent("com.wiyun.game.EXIT"));
	}

	static void onActivityCreated() {
		openScreens++;
	}

	static void onActivityDestroyed() {
		if (--openScreens <= 0) {
			openScreens = 0;
			activityHost = null;
		}
	}

	/**
	 * A home re-created after its process was killed becomes the host again, if it is one.
	 */
	static void attachHome(Activity home) {
		if (home instanceof ActivityHost) {
			activityHost = (ActivityHost) home;
		}
	}

	static void saveState(Bundle outState) {
		outState.putInt("wy_screen_orientation", screenOrientation);
		outState.putBoolean("wy_full_screen", fullScreen);
		outState.putBoolean("wy_use_old_home", useOldHome);
	}

	static void restoreState(Bundle inState) {
		screenOrientation = inState.getInt("wy_screen_orientation", screenOrientation);
		fullScreen = inState.getBoolean("wy_full_screen", fullScreen);
		useOldHome = inState.getBoolean("wy_use_old_home", useOldHome);
	}

	/**
	 * The app whose pages the home's current tab shows, for its title bar; resetAppName goes back to
	 * the previous one.
	 */
	static void setAppName(String appName) {
		if (useOldHome) {
			Home.pushAppStack(appName);
		} else {
			HomeV3.pushAppStack(appName);
		}
	}

	static void resetAppName() {
		if (useOldHome) {
			Home.popAppStack();
		} else {
			HomeV3.popAppStack();
		}
	}
}
