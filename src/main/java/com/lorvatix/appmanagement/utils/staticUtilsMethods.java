/*
 * Keeps a local SQLite database for an app-management feature and adds a few device helpers. The
 * database methods share the static helper `dbl`: each one assigns a new DatabaseHelper, runs its
 * SQL through `getSQL` or `executeSQL`, and closes it in a `finally` block. `createTables` builds
 * the schema that every other query expects, so it has to run before them. The two
 * `uploadAppToTable` variants scan the installed packages and insert one row per app, and the
 * reader methods query those rows or the single-profile `child_master` table. The other helpers
 * convert bitmaps to and from Base64, check connectivity and SIM state, show a dialog, load a
 * font, append to a log file, send an SMS and hash text with SHA-1.
 */
package com.lorvatix.appmanagement.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.lorvatix.appmanagement.ui.AppsVO;
import com.torvolix.kavach.utils.Constants;
import com.torvolix.kavach.utils.Preferences;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 
 *	This class define generic methods
 */
public class staticUtilsMethods {

	/**
	 * Shared by all the database methods, which overwrite it with a fresh helper before each query
	 * and close it in `finally`. `createTables`, `showdata` and the upload methods also reset it
	 * to null afterwards.
	 */
	static DatabaseHelper dbl=null;
	static String TAG = staticUtilsMethods.class.getSimpleName();
	/**
	 * Written by `sendSMSMessage` and later by its broadcast receivers, so a reader sees whichever
	 * of them wrote last.
	 */
	public static boolean result_final=false;
	
	
	/**
	 * </pre>
	 * 
	 *  This method run first time to create the usages of app time tables 
	 *  argument: Activity mActivity
	 */
	
	@SuppressWarnings("unused")
	public static void createTables(Activity mActivity) {
		
		try {
			
			dbl = new DatabaseHelper(mActivity,Constants.ptr_act);
			// Counts the schema objects. A count of 0 or 1 is taken to mean the schema has not
			// been built yet. Once the nine tables below exist the count is at least 9, so any
			// later call only prints the message.
			Cursor cur = dbl.getSQL(
					"select count(*) from sqlite_master");
			cur.moveToFirst();
			if(cur.getInt(0) <= 1) {
				// Every table uses an `integer PRIMARY KEY`, so SQLite assigns `m_sys_cd` itself
				// and the inserts elsewhere in this class leave that column out.
				dbl.executeSQL("Create Table master_sync (m_sys_cd integer PRIMARY KEY,key text,iStatus integer)");
				dbl.executeSQL("Create Table AppChildDetails (m_sys_cd integer PRIMARY KEY,tPackageName text,tAppName text,tAppIcon text,iAppFlag integer,iStatus integer)");
				dbl.executeSQL("Create Table m_application_settings (m_sys_cd integer PRIMARY KEY,t_m_icon text,t_m_package_name text,t_m_app_name text,i_m_flag integer,i_f_acc_id integer,i_f_child_id integer,i_add_remove_flag integer)");
				dbl.executeSQL("Create Table t_application_details (m_sys_cd integer PRIMARY KEY,i_f_M_SYS_ID integer,t_m_package_name text,i_f_acc_id integer,i_f_child_id integer,i_all_block integer,t_m_From_Time integer,t_m_To_Time integer,i_flag integer)");
				dbl.executeSQL("Create Table child_master (m_sys_cd integer PRIMARY KEY,child_id INTEGER,acc_id INTEGER,child_name TEXT, parent_MobileNumber TEXT,child_gender INTEGER)");
				dbl.executeSQL("Create Table app_notification (m_sys_cd integer PRIMARY KEY,package_name text,notification_type text,iStatus integer)");
				dbl.executeSQL("Create Table sos_notification (m_sys_cd integer PRIMARY KEY,m_latitude text, m_longitude text,iStatus integer,txtMessage text)");
				dbl.executeSQL("Create Table deactivatechild_notification (m_sys_cd integer PRIMARY KEY,acc_id integer, child_id integer,sender_type integer,title text,message text,notify_id integer,sound_name text,ongoing text,autocancel text,big_text text,collapse_key text,priority integer,notification_category integer,schedule_time text,usr_id integer,status integer,ios_message text)");
				dbl.executeSQL("Create Table sent_direct_mesg (m_sys_cd integer PRIMARY KEY,acc_id integer, child_id integer,sender_type integer,title text,message text,notify_id integer,sound_name text,ongoing text,autocancel text,big_text text,collapse_key text,priority integer,notification_category integer,schedule_time text,usr_id integer,status integer)");
			} else {
				System.out.println("In not table condition");
			}
			
			cur.close();
			dbl.close();
		
		} catch (Exception e) {
			// Exceptions are swallowed, so a failed create leaves the schema partly built and the
			// caller is not told.
			e.getMessage();
		} finally {
			if (dbl!=null) {
				dbl.close();
			}
			// Cleared so that the next database method starts from a new helper.
			dbl=null;
		}
	
	}
	
	
	/**
	 * </pre>
	 * 
	 * This method allow to convert Bitmap to String
	 * argument: Bitmap bitmap
	 * return : String result
	 */
	public static String BitMapToString(Bitmap bitmap){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// PNG is lossless, so Android ignores the quality value of 0 and the full image is kept.
		bitmap.compress(Bitmap.CompressFormat.PNG,0, baos);  
		byte [] b=baos.toByteArray();  
		// `Base64.DEFAULT` inserts line breaks into long output, and `StringToBitMap` decodes with
		// the same flag.
		return Base64.encodeToString(b, Base64.DEFAULT);
	}
	
	public static int getChildID(Context mContext){
		// Stays 0 when `child_master` is empty or the query throws.
		int child_id=0;
		try{
			dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql="select child_id from child_master";
			Cursor cur = dbl.getSQL(sql);
			
				if (cur!=null && (cur.getCount()>0)) {
					cur.moveToFirst();
					// Walks every row and keeps overwriting the value, so the last row wins. For
					// example, rows holding 4 and then 7 return 7.
					for (int i = 0; i < cur.getCount(); i++) {
						child_id=cur.getInt(0);
						cur.moveToNext();
					}
				}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}
		
		return child_id;
	}



	public static String getChildName(Context mContext){
		// Returns "" when there is no row or on error. With several rows it returns the last row's
		// name, read the same way as in `getChildID`.
		String child_name="";
		try{
			dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql="select child_name from child_master";
			Cursor cur = dbl.getSQL(sql);

			if (cur!=null && (cur.getCount()>0)) {
				cur.moveToFirst();
				for (int i = 0; i < cur.getCount(); i++) {
					child_name=cur.getString(0);
					cur.moveToNext();
				}
			}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}

		return child_name;
	}



	public static String getParentMobileNumber(Context mContext){
		// Same last-row rule as in `getChildID`. Returns "" if `child_master` has no rows or the
		// query fails.
		String mobile_number="";
		try{
			dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql="select parent_MobileNumber from child_master";
			Cursor cur = dbl.getSQL(sql);

			if (cur!=null && (cur.getCount()>0)) {
				cur.moveToFirst();
				for (int i = 0; i < cur.getCount(); i++) {
					mobile_number=cur.getString(0);
					cur.moveToNext();
				}
			}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}

		return mobile_number;
	}

	public static int getAccountID(Context mContext){
		// Returns 0 on an empty table or error. Otherwise it returns the `acc_id` of the last row
		// visited.
		int acc_id=0;
		try{
			dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql="select acc_id from child_master";
			Cursor cur = dbl.getSQL(sql);

			if (cur!=null && (cur.getCount()>0)) {
				cur.moveToFirst();
				for (int i = 0; i < cur.getCount(); i++) {
					acc_id=cur.getInt(0);
					cur.moveToNext();
				}
			}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}

		return acc_id;
	}

	public static int getChildGenderID(Context mContext){
		// Gives the raw integer stored in `child_gender`, taken from the last row, or 0 if there
		// is none.
		int child_gender_id=0;
		try{
			dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql="select child_gender from child_master";
			Cursor cur = dbl.getSQL(sql);

			if (cur!=null && (cur.getCount()>0)) {
				cur.moveToFirst();
				for (int i = 0; i < cur.getCount(); i++) {
					child_gender_id=cur.getInt(0);
					cur.moveToNext();
				}
			}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}

		return child_gender_id;
	}


	/**
	 * <pre>
	 * This method allow to convert String to Bitmap
	 * argument: String encodedString
	 * return : Bitmap bitMap
	 */
	public static Bitmap StringToBitMap(String encodedString){
		Bitmap bitmap=null;
		try{
			// Reverses `BitMapToString`. Malformed Base64 throws and is caught, and bytes that are
			// not an image make `decodeByteArray` return null, so callers must handle a null
			// Bitmap.
			byte[] encodeByte=Base64.decode(encodedString,Base64.DEFAULT);
			bitmap=BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
		}catch(Exception e){
			e.getMessage();
		}
		return bitmap;
	}

	/**
	 * <pre>
	 * CHECKING INTERNET CONNECTION
	 * argument: Context _context
	 * return : boolean result about internet connectivity (true = connected, false = no connection ) 
	 */
	public static boolean isConnectingToInternet(Context _context) {		
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			// Returns true as soon as any network reports CONNECTED. It returns false when the
			// service or the network list is unavailable.
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * <pre>
	 * Method use for showing the agrument message in an alert box
	 * argument: Activity activity, String Header, String msg
	 */
public static void showMsg(Activity activity,String Header, String msg) {
			AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
			// The caller's header is appended to a fixed title prefix.
			alertDialog.setTitle("eKAVACH:Child "+Header);
			alertDialog.setMessage(msg);
			// The listener is empty, so pressing OK only dismisses the dialog, which AlertDialog
			// buttons do by default.
			alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();

	
}
	
	
	public static Typeface getFontStyle(Context mContext,String ttfFileName){
		Typeface mTypeface = null;
		try{
		   // `ttfFileName` is a path inside the app's assets. If the asset is missing or
		   // unreadable the exception is caught and null is returned.
		   mTypeface = Typeface.createFromAsset(mContext.getAssets(),
				ttfFileName);
		}catch(Exception e){e.getMessage();}
		return mTypeface;
	}

	/**
	 * <pre>
	 * This method upload the all apps details to AppChild table 
	 * argument: Context mContext, Preferences pref
	 */	
	
	public static void uploadAppToTable(Context mContext, Preferences pref){
		
		// Opened up front. After each package the `finally` block closes it and sets it to null,
		// and the loop reopens it.
		dbl = new DatabaseHelper(mContext,Constants.ptr_act);
		int count=0;
		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> infos = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
		int APP_FLAG;
		Bitmap bitmap = null;
		
		// Runs only while the preference is true, which is also the default. It is set to false at
		// the end, so the scan happens once until the flag is set true again.
		if (pref.getPreferencesBody("apps_uplaod_flag",true))
		{
			for (PackageInfo packageInfo : infos) {
				try{
					// the helper is released after every package, so reopen it when needed
					if(dbl==null){
						dbl = new DatabaseHelper(mContext,Constants.ptr_act);
					}
					// The package matched here is skipped and gets no row.
					if(packageInfo.packageName.equalsIgnoreCase("com.dordatia.child")){
						
					}else{
					
						
						ApplicationInfo appInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);
						// Flag 1 marks system apps and flag 0 marks user-installed ones. A system
						// package whose name contains the listed substring is still given 0.
						if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) && (!packageInfo.packageName.contains("facebook"))) {
							APP_FLAG = 1;
						} else {
							 APP_FLAG = 0;
						}
				    
				    String pName = packageInfo.packageName;
				    String name = (String) packageManager.getApplicationLabel(appInfo);
				    
				Drawable drawable = packageManager.getApplicationIcon(pName);
					
				if (drawable != null) {
				// A drawable that is not a BitmapDrawable, as adaptive and vector icons are, is
				// drawn into one first.
				if (!(drawable instanceof BitmapDrawable)) {
					// Draws the icon at its intrinsic width and height. An icon that reports no
					// intrinsic size would make `createBitmap` throw, and the outer catch then
					// skips only this package.
					Bitmap drawn = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(drawn);
					drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					drawable.draw(canvas);
					drawable = new BitmapDrawable(mContext.getResources(), drawn);
				}
				bitmap = ((BitmapDrawable) drawable)
				.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				byte[] bitmapByte = stream.toByteArray();
				Base64.encode(bitmapByte, Base64.DEFAULT);
				}
					// The icon is stored through `BitMapToString`, so it is Base64 PNG text, and
					// each row starts with `iStatus` 1. `sqlEscape` keeps quotes in labels from
					// ending the SQL literal: "Tom's" becomes 'Tom''s'.
					String sql="Insert into AppChildDetails(tPackageName,tAppName,tAppIcon,iAppFlag,iStatus) values('"+sqlEscape(pName)+"','"+sqlEscape(name)+"','"+BitMapToString(bitmap)+"',"+APP_FLAG+","+1+")";
					dbl.executeSQL(sql);
					// Closed after every insert. A failure later in the same package therefore
					// cannot leave the helper open across iterations.
					dbl.close();
					count++;
					}
				}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();dbl=null;}}
			}
			
			// Reached even when some packages failed, because each failure is caught inside the
			// loop.
			pref.setPreferencesBody("apps_uplaod_flag",false);
		}
	}
	

	
	
	
	/**
	 * <pre>
	 * This method stores the installed apps in m_application_settings 
	 * argument: Context mContext
	 */	
	public static void uploadAppToTable(Context mContext) {

		// Used for the inserts below. The nested calls to `getChildID` and `getAccountID` reassign
		// the shared `dbl` while this method runs.
		dbl = new DatabaseHelper(mContext, Constants.ptr_act);

		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> infos = packageManager
				.getInstalledPackages(PackageManager.GET_META_DATA);
		Preferences.getInstance(mContext);
		int APP_FLAG;

		try {

			for (PackageInfo packageInfo : infos) {
				// Each package has its own try, so one that throws skips only itself.
				try {
				// Same skip and system-flag rules as the other overload, but rows go to
				// `m_application_settings` with no icon.
				if (packageInfo.packageName
						.equalsIgnoreCase("com.dordatia.child")) {

				} else {

					ApplicationInfo appInfo = packageManager.getApplicationInfo(
							packageInfo.packageName, 0);
					if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							&& (!packageInfo.packageName.contains("facebook"))) {
						APP_FLAG = 1;
					} else {
						APP_FLAG = 0;
					}
					String pName = packageInfo.packageName;
					String name = (String) packageManager.getApplicationLabel(appInfo);

					// Replaces ':', '/', ',', ';', '=' and line breaks in the label with '-'. For
					// example, "Maps: Go/Lite" becomes "Maps- Go-Lite".
					name = name.replaceAll(":", "-");
					name = name.replaceAll("/", "-");
					name = name.replaceAll(",", "-");
					name = name.replaceAll(";", "-");
					name = name.replaceAll("=", "-");
					name = name.replaceAll("\n", "-");
					name = name.replaceAll("\\n", "-");

					Drawable drawable = packageManager.getApplicationIcon(pName);

					if (drawable instanceof BitmapDrawable) {
						BitmapDrawable bitDw = ((BitmapDrawable) drawable);
						Bitmap bitmap = bitDw.getBitmap();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] bitmapByte = stream.toByteArray();
						Base64.encode(bitmapByte, Base64.DEFAULT);
					}
					// Both IDs are looked up again for every package, and each comes from the last
					// `child_master` row.
					int child_id = staticUtilsMethods.getChildID(mContext);
					int acc_id = staticUtilsMethods.getAccountID(mContext);
					// Concatenating the null reference writes the text 'null' into `t_m_icon`.
					// `i_add_remove_flag` always starts at 0.
					String sql = "insert into m_application_settings(t_m_icon,t_m_package_name,t_m_app_name,i_m_flag,i_f_acc_id,i_f_child_id,i_add_remove_flag) values('"
							+ null
							+ "','"
							+ sqlEscape(pName)
							+ "','"
							+ sqlEscape(name)
							+ "',"
							+ APP_FLAG
							+ ","
							+ acc_id
							+ ","
							+ child_id
							+ "," + 0 + ")";
					dbl.executeSQL(sql);
					// Adds a new `api_call` row with status 1 for each app inserted.
					// `getStatusCallAPI` reports 1 as soon as any such row exists.
					String sq = "insert into master_sync(key,iStatus) values ('api_call',1)";
					dbl.executeSQL(sq);
					dbl.close();

				}
				} catch (Exception e) {
					// Catching here lets one failing package skip only itself. The outer catch
					// covers failures outside the loop body.
					e.getMessage();
				}
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (dbl != null) {
				dbl.close();
				dbl = null;
			}
		}
	}
	

	/**
	 * <pre>
	 * This method fetch the all apps details from AppChild 
	 * argument: Activity mActivity
	 */	
	public static ArrayList<AppsVO> getAppDetails(Activity mActivity){
		
		// Returned empty, not null, when the table has no rows or the query fails.
		ArrayList<AppsVO> listAppsVO = new ArrayList<AppsVO>();
		
		try{
			dbl = new DatabaseHelper(mActivity,Constants.ptr_act);
			// Ordering by the auto-assigned key gives the rows back in insertion order.
			String sqlFeeder = "SELECT m_sys_cd,tPackageName,tAppName,tAppIcon,iAppFlag,iStatus FROM AppChildDetails order by m_sys_cd";
			Cursor cur = dbl.getSQL(sqlFeeder);
			
				if (cur!=null && (cur.getCount()>0)) {
					cur.moveToFirst();
				
					for (int i = 0; i < cur.getCount(); i++) {
						AppsVO appVO = new AppsVO();
						// Column indexes follow the SELECT list: 1 is the package name, 2 the
						// label and 3 the Base64 icon.
						appVO.setId(cur.getInt(0));
						appVO.setAppName(cur.getString(2));
						appVO.setPackageName(cur.getString(1));
						appVO.setAppImage(cur.getString(3));
						appVO.setAppFlag(cur.getInt(4));
						appVO.setStatus(cur.getInt(5));
						listAppsVO.add(appVO);
						cur.moveToNext();
						
					
					}
				}
			cur.close();
			dbl.close();
		}catch(Exception e){e.getMessage();}finally {if(dbl!=null){dbl.close();}}
		
		return listAppsVO;
	
	}
	
	

	public static boolean checkPackageInOfflineTable(Context context,String packageName){
		boolean checkPackage=false;
	try{
		dbl = new DatabaseHelper(context,Constants.ptr_act);
		// True only when at least one row has exactly this package name. It is false when no row
		// matches or the query throws.
		String sql = "select m_sys_cd,t_m_package_name from m_application_settings where t_m_package_name='"+sqlEscape(packageName)+"'";
		Cursor cur = dbl.getSQL(sql);
		if (cur != null) {

			if (cur.getCount() > 0) {
				
				checkPackage=true;
			}

			else {
				checkPackage=false;
			}
		}
		cur.close();
		dbl.close();
	} catch(Exception e){
		e.getMessage();
    }finally {
		
		if (dbl!=null) {
			dbl.close();
		}
	}
	return checkPackage;
	}
	
	
    public static int getStatusCallAPI(Context mContext){

       int status=0;	
	try{
		 dbl = new DatabaseHelper(mContext,Constants.ptr_act);
			// Only checks whether any row exists. The `iStatus` values are never read, so one row
			// of any status gives 1.
			String sqlFeeder = "SELECT iStatus FROM master_sync";
			Cursor cur = dbl.getSQL(sqlFeeder);			
		
			if (cur!=null && (cur.getCount()>0)) {
			
				cur.moveToFirst();
				status=1;
			}
			else
				status=0;
			
		cur.close();
		dbl.close();
	}catch(Exception e){
		e.getMessage();
	
	}finally {
		
		if (dbl!=null) {
			dbl.close();
		}
	}
	return status;
}
	
	
	
	public static boolean getPackageNameAppDetails(Context mContext,String m_package_name) {
		boolean pckgName = false;
		
		try {
			dbl = new DatabaseHelper(mContext, Constants.ptr_act);
			// Requires both an exact package match and `i_flag` 1. A row for the package with any
			// other flag returns false.
			String sq = "select t_m_package_name from t_application_details where t_m_package_name='"+sqlEscape(m_package_name)+"' and i_flag=1";
			Cursor cur = dbl.getSQL(sq);
			if (cur != null) {

				if (cur.getCount() > 0) {
					cur.moveToFirst();
					pckgName = true;

				}

				else {
					pckgName = false;
				}
			}
			cur.close();
			dbl.close();
		} catch (Exception e) {
			e.getMessage();
	    } finally {

			if (dbl != null) {
				dbl.close();
			}
		}
		return pckgName;
	}
	
	public static void showdata(Context context){
		try {
			dbl = new DatabaseHelper(context, Constants.ptr_act);
			// Moves the cursor through every row without reading the selected columns. The net
			// effect is opening and closing the database.
			String sq = "select i_f_M_SYS_ID,t_m_package_name,i_all_block,t_m_From_Time,t_m_To_Time from t_application_details";
			Cursor cur = dbl.getSQL(sq);
			if (cur != null) {
				
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					for(int k=0;k<cur.getCount();k++)
					{
					
					cur.moveToNext();
					}

				}

				
			}
			cur.close();
			dbl.close();
		} catch (Exception e) {
			e.getMessage();
		} finally {
			
			if (dbl != null) {
				dbl.close();
	        }
			// Cleared like in `createTables`, so the next caller starts from a new helper.
			dbl=null;
		}
		
	}
	
	
	//calling log function
		  public static void log(String log,String className) {
		            // The timestamp pattern comes from `Constants.TIME_FORMAT` and uses the device
		            // locale.
		            SimpleDateFormat dateFormat = new SimpleDateFormat(
		                    Constants.TIME_FORMAT, Locale.getDefault());
		            BufferedWriter out = null;
		            try {
		                // Check to ensure sdcard is mounted
		                String state = Environment.getExternalStorageState();

		                // An unmounted card is only logged and the write is still attempted. That
		                // attempt then fails with an IOException, which is ignored.
		                if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
		                    Log.i(TAG, "media not mounted");
		                    
		                    
		                }

		                // Get SDCard path
		                String sdcardPath = Environment.getExternalStorageDirectory()
		                        .getAbsolutePath();
		                // The log path is the external storage root, then `Constants.DIR`, then
		                // `Constants.LOG_FILE`.
		                sdcardPath += Constants.DIR;
		                String filePath = sdcardPath + Constants.LOG_FILE;
		                File dir = null;
		                File file = null;
		                
		                dir = new File(sdcardPath);
	                    // The file is created explicitly only along with a new directory.
	                    // Otherwise `FileWriter` in append mode creates the file if it is missing
	                    // and adds to it if it exists.
	                    if (!dir.exists()) {
	                    	dir.mkdirs();
	                    	file = new File(filePath);
	                    	file.createNewFile();
	                    }
	                    
		                FileWriter fstream = new FileWriter(filePath,
		                        true);
		                out = new BufferedWriter(fstream);
		                // Each entry is one line in the form `className:timestamp:message`.
		                out.write(className + ":" + dateFormat.format(new Date())
		                        + ":" + log + "\n");
		            } catch (IOException e) {
		            } finally {
		                if (out != null)
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
		            }
		    }
		  
		  
		  
		    
		    public static boolean sendSMSMessage(String phoneNo,String message,Context mContext){
		    	// Reset first so that a SIM that is not ready, or an exception, returns false.
		    	result_final=false;  		
		    	try
		    	{   
			        String SENT = "SMS_SENT";
			        String DELIVERED = "SMS_DELIVERED";

			        if (isSimReady(mContext)){
			        // Both PendingIntents use request code 0 with no flags, and are matched to the
			        // receivers below by their action strings.
			        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0,
			                new Intent(SENT), 0);
			 
			        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0,
			        		new Intent(DELIVERED), 0);
			 
			        //---when the SMS has been sent---
			        mContext.registerReceiver(new BroadcastReceiver(){
			            @Override
			            public void onReceive(Context arg0, Intent arg1) {
			                // Each receiver unregisters itself on its first broadcast, so it
			                // reacts to one result only.
			                mContext.unregisterReceiver(this);
			                switch (getResultCode())
			                {
			                    // Success sets true and the listed errors set false. Any other
			                    // result code leaves the field as it was.
			                    case Activity.RESULT_OK:
			                        result_final = true;
			                        break;
			                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			                    //"Generic failure" 
			                        result_final=false;
			                        break;
			                    case SmsManager.RESULT_ERROR_NO_SERVICE:
			                   // "No service"
			                        result_final=false;
			                        break;
			                    case SmsManager.RESULT_ERROR_NULL_PDU:
			                    	// Null PDU
			                        result_final=false;
			                        break;
			                    case SmsManager.RESULT_ERROR_RADIO_OFF:
			                    //"Radio off"                       
			                        result_final=false;
			                        break;
			                }
			            }
			        }, new IntentFilter(SENT));
			 
			        //---when the SMS has been delivered---
			        mContext.registerReceiver(new BroadcastReceiver(){
			            @Override
			            public void onReceive(Context arg0, Intent arg1) {
			                mContext.unregisterReceiver(this);
			                switch (getResultCode())
			                {
			                    // A delivery report can overwrite the value the sent receiver
			                    // wrote earlier.
			                    case Activity.RESULT_OK:
			                        
			                        
			                        result_final=true;
			                        break;
			                    case Activity.RESULT_CANCELED:
			                   // "SMS not delivered"  
			                        result_final=false;
			                        break;                        
			                }
			            }
			        }, new IntentFilter(DELIVERED));        
			 
			        SmsManager sms = SmsManager.getDefault();
			        // A null service-centre address makes SmsManager use the device's default
			        // SMSC.
			        sms.sendTextMessage(phoneNo, null, message, sentPI, deliveredPI);     
			        result_final=true;
			        
			     }
			        else{
			        	 result_final=false;
			         } 
		    	}
		        catch (Exception e) {
					e.printStackTrace();
				}
	    	 // True once SmsManager has taken the message. The sent and delivered broadcasts arrive
	    	 // later, and the receivers only update the static field then.
	    	 return result_final;
		    }
		    
		    
		    public static boolean isSimReady(Context mContext)
		    {
		        boolean result=false;
		        TelephonyManager telMgr = (TelephonyManager)
		            mContext.getSystemService(Context.TELEPHONY_SERVICE);
		        // Only `SIM_STATE_READY` yields true. Absent, locked, PIN, PUK and any state not
		        // listed, such as unknown, all yield false.
		        int simState = telMgr.getSimState();
		        switch (simState) {
		            case TelephonyManager.SIM_STATE_ABSENT:
		                result=false;
		                break;

		            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
		                result=false;
		                break;

		            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		            	result=false;
		                break;

		            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		            	result=false;
		                break;

		            case TelephonyManager.SIM_STATE_READY:
		            	result=true;
		                break;
		        }
		    return result;
		    }
		    

		    public static String sha1(String input) throws NoSuchAlgorithmException {
		        MessageDigest mDigest = MessageDigest.getInstance("SHA1");
		        // `getBytes()` uses the platform default charset, so non-ASCII input hashes the
		        // way that charset encodes it.
		        byte[] result = mDigest.digest(input.getBytes());
		        StringBuffer sb = new StringBuffer();
		        for (int i = 0; i < result.length; i++) {
		            // Adding 0x100 and dropping the first character pads each byte to two
		            // lowercase hex digits. For example, 0x0A gives 266, which is "10a", which
		            // becomes "0a". The 20-byte digest turns into 40 characters.
		            sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
		        }
		         
		        return sb.toString();
		    } 

		    // Doubles single quotes so the value can sit inside a quoted SQL literal
		    private static String sqlEscape(String value) {
		        // A null value becomes the text "null" through `String.valueOf`. For example,
		        // "it's" becomes "it''s".
		        return String.valueOf(value).replace("'", "''");
		    }

}
