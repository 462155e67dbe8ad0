/*
 * Defines the schema of the single apps table in application.db and opens it through
 * SQLiteOpenHelper, which runs onCreate when the file is first created and onUpgrade when DB_VER
 * rises. AppsDataSource uses the column constants for all its queries.
 */
package com.torvolix.kavach.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KavachDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_APPS = "apps";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_APPID = "app_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PACKAGE = "package_name";
	public static final String COLUMN_INSTALL_TIME = "install_time";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_SYNC = "sync";
	public static final String COLUMN_BLOCK = "block";
	public static final String COLUMN_DELETE = "del";
	public static final String COLUMN_IS_SYSTEM = "issystem";

	/**
	 * Under SQLite affinity rules, the declared types long and bool get NUMERIC affinity, so
	 * booleans are kept as 1 and 0 and empty start and end times stay text. Every column except
	 * app_id is NOT NULL, so an insert that leaves one out is rejected.
	 */
	private static final String CREATE_TABLE_APP = "CREATE TABLE " + TABLE_APPS
			+ "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , "
			+ COLUMN_APPID + " text , " + COLUMN_NAME + " text NOT NULL , "
			+ COLUMN_PACKAGE + " text NOT NULL , " + COLUMN_INSTALL_TIME
			+ " text NOT NULL , " + COLUMN_START_TIME + " long NOT NULL , "
			+ COLUMN_END_TIME + " long NOT NULL , " + COLUMN_SYNC
			+ " bool NOT NULL , " + COLUMN_BLOCK + " bool NOT NULL , "
			+ COLUMN_DELETE + " bool NOT NULL, " + COLUMN_IS_SYSTEM
			+ " bool NOT NULL );";

	private static final String DB_NAME = "application.db";
	/**
	 * Raising this number makes the next open run onUpgrade.
	 */
	private static final int DB_VER = 1;

	private static final String TAG = "KavachDatabaseHelper";

	public KavachDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "query = " + CREATE_TABLE_APP);

		db.execSQL(CREATE_TABLE_APP);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// An upgrade drops the table and recreates it empty, losing every stored row, including
		// block flags and times.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPS);
		onCreate(db);
	}
}
