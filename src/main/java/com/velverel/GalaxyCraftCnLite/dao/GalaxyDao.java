/*
 * Stores and reads user records in a local SQLite table t_user, which holds an auto-increment id,
 * a username and an isNew flag kept as 0 or 1. Each method opens its own database from the shared
 * helper and closes it before returning, so no connection is held between calls. addUser works as
 * an upsert: it looks the name up with findUser, then either updates that row by id or inserts a
 * new one.
 */
package com.velverel.GalaxyCraftCnLite.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velverel.GalaxyCraftCnLite.GalaxyCraftActivity;
import com.velverel.GalaxyCraftCnLite.user.User;

import java.util.ArrayList;
import java.util.List;

import dorvezo.pulsar.db.DBhelper;

public class GalaxyDao {
	/**
	 * Built when the class is first loaded, so GalaxyCraftActivity.instance must already be set by
	 * then; the create statement uses IF NOT EXISTS, so running it again does nothing.
	 */
	private static DBhelper databaseHelper = new DBhelper(GalaxyCraftActivity.instance, "GalaxyDataBase", null, 1,
			"CREATE TABLE IF NOT EXISTS t_user( id integer primary key autoincrement,username TEXT,isNew INTEGER)");
	
	private GalaxyDao()
	{
	}
	
	public static User findUser(String username)
	{
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		
		final String sql = "select * from t_user where username = ?";
		
		// The name is bound as a parameter; String.valueOf turns a null name into the text "null".
		Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(username)});
		
		User user = null;
		// Only the first matching row is read, so later rows with the same name are ignored; when
		// no row matches, the method returns null.
		if(cursor.moveToNext())
		{
			user = new User();
			// Columns are read by position, 0 id, 1 username and 2 isNew, which follows the create
			// order because the query uses select *.
			user.id = cursor.getInt(0);
			user.name =cursor.getString(1);
			// Any stored value other than 1 reads as false.
			user.isNew = (cursor.getInt(2) == 1);
		}
		cursor.close();
		database.close();
		
		return user;
	}
	
	public static List<User> searchUser() {
		SQLiteDatabase database = databaseHelper.getReadableDatabase();
		List<User> users = new ArrayList<User>();
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("select * from t_user");
		Cursor cursor = database.rawQuery(sbSql.toString(), null);
		try {
			while (cursor.moveToNext()) {
				User user = new User();
				user.id = cursor.getInt(0);
				user.name = cursor.getString(1);
				user.isNew = (cursor.getInt(2) == 1);
				users.add(user);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			database.close();
		}
		return users;
	}
	
	public static void addUser(String username,boolean isNew)
	{
		ContentValues values = new ContentValues();
		// findUser opens and closes its own database before the write below runs.
		User existing = GalaxyDao.findUser(username);
		if (existing != null) {
			User user = new User();
			// Keeping the row's id makes updateUser's where id=? hit the existing record.
			user.id = existing.id;
			user.name = username;
			user.isNew = isNew;
			GalaxyDao.updateUser(user);
		}else {
			values.put("username", username);
			values.put("isNew", isNew ? 1:0);
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.insert("t_user", null, values);
			database.close();
		}
	}
	
	public static void addUser(User user)
	{
		// The user's id is not passed on; the row is matched by name only.
		GalaxyDao.addUser(user.name,user.isNew);
	}
	
	public static void updateUser(User user){
		SQLiteDatabase database = databaseHelper.getWritableDatabase();
		StringBuffer sbSql = new StringBuffer();
		sbSql.append("update t_user set  ");
		sbSql.append("username=?,");
		sbSql.append("isNew=?");
		sbSql.append("  where id=?");
		// If the id matches no row, nothing changes and no error is raised.
		database.execSQL(sbSql.toString(),
				new Object[]{
						user.name,
						user.isNew?1:0,
						user.id
				});
		database.close();
	}

}
