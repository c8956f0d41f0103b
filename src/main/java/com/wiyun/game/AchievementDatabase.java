/*
 * The local SQLite store of the social layer: scores kept on this device (columns _id,
 * leaderboard_id, blob, score, time) and unlocked achievements (columns _id, achievement_id,
 * user_id, time), times in milliseconds. open and close are counted, so the store stays open while
 * WiGame holds it and a screen may open and close it around its own use.
 */
package com.wiyun.game;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;

public class AchievementDatabase {
	private static SQLiteDatabase db;
	private static int openCount;

	public static synchronized void open(File dir) {
		if (openCount++ == 0) {
			db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "wigame.db"), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS scores (_id INTEGER PRIMARY KEY AUTOINCREMENT, leaderboard_id TEXT, blob BLOB, score INTEGER, time INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS achievements (_id INTEGER PRIMARY KEY AUTOINCREMENT, achievement_id TEXT UNIQUE, user_id TEXT, time INTEGER)");
		}
	}

	public static synchronized void close() {
		if (openCount > 0 && --openCount == 0) {
			db.close();
			db = null;
		}
	}

	public static void saveScore(WiGame.PendingScore s) {
		final ContentValues values = new ContentValues();
		values.put("leaderboard_id", s.leaderboardId);
		values.put("blob", s.blob);
		values.put("score", s.score);
		values.put("time", System.currentTimeMillis());
		db.insert("scores", null, values);
	}

	/**
	 * Best scores first, of the period "D" (today), "W" (this week), "M" (this month) or any other
	 * value (all time).
	 */
	public static Cursor queryScores(String leaderboardId, String period) {
		return db.rawQuery("SELECT _id, leaderboard_id, blob, score, time FROM scores WHERE leaderboard_id = ? AND time >= ? ORDER BY score DESC",
				new String[] { leaderboardId, String.valueOf(periodStart(period)) });
	}

	/**
	 * Keeps the first unlock time of an achievement.
	 */
	static void saveAchievement(String achievementId, String userId, long time) {
		final ContentValues values = new ContentValues();
		values.put("achievement_id", achievementId);
		values.put("user_id", userId);
		values.put("time", time);
		db.insertWithOnConflict("achievements", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static Cursor queryAchievements() {
		return db.rawQuery("SELECT _id, achievement_id, user_id, time FROM achievements", null);
	}

	private static long periodStart(String period) {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if ("W".equals(period)) {
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		} else if ("M".equals(period)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else if (!"D".equals(period)) {
			return 0;
		}
		return c.getTimeInMillis();
	}
}
