/*
 * Opens an SQLite database through SQLiteOpenHelper and runs one caller-supplied SQL statement
 * when the database file is first created.
 */
package dorvezo.pulsar.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类，创建时执行给定的建表语句
 */
public class DBhelper extends SQLiteOpenHelper {
	private String createSql;

	public DBhelper(Context context, String name, CursorFactory factory,
			int version, String createSql) {
		super(context, name, factory, version);
		this.createSql = createSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createSql);
	}

	/**
	 * Upgrades do nothing, so raising the version keeps the old tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
