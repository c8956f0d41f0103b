/*
 * Facade of the social layer that the game calls: it keeps the context, the application's key and
 * secret, the score converter, and runs the EventBus that delivers the server's responses. Its
 * filter, the first on the bus, keeps the session of a login (code 7) and asks for the profile,
 * keeps the current user from its profile (code 15) and the game's configuration (code 68); the
 * account unbound from this device (code 3) is logged out and no longer logged in at start.
 * The server's address is the setting serverUrl, from the system property wigame.server.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.wiyun.game.event.ApiResponse;
import com.wiyun.game.event.ButtonStateListener;
import com.wiyun.game.event.EventBus;
import com.wiyun.game.model.Challenge;
import com.wiyun.game.model.ChallengeParticipant;
import com.wiyun.game.model.Config;
import com.wiyun.game.model.User;
import com.wiyun.game.model.UserAccount;

public class WiGame {
	private static Context context;
	private static String appKey;
	private static String secretKey;
	private static boolean initialized;
	private static ScoreConverter scoreConverter;
	private static Handler handler;
	private static User currentUser = new User();
	private static UserAccount account;
	private static Config currentApp;
	private static boolean loggedIn;
	static boolean loggingIn;
	private static boolean userLoaded;

	public static String serverUrl = System.getProperty("wigame.server", "http://localhost:8765/");
	public static int screenOrientation;
	public static boolean fullScreen;
	public static boolean useOldHome;
	public static long lastUserRefreshTime;
	public static PendingScore pendingScore;

	public interface ScoreConverter {
		public String scoreToString(int score);
	}

	public static class PendingScore implements java.io.Serializable {
		public String leaderboardId;
		public int score;
		public byte[] blob;
		public double latitude;
		public double longitude;
	}

	private static final ButtonStateListener sessionFilter = new ButtonStateListener() {
		public void filter(ApiResponse res) {
			switch (res.requestCode) {
			case 7:
				loggingIn = false;
				if (res.failed) {
					context.sendBroadcast(new Intent("com.wiyun.game.LOGIN_FAILED"));
				} else {
					account = (UserAccount) res.data;
					final User user = new User();
					user.setUserId(account.getUserId());
					user.setUsername(account.getUsername());
					user.setPoint(account.getPoint());
					user.setAvatarUrl(account.getAvatarUrl());
					user.setBoundEmail(account.getBoundEmail());
					user.setBoundMobile(account.getBoundMobile());
					currentUser = user;
					loggedIn = true;
					userLoaded = false;
					prefs().edit().putString("user_id", account.getUserId()).commit();
					ChallengeApi.getUser(account.getUserId());
				}
				break;
			case 15:
				if (!res.failed && getCurrentUserId().equals(res.getExtra("user_id"))) {
					final User user = (User) res.data;
					user.setBoundEmail(currentUser.getBoundEmail());
					user.setBoundMobile(currentUser.getBoundMobile());
					currentUser = user;
					lastUserRefreshTime = System.currentTimeMillis();
					if (!userLoaded) {
						userLoaded = true;
						context.sendBroadcast(new Intent("com.wiyun.game.LOGGED_IN"));
					}
				}
				break;
			case 3:
				if (!res.failed && getCurrentUserId().equals(res.getExtra("user_id"))) {
					prefs().edit().remove("user_id").commit();
					loggedIn = false;
				}
				break;
			case 68:
				if (!res.failed) {
					currentApp = (Config) res.data;
					AppCache.load(currentApp);
				}
				break;
			}
		}
	};

	/**
	 * Safe to call again; a user who logged in on this device before is the current user again and
	 * is logged in again.
	 */
	public static void init(Context ctx, String key, String secret, boolean landscape, boolean full) {
		context = ctx;
		appKey = key;
		secretKey = secret;
		screenOrientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		fullScreen = full;
		if (!initialized) {
			initialized = true;
			handler = new Handler(Looper.getMainLooper());
			AchievementDatabase.open(ctx.getFilesDir());
			EventBus.getInstance().addFilter(sessionFilter);
			EventBus.getInstance().start();
			ChallengeApi.getConfig();
			final String userId = prefs().getString("user_id", null);
			if (userId != null) {
				currentUser.setUserId(userId);
				ChallengeApi.login(userId);
			}
		}
	}

	public static void destroy(Context ctx) {
		if (initialized) {
			initialized = false;
			EventBus.getInstance().stop();
			EventBus.getInstance().clear();
			AchievementDatabase.close();
			account = null;
			currentUser = new User();
			loggedIn = false;
			loggingIn = false;
			userLoaded = false;
		}
	}

	private static SharedPreferences prefs() {
		return context.getSharedPreferences("wigame", Context.MODE_PRIVATE);
	}

	public static void setScoreConverter(ScoreConverter converter) {
		scoreConverter = converter;
	}

	public static String formatScore(int score) {
		return scoreConverter != null ? scoreConverter.scoreToString(score) : String.valueOf(score);
	}

	/**
	 * Keeps the score as pendingScore, with the device's location; with the UI, a SubmitScore opens
	 * with it to submit it under the player's name.
	 */
	public static void submitScore(String leaderboardId, int score, byte[] blob, boolean showUI) {
		pendingScore = new PendingScore();
		pendingScore.leaderboardId = leaderboardId;
		pendingScore.score = score;
		pendingScore.blob = blob;
		pendingScore.latitude = getLatitude();
		pendingScore.longitude = getLongitude();
		if (showUI) {
			context.startActivity(new Intent(context, SubmitScore.class).putExtra("score", pendingScore).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			AchievementDatabase.saveScore(pendingScore);
			if (loggedIn) {
				ChallengeApi.submitScore(leaderboardId, score, blob, pendingScore.latitude, pendingScore.longitude);
			}
		}
	}

	public static void unlockAchievement(String achievementId) {
		AchievementDatabase.saveAchievement(achievementId, getCurrentUserId(), System.currentTimeMillis());
		if (loggedIn) {
			ChallengeApi.unlockAchievement(achievementId);
		}
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}

	public static Handler getHandler() {
		return handler;
	}

	static String getAppKey() {
		return appKey;
	}

	static String getSessionKey() {
		return account == null ? null : account.getSessionKey();
	}

	public static String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isEmulator() {
		return "sdk".equals(Build.PRODUCT) || Build.FINGERPRINT.startsWith("generic");
	}

	public static String getAdResId() {
		return currentApp == null ? null : currentApp.getAdResId();
	}

	public static boolean isAdTestMode() {
		return currentApp != null && currentApp.isAdTestMode();
	}

	public static int getAdBackgroundColor() {
		return currentApp == null ? 0 : currentApp.getAdBackgroundColor();
	}

	public static int getAdTextColor() {
		return currentApp == null ? 0 : currentApp.getAdTextColor();
	}

	/**
	 * The live current user; screens change it in place.
	 */
	public static User getCurrentUser() {
		return currentUser;
	}

	public static String getCurrentUserId() {
		return currentUser.getUserId() == null ? "" : currentUser.getUserId();
	}

	/**
	 * The account of the logged-in session, null before a login.
	 */
	public static UserAccount getAccount() {
		return account;
	}

	public static Config getCurrentApp() {
		return currentApp;
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static boolean isLoggingIn() {
		return loggingIn;
	}

	public static boolean isUserLoaded() {
		return userLoaded;
	}

	/**
	 * The login screen opened: switching to another account is possible.
	 */
	public static void beginLogin() {
		ImageLoader.fireSwitchState(true);
	}

	public static void endLogin() {
		ImageLoader.fireSwitchState(false);
	}

	/**
	 * An embedded login ended; without a login it counts as failed.
	 */
	public static void finishLogin() {
		if (!loggedIn) {
			context.sendBroadcast(new Intent("com.wiyun.game.LOGIN_FAILED"));
		}
	}

	public static void notifyLoggedIn() {
		context.sendBroadcast(new Intent("com.wiyun.game.LOGGED_IN"));
	}

	/**
	 * The settings page of a first login is done, so the login is announced now.
	 */
	public static void onGetMostOutDone() {
		notifyLoggedIn();
	}

	public static boolean isLocationAvailable() {
		return getLocation() != null;
	}

	/**
	 * The current user shares his location.
	 */
	public static boolean isLocationEnabled() {
		return currentUser.isShareLocation();
	}

	public static boolean canShowDistance() {
		return isLocationEnabled() && isLocationAvailable();
	}

	public static double getLatitude() {
		final Location l = getLocation();
		return l == null ? 0 : l.getLatitude();
	}

	public static double getLongitude() {
		final Location l = getLocation();
		return l == null ? 0 : l.getLongitude();
	}

	private static Location getLocation() {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			final Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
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
	 * Opens the social home: HomeV3, or the legacy Home when useOldHome is set. On a device where no
	 * account has logged in yet, Welcome comes first to create or find one.
	 */
	public static void startUI() {
		Class<?> screen = prefs().getString("user_id", null) == null ? Welcome.class : useOldHome ? Home.class : HomeV3.class;
		context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	// the receiver's entry of the challenge handed to the game last; the next score submitted answers it
	static String playedEntryId;

	/**
	 * Hands a challenge to the game: broadcasts com.wiyun.game.PLAY_CHALLENGE with the challenge's id,
	 * score to beat and blob, which also closes the social home.
	 */
	static void playChallenge(ChallengeParticipant me, Challenge challenge, byte[] blob) {
		playedEntryId = me == null ? null : me.getId();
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
	 * A home re-created after its process was killed brings the SDK up again with the saved settings
	 * (restoreState runs first) and becomes the host again, if it is one.
	 */
	static void attachHome(Activity home) {
		if (!initialized) {
			init(home.getApplicationContext(), appKey, secretKey,
					screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, fullScreen);
		}
		if (home instanceof ActivityHost) {
			activityHost = (ActivityHost) home;
		}
	}

	static void saveState(Bundle outState) {
		outState.putString("wy_app_key", appKey);
		outState.putString("wy_secret", secretKey);
		outState.putInt("wy_screen_orientation", screenOrientation);
		outState.putBoolean("wy_full_screen", fullScreen);
		outState.putBoolean("wy_use_old_home", useOldHome);
	}

	static void restoreState(Bundle inState) {
		if (!initialized) {
			appKey = inState.getString("wy_app_key");
			secretKey = inState.getString("wy_secret");
			screenOrientation = inState.getInt("wy_screen_orientation");
			fullScreen = inState.getBoolean("wy_full_screen");
			useOldHome = inState.getBoolean("wy_use_old_home");
		}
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
