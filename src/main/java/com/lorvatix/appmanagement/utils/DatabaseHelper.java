package com.lorvatix.appmanagement.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database. staticUtilsMethods.createTables makes its tables. Each call opens the
 * database again when an earlier close() shut it, so one helper can be reused after close().
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "ekavach_child.db";
	private static final int DB_VER = 1;

	public DatabaseHelper(Context context, Activity activity) {
		super(context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void executeSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public Cursor getSQL(String sql) {
		return getWritableDatabase().rawQuery(sql, null);
	}
}
