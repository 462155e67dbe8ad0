/*
 * Keeps a local SQLite table of installed apps, one row per package, and reads and writes each
 * app's sync, block, delete and start/end time values. The constructor only builds the helper;
 * open() must be called before any other method, because each one uses the database field, which
 * stays null until then, and close() releases it. addAllApps seeds the table from the package
 * manager, inserting new packages and refreshing the app id of ones already stored. Most other
 * methods find rows by package name through a bound "=?" argument, while updateBlock(long) and
 * deleteApps match on the row id. Query methods either return an open Cursor that the caller must
 * close, or copy rows into lists or maps and close the cursor themselves.
 */
package com.torvolix.kavach.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AppsDataSource {

	private KavachDatabaseHelper helper;
	private SQLiteDatabase database;
	/**
	 * Projection for getNotSyncedApp, which reads columns by position, so the order id, app id,
	 * name, package, sync must match the App constructor call there.
	 */
	private String[] appSync = { KavachDatabaseHelper.COLUMN_ID, KavachDatabaseHelper.COLUMN_APPID, KavachDatabaseHelper.COLUMN_NAME,
			KavachDatabaseHelper.COLUMN_PACKAGE, KavachDatabaseHelper.COLUMN_SYNC

	};
	/**
	 * Projection for getCursor: id, name, package and block flag.
	 */
	private String[] allApp = { KavachDatabaseHelper.COLUMN_ID, KavachDatabaseHelper.COLUMN_NAME, KavachDatabaseHelper.COLUMN_PACKAGE, KavachDatabaseHelper.COLUMN_BLOCK

	};

	/**
	 * Projection for getAllowedApps; it has no _id column.
	 */
	private String[] appRule = { KavachDatabaseHelper.COLUMN_NAME,KavachDatabaseHelper.COLUMN_APPID, KavachDatabaseHelper.COLUMN_PACKAGE,
			KavachDatabaseHelper.COLUMN_START_TIME,KavachDatabaseHelper.COLUMN_END_TIME };
	/**
	 * Only used as scratch space inside addAllApps, overwritten for every inserted package.
	 */
	private boolean SYSTEM_FLAG;
	private static final String TAG = "AppsDataSource";

	public AppsDataSource(Context context) {

		helper = new KavachDatabaseHelper(context);

	}

	/**
	 * Any handle that is still open is closed first, so repeated calls do not stack connections. A
	 * SQLiteException is only printed, so callers get no signal that opening failed.
	 */
	public void open() {
		try {
			if (database != null && database.isOpen()) {
				database.close();
			}
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {

			e.printStackTrace();
		}
	}

	public void close() {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Returns true once every package is handled and false at the first exception of any kind,
	 * such as getApplicationInfo not finding a package. Rows written before the failure stay,
	 * since no transaction wraps the loop. A package missing from appIdsMap gets a null app id,
	 * which the schema allows.
	 */
	public boolean addAllApps(List<PackageInfo> packs,
			PackageManager manager, HashMap<String,String> appIdsMap) {

		try {
			// insert package names into database
			for (PackageInfo packageInfo : packs) {

				// check if app id is already present in db or not

					Cursor c = getAppDetails(packageInfo.packageName);
				//app is already present
				if(c != null && c.moveToFirst()){
					// The cursor only proved the row exists, so it is closed before the update.
					c.close();
					// Known packages only get their app id refreshed; name, block flag and times
					// are left as they were.
					updateAppID(packageInfo.packageName, appIdsMap.get(packageInfo.packageName));
				}
				else{

					//add app details now
					ContentValues contentValues = new ContentValues();
					contentValues.put(KavachDatabaseHelper.COLUMN_APPID,
							appIdsMap.get(packageInfo.packageName));

					contentValues.put(
							KavachDatabaseHelper.COLUMN_NAME,
							manager.getApplicationLabel(
									packageInfo.applicationInfo).toString());
					Log.i(TAG, "inserting in db packageName: "+packageInfo.packageName);
					contentValues.put(KavachDatabaseHelper.COLUMN_PACKAGE,
							packageInfo.packageName);
					// Install time is stored as Date.toString() text, not as milliseconds.
					contentValues.put(KavachDatabaseHelper.COLUMN_INSTALL_TIME,
							new Date(packageInfo.firstInstallTime).toString());
					// Both times start as empty text to satisfy the NOT NULL columns.
					contentValues.put(
							KavachDatabaseHelper.COLUMN_START_TIME, "");
					contentValues
							.put(KavachDatabaseHelper.COLUMN_END_TIME, "");
					contentValues.put(KavachDatabaseHelper.COLUMN_DELETE, false);
					// New rows start as synced, so getNotSyncedApp skips them until
					// updateSyncValue sets the flag to false.
					contentValues.put(KavachDatabaseHelper.COLUMN_SYNC, true);
					contentValues.put(KavachDatabaseHelper.COLUMN_BLOCK, false);

					ApplicationInfo getSysInfo = manager.getApplicationInfo(
							packageInfo.packageName, 0);

					// Preinstalled system apps are flagged, except packages whose name contains
					// the given substring, which are recorded as non-system.
					if (((getSysInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && 
							!packageInfo.packageName.contains("facebook"))) {
						SYSTEM_FLAG = true;
					} else {
						SYSTEM_FLAG = false;
					}

					Log.i(TAG, "SYSTEM_FLAG: " + SYSTEM_FLAG);

					contentValues.put(KavachDatabaseHelper.COLUMN_IS_SYSTEM,
							SYSTEM_FLAG);
					database.insert(KavachDatabaseHelper.TABLE_APPS, null,
							contentValues);
				}
			}
			return true;
		} catch (Exception e) {

			Log.d(TAG, "Error :: " + e.getMessage());
			return false;
		}
	}

	/**
	 * False when insert threw or rejected the row, which it reports by returning -1.
	 */
	public boolean addAppToDB(ContentValues contentValues) {
		try {
			long rowId = database.insert(KavachDatabaseHelper.TABLE_APPS, null,
					contentValues);
			Log.d(TAG, "rowId = " + rowId + " package name = ");

			return rowId != -1;
		} catch (Exception exception) {
			Log.d(TAG, "Error :: " + exception.getMessage());
			return false;
		}
	}

	/**
	 * Rows come back sorted by app name in ascending order; the caller owns the cursor.
	 */
	public Cursor getCursor() {
		String orderBy = KavachDatabaseHelper.COLUMN_NAME;
		return database.query(KavachDatabaseHelper.TABLE_APPS, allApp,
				null, null, null, null, orderBy);
	}

	/**
	 * Stops at the first exception, and rows already deleted stay deleted. Ids missing from the
	 * table just delete 0 rows.
	 */
	public boolean deleteApps(List<App> apps) {

		try {
			for (App app : apps) {
				int affectedRows = database.delete(
						KavachDatabaseHelper.TABLE_APPS,
						KavachDatabaseHelper.COLUMN_ID + "=" + app.getId(),
						null);
				Log.d(TAG, "affectedRows = " + affectedRows);
			}
			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true even when no row matched; the count of 0 is only logged.
	 */
	public boolean deleteApp(String packageName) {
		try {
			int affectedRows = database.delete(
					KavachDatabaseHelper.TABLE_APPS,
					KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
					new String[] { String.valueOf(packageName) });
			Log.d(TAG, "affectedRows = " + affectedRows);
			return true;
		} catch (Exception exception) {
			Log.d(TAG, "exception = " + exception.getMessage());
		}
		return false;
	}

	/**
	 * Updates every row with that package name; an unknown package changes nothing and inserts
	 * nothing.
	 */
	public void updateSyncValue(String packageName, boolean value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_SYNC, value);
		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) });
		Log.d(TAG, "Sync update = " + affectedRows);
	}

	/**
	 * Booleans put through ContentValues are stored as 1 or 0, so "sync = 0" selects rows marked
	 * not synced. The last App argument is therefore false for every returned row.
	 */
	public List<App> getNotSyncedApp() {
		Cursor c = database.query(KavachDatabaseHelper.TABLE_APPS, appSync,
				KavachDatabaseHelper.COLUMN_SYNC + " = " + 0, null, null, null,
				null);
		List<App> apps = new ArrayList<App>();
		while (c.moveToNext()) {
			apps.add(new App(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) > 0));
		}
		c.close();
		return apps;
	}

	public void updateBlock(long id, boolean value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_BLOCK, value);
		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_ID + "=" + id, null);
		Log.d(TAG, "Block update = " + affectedRows);
	}

	@SuppressLint("NewApi")
	public void updateBlock(String packageName, boolean value) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(KavachDatabaseHelper.COLUMN_BLOCK, value);
			database.update(KavachDatabaseHelper.TABLE_APPS, contentValues,
					KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
					new String[] { String.valueOf(packageName) });
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * False both when no row exists for the package and when its block value is 0. With duplicate
	 * rows, only the first is read.
	 */
	public boolean getBlockValue(String packageName) {
		boolean value = false;
		Cursor cursor = database.query(KavachDatabaseHelper.TABLE_APPS, null,
				KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			int result = cursor.getInt(cursor
					.getColumnIndex(KavachDatabaseHelper.COLUMN_BLOCK));
			if (result > 0) {
				value = true;
			} else {
				value = false;
			}
		}
		if (cursor != null)
			cursor.close();

		return value;
	}

	public void updateDeleteValue(String packageName, boolean value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_DELETE, value);

		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) });
		Log.d(TAG, "update = " + affectedRows);
	}

	/**
	 * Returns 0 when no row matches the package or the row has no time yet.
	 */
	public long getAppStartTime(String packageName) {
		long result = 0;
		Cursor cursor = database.query(KavachDatabaseHelper.TABLE_APPS, null,
				KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getLong(cursor
					.getColumnIndex(KavachDatabaseHelper.COLUMN_START_TIME));
		}
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Stored as a number, then read back as a long by getAppStartTime, which reads the empty text
	 * that addAllApps stores as 0.
	 */
	public void updateStartTime(String packageName, long startTime) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_START_TIME, startTime);
		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) });
		Log.d(TAG, "start time update = " + affectedRows);
	}

	/**
	 * Like getAppStartTime, returns 0 when the package is absent or its end time is still the
	 * empty text from addAllApps.
	 */
	public long getAppEndTime(String packName) {
		long result = 0;
		Cursor cursor = database.query(KavachDatabaseHelper.TABLE_APPS, null,
				KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packName) }, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getLong(cursor
					.getColumnIndex(KavachDatabaseHelper.COLUMN_END_TIME));
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	public void updateEndTime(String packageName, long endTime) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_END_TIME, endTime);

		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packageName) });
		Log.d(TAG, "end time update = " + affectedRows);
	}
	
	/**
	 * A null appID writes NULL, since the app id column is nullable.
	 */
	private void updateAppID(String packName, String appID) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(KavachDatabaseHelper.COLUMN_APPID, appID);

		int affectedRows = database.update(KavachDatabaseHelper.TABLE_APPS,
				contentValues, KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { String.valueOf(packName) });
		Log.d(TAG, "APPID update = " + affectedRows);
		
	}

	/**
	 * Maps package name to app id for each blocked app. "com.dordatia.child" is left out even when
	 * its row is blocked.
	 */
	public HashMap<String,String> getBlockList() {
		// Matches rows whose block flag was stored as true, which is kept as 1.
		Cursor c = database.query(KavachDatabaseHelper.TABLE_APPS, appSync,
				KavachDatabaseHelper.COLUMN_BLOCK + " = " + 1, null, null, null,
				null);
		HashMap<String,String> apps = new HashMap<String, String>();

		if (c != null && c.moveToFirst()) {
			do {
				String packageName = c.getString(c.getColumnIndex(KavachDatabaseHelper.COLUMN_PACKAGE));
				// the app itself is never reported as blocked
				if(!packageName.equals("com.dordatia.child")){
	
					String appID = c.getString(c.getColumnIndex(KavachDatabaseHelper.COLUMN_APPID));
					apps.put(packageName, appID);
				}
				Log.d(TAG, "getBlockList() packageName = " + packageName);
			} while (c.moveToNext());
		}
		if (c != null)
			c.close();
		return apps;
	}
	
	/**
	 * Returns unblocked rows with name, app id, package and both times; the caller must close it.
	 */
	public Cursor getAllowedApps() {
		return database.query(KavachDatabaseHelper.TABLE_APPS, appRule,
				KavachDatabaseHelper.COLUMN_BLOCK + " = " + 0, null, null, null,
				null);
	}
	
	/**
	 * Returns null instead of an empty cursor, so callers test for null before moveToFirst. A
	 * non-null cursor belongs to the caller, who must close it.
	 */
	public Cursor getAppDetails(String packName) {
		Cursor c = database.query(KavachDatabaseHelper.TABLE_APPS, null,
				KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { packName }, null, null, null);
		if(c != null && c.getCount()<=0){
			c.close();
			c = null;
		}
		return c;
	}
	
	/**
	 * True whenever any row for the package exists, whatever its values.
	 */
	public boolean isAppUpdated(String packName) {
		Cursor c = database.query(KavachDatabaseHelper.TABLE_APPS, null,
				KavachDatabaseHelper.COLUMN_PACKAGE + "=?",
				new String[] { packName }, null, null, null);

		boolean isAlreadyInstalled = false;

		if (c != null && c.getCount() > 0) {
			isAlreadyInstalled = true;
			Log.i(TAG, "install package name present");
		} else {
			isAlreadyInstalled = false;
			Log.i(TAG, "install package name not present");
		}
		if (c != null)
			c.close();
		return isAlreadyInstalled;
	}
}
