/*
 * Holds shared keys and fixed values: preference and JSON field names, server endpoints,
 * notification type strings, format patterns and the local proxy address. A few mutable static
 * fields also hold runtime state that the app's components share.
 */
package com.torvolix.kavach.utils;

import android.app.Activity;

import java.util.Calendar;

public class Constants {

	public static final String AVATAR = "avatar";
	public static final String PASSWORD = "password";
	public static final String CHILD_ID = "child_id";
	public static final String CHILD_NAME = "name";

	public static final String ACCOUNT_ID = "accountId";
	public static final String CHILD_DOB = "dob";
	public static final String EMAIL_ID = "emailId";
	public static final String SESSION_ID = "sessionId";
	public static final String CHILD_PHONE = "phone_number";
	public static final String CHILD_GENDER = "gender";
	public static final String PARENTMOBILE_NUMBER = "parent_mobile_number";

	/** The app's screen while it runs. */
	public static Activity ptr_act = null;
	/** SOS sends since SOS last rested, and when it may be sent again. */
	public static int counter = 0;
	/**
	 * These static fields live only as long as the process, so after a restart they are null again
	 * and counter is 0.
	 */
	public static Calendar now = null;
	public static Calendar afterFive = null;

	/**
	 * Name of the SharedPreferences file that Preferences opens in private mode.
	 */
	public static final String SHARED_PREFS = "preferences";
	/**
	 * Preferences.getPreferencesBody(String) returns this for a missing string key, so callers
	 * compare against it instead of null.
	 */
	public static final String APP_PREFS_ERROR = "ERROR";
	/**
	 * Boolean key that KavachDisableService reads with a default of false and clears when it turns
	 * filtering back on.
	 */
	public static final String IS_KAVACH_DISABLED = "is_kavach_disabled";
	public static final String FIRST_USE = "first_time";

	public static final String SERVER_URL = "http://www.parental-app.example/server/services/";
	public static final String ERROR = "error";

	public static final String LOADING = "Loading";
	public static final String PLEASE_WAIT = "Please Wait....";
	public static final String IMAGE_URL = "http://www.parental-app.example/server/images/thumbnails/";
	public static final String URL = "http://www.parental-app.example/server/services/";
	public static final String TANDC_URL = "http://www.parental-app.example/terms-conditions/";

	public static final String APP_BLOCK_NOTIFICATION = "accessblocked";
	public static final String APP_TIMELIMIT_NOTIFICATION = "accessedoutsidetimeslot";

	public static final String ioExceptionMessage = "Connectivity problem";
	public static final String kavachExceptionMessage = "Server problem";
	/**
	 * Regex meant for String.matches over the whole input: one or more ASCII letters or
	 * whitespace. "ab cd" passes, while "ab1" and the empty string fail.
	 */
	public static final String ALPHABETS = "[a-zA-Z\\s]+";
	/**
	 * WebServiceManager compares the request type with this, ignoring case, to decide whether to
	 * attach a JSON body.
	 */
	public static final String POST_REQUEST = "POST";
	public static final String CALLING_ACTIVITY = "CallingActivity";
	public static final String ADD_CHILD_ACTIVITY = "AddChildActivity";
	public static final String SUCCESS = "Success";
	public static final String FAILED = "Failed";

	public static final String NOTIFICATION_ACTION = "com.kavach.child.PARENT_NOTIFY";
	public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";

	public static final String APP_ID = "APP_ID";

	public static final String CHILD_UNREGISTER = "child_unregister";

	public static final String AVATAR_ID = "avatar_id";

	/**
	 * Date pattern of two-digit day, two-digit month and four-digit year, joined by hyphens.
	 */
	public static final String DATE_FROMAT = "dd-MM-yyyy";
	/**
	 * hh is the 12-hour clock (01–12) and a is the AM/PM marker, so 14:05 renders as "02:05 PM".
	 */
	public static final String TIME_FORMAT = "hh:mm a";

	public static final String DELETE_NOTIFICATION = "deleted";
	public static final String INSTALL_NOTIFICATION = "installed";

	/** Where ProxyService listens, and where the Wi-Fi network's HTTP proxy points. */
	public static final String PROXY_HOST = "127.0.0.1";
	public static final int PROXY_PORT = 8089;

	public static final String LOG_FILE = "log.txt";
	/**
	 * DIR + LOG_FILE gives "/kavach/log.txt".
	 */
	public static final String DIR = "/kavach/";
}
