/*
 * Each start command inspects the foreground task once. The service's own package is ignored, and
 * the device-admin settings screen opens AppManagementActivity with the "app_name_password" extra.
 * Any other package is counted as blocked when t_application_details marks it with i_all_block=1
 * or AppChildDetails lists it with iStatus=0; otherwise its time slots are checked. A hit records
 * a row in app_notification and opens AppManagementActivity with the "app_name" extra, and the
 * database helper is closed after every check.
 */
package com.lorvatix.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.torvolix.kavach.utils.Constants;

import java.util.Calendar;
import java.util.List;

/**
 * Started by the alarm every 500 ms: each start checks the app in front once and opens the blocker
 * over an app the parent blocked, or the password screen over device-admin settings.
 */
public class BlockAllowAppServiceNew extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The check runs synchronously inside onStartCommand, so it runs on the main thread.
		checkAppInFront();
		return super.onStartCommand(intent, flags, startId);
	}

	private void checkAppInFront() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		if (tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return;
		}
		ComponentName top = tasks.get(0).topActivity;
		String packageName = top.getPackageName();
		if (packageName.equals(getPackageName())) {
			return;
		}
		if (top.getClassName().equals("com.android.settings.DeviceAdminSettings")) {
			openAppManagement("app_name_password", packageName);
			return;
		}

		// DatabaseHelper ignores its activity argument, so only the service context matters here.
		DatabaseHelper dbl = new DatabaseHelper(this, Constants.ptr_act);
		try {
			SQLiteDatabase db = dbl.getWritableDatabase();
			String notification = null;
			String appName = null;
			// The two subqueries are added together, so a match in either table is enough. count
			// binds the same package name to both placeholders.
			if (count(db, "select (select count(*) from t_application_details where t_m_package_name=? and i_all_block=1)"
					+ " + (select count(*) from AppChildDetails where tPackageName=? and iStatus=0)", packageName) > 0) {
				notification = Constants.APP_BLOCK_NOTIFICATION;
				appName = appName(packageName);
			} else if (outsideTimeSlots(db, packageName)) {
				notification = Constants.APP_TIMELIMIT_NOTIFICATION;
				appName = "allow block";
			}
			if (notification != null) {
				// Every hit inserts a new row with iStatus 0, so a package that stays in front
				// adds one row on each start of the service.
				db.execSQL("insert into app_notification(package_name,notification_type,iStatus) values(?,?,0)",
						new Object[] { packageName, notification });
				openAppManagement("app_name", appName);
			}
		} finally {
			dbl.close();
		}
	}

	private static int count(SQLiteDatabase db, String sql, String packageName) {
		// The SQL must hold exactly two placeholders, because both are bound to packageName.
		Cursor cur = db.rawQuery(sql, new String[] { packageName, packageName });
		try {
			return cur.moveToFirst() ? cur.getInt(0) : 0;
		} finally {
			cur.close();
		}
	}

	/**
	 * True when the app has time slots (epoch seconds) and the time of day now, in the device's
	 * zone, lies in none of them.
	 */
	private static boolean outsideTimeSlots(SQLiteDatabase db, String packageName) {
		Cursor cur = db.rawQuery("select t_m_From_Time,t_m_To_Time from t_application_details"
				+ " where t_m_package_name=? and t_m_From_Time<t_m_To_Time", new String[] { packageName });
		try {
			// With no usable slot there is no time limit, so the app counts as inside its time.
			if (cur.getCount() == 0) {
				return false;
			}
			int now = secondOfDay(System.currentTimeMillis());
			while (cur.moveToNext()) {
				// Stored values are epoch seconds, turned into milliseconds for Calendar; only the
				// time of day is kept and the date is dropped.
				int from = secondOfDay(cur.getLong(0) * 1000);
				int to = secondOfDay(cur.getLong(1) * 1000);
				// When from <= to, the slot covers [from, to): 09:00 to 17:00 is 32400 to 61200,
				// and 12:00 (43200) lies inside. When from > to, the slot wraps past midnight:
				// 22:00 (79200) to 06:00 (21600) contains 23:00 (82800), because 82800 >= 79200.
				if (from <= to ? (from <= now && now < to) : (now >= from || now < to)) {
					return false;
				}
			}
			return true;
		} finally {
			cur.close();
		}
	}

	/**
	 * Seconds since local midnight, in the range 0 to 86399; for example 14:30:15 gives 14*3600 +
	 * 30*60 + 15 = 52215.
	 */
	private static int secondOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
				+ calendar.get(Calendar.SECOND);
	}

	private String appName(String packageName) {
		PackageManager packageManager = getPackageManager();
		try {
			return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return packageName;
		}
	}

	private void openAppManagement(String extra, String value) {
		Intent intent = new Intent(this, AppManagementActivity.class);
		// A service context has no task of its own, so Android requires NEW_TASK to start an
		// activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(extra, value);
		startActivity(intent);
	}
}
