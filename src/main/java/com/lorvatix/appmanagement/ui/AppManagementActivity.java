/*
 * Hosts one of three fragments in the container view, chosen by the launch intent's extras, and
 * manages a local list of apps that can be marked allowed or blocked. On creation it writes the
 * child record passed in the extras to the local database. Unless the stored API-call status is 1,
 * it also stops the blocking service and its alarm and runs the save task in the background;
 * onPostExecute restarts both when that task finishes. Background work reports back through the
 * IAsyncTask callbacks, each keyed by the integer task ID given to AsynchronousTask.
 */
package com.lorvatix.appmanagement.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.VO.ResultVO;
import com.lorvatix.appmanagement.utils.AsynchronousTask;
import com.torvolix.kavach.utils.Constants;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.lorvatix.appmanagement.utils.IAsyncTask;
import com.lorvatix.appmanagement.utils.JsonApiCall;
import com.torvolix.kavach.utils.Preferences;
import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.lorvatix.services.BlockAllowAppServiceNew;
import com.dordatia.child.R;
import com.dordatia.child.eKAVACH_child;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppManagementActivity extends ParentActivity implements AdapterView.OnItemClickListener, IAsyncTask {

	Context mContext = null;
	Activity mActivity = null;

	TextView txtTotalApp = null;
	/**
	 * Shared with the adapter and the click handler; set to null after a dialog choice so the next
	 * click reloads it from the database.
	 */
	public ArrayList<AppsVO> listAppsVO = null;
	Preferences pref = null;
	AppsVO appVO = null;
	DatabaseHelper dbl = null;
	public FeederAdapter mAdapter;

	/**
	 * Task IDs compared in every callback to pick the branch, so the two values must stay
	 * distinct.
	 */
	public int DEVICEADMIN_TASK = 0;
	public int TASK_SAVE_APP = 1;
	/**
	 * Carry the device-admin request and reply from one callback to the next; onPostExecute clears
	 * both in its finally block.
	 */
	JSONObject objFinal = null;
	ResultVO resultVO = null;

	/**
	 * Hashed with sha1 in onPreExecute before it goes into the request.
	 */
	String password = "";
	private FragmentManager manager;
	private FragmentTransaction transaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_management);
		// Published so the dialog listeners in onItemClick can pass this activity to
		// DatabaseHelper.
		Constants.ptr_act = this;
		mContext = this;
		mActivity = this;
		pref = Preferences.getInstance(mContext);
		manager = getSupportFragmentManager();
		try {

			// Tables must exist before getBundles writes to child_master.
			staticUtilsMethods.createTables(mActivity);
			
			getBundles();

			// Any status other than 1 stops the service and alarm here and runs the save task;
			// onPostExecute starts them again.
			if (staticUtilsMethods.getStatusCallAPI(mContext) != 1) {
				stopAppMonitorAlarm();
				mContext.stopService(new Intent(mContext, BlockAllowAppServiceNew.class));
				new AsynchronousTask(this, TASK_SAVE_APP, true).execute();
			}

			
			
			// "app_name_password" wins over the other extras; without it, a missing "app_name"
			// gives the home screen and its app list, and otherwise the restrict screen is shown.
			if (getIntent().hasExtra("app_name_password")) {

				DevideAdminFragment devideAdminFragment = new DevideAdminFragment();
				devideAdminFragment.setHomeActivity(this);
				transaction = this.manager.beginTransaction();
				transaction.add(R.id.cont, devideAdminFragment, "restrictscreen").commit();
			}

			else if (!getIntent().hasExtra("app_name")) {
				Log.e("HomeActivity", "Has calling activity");

				HomeScreenFragment homeScreenFragment = new HomeScreenFragment();
				homeScreenFragment.setHomeActivity(this);
				transaction = this.manager.beginTransaction();
				transaction.add(R.id.cont, homeScreenFragment, "homescreen").commit();
				loadAppList();

			}

			else if(getIntent().hasExtra("app_name")){


				RestrictFragment restrictFragment = new RestrictFragment();
				restrictFragment.setHomeActivity(this);
				transaction = this.manager.beginTransaction();
				transaction.add(R.id.cont, restrictFragment, "restrictscreen").commit();
			}


		} catch (Exception aExp) {
			aExp.getMessage();
		}
	}

	/**
	 * Fires the blocking service every 500 ms from now; FLAG_CANCEL_CURRENT replaces any pending
	 * intent with the same request code 0 and component, which stopAppMonitorAlarm later matches
	 * to cancel.
	 */
	private void setAppMonitorAlarm() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, BlockAllowAppServiceNew.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 500, pendingIntent);
	}

	// Doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil; null comes back as null, which the concatenation in
		// getBundles writes as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reads the child identity from the extras. Integer.parseInt throws on a missing or
	 * non-numeric ID, which the catch absorbs, and the finally block closes the helper even when a
	 * statement fails.
	 */
	private void getBundles() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				String child_id = bundle.getString(Constants.CHILD_ID);
				String acc_id = bundle.getString(Constants.ACCOUNT_ID);
				String child_name = bundle.getString(Constants.CHILD_NAME);
				String parent_mobileNumber = bundle.getString(Constants.PARENTMOBILE_NUMBER);
				String child_gender = bundle.getString(Constants.CHILD_GENDER);
				String delMasterSync = "";
				dbl = new DatabaseHelper(this, this);
				// Example: stored ID 7 and extra "7" update that row; extra "9" clears the rows
				// with m_sys_cd above 0 in master_sync and m_application_settings, then inserts a
				// new child row.
				if (staticUtilsMethods.getChildID(mContext) == Integer.parseInt(child_id)) {
					String sql = "update child_master set child_id=" + Integer.parseInt(child_id) + ",acc_id="
							+ Integer.parseInt(acc_id) + ",child_name='" + escapeSql(child_name) + "',parent_MobileNumber='"
							+ escapeSql(parent_mobileNumber) + "',child_gender=" + Integer.parseInt(child_gender)
							+ " where child_id=" + Integer.parseInt(child_id);
					dbl.executeSQL(sql);
					dbl.close();
				} else {
					delMasterSync = "delete from master_sync where m_sys_cd>0";
					dbl.executeSQL(delMasterSync);

					delMasterSync = "delete from m_application_settings where m_sys_cd>0";
					dbl.executeSQL(delMasterSync);

					String sql = "insert into child_master(child_id,acc_id,child_name,parent_MobileNumber,child_gender) values("
							+ Integer.parseInt(child_id) + "," + Integer.parseInt(acc_id) + ",'" + escapeSql(child_name) + "','"
							+ escapeSql(parent_mobileNumber) + "'," + Integer.parseInt(child_gender) + ")";
					dbl.executeSQL(sql);
					dbl.close();
				}

			} catch (Exception aExp) {
				aExp.getMessage();
			} finally {
				if (dbl != null) {
					dbl.close();
					dbl = null;
				}

			}
		}

	}

	// Shows the apps of AppChildDetails in the home screen's list
	private void loadAppList() {
		// The adapter keeps this same list object, so the click handler and the adapter see the
		// same entries.
		listAppsVO = staticUtilsMethods.getAppDetails(mActivity);
		mAdapter = new FeederAdapter(mContext, listAppsVO);
		ListView listApps = (ListView) findViewById(R.id.listApps);
		listApps.setAdapter(mAdapter);
		listApps.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// A previous dialog choice nulls the list, so it is rebuilt from the database before the
		// position is looked up.
		if (listAppsVO == null) {
			loadAppList();
		}
		// Held in a field because both button listeners read it after this method returns.
		appVO = listAppsVO.get(position);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("APP-MGMT : Alert");
		alertDialog.setMessage("Do you wish to Allow/Blocked ?");
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setPositiveButton("ALLOW", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dbl = new DatabaseHelper(mContext, Constants.ptr_act);
				// ALLOW writes iStatus 1 and BLOCKED writes 0 for the clicked row's m_sys_cd.
				String sql = "update AppChildDetails set iStatus=1 where m_sys_cd=" + appVO.getId();
				dbl.executeSQL(sql);
				dbl.close();
				dbl = null;
				appVO = null;
				// Only the field is cleared; the adapter still shows the old list until
				// loadAppList runs again.
				listAppsVO = null;

			}
		});
		alertDialog.setNegativeButton("BLOCKED", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dbl = new DatabaseHelper(mContext, Constants.ptr_act);
				String sql = "update AppChildDetails set iStatus=0 where m_sys_cd=" + appVO.getId();
				dbl.executeSQL(sql);
				dbl.close();
				dbl = null;
				appVO = null;
				listAppsVO = null;
			}
		});
		alertDialog.show();
	}

	/**
	 * Opens the main child screen and then the system home screen, then finishes this activity.
	 */
	public void onBackPressed() {
		Intent intentMain = new Intent(this, eKAVACH_child.class);
		intentMain.addCategory(Intent.CATEGORY_HOME);
		intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intentMain);
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		finish();
	}

	public void showToast(String sMsg) {
		Toast.makeText(mContext, sMsg, Toast.LENGTH_LONG).show();
	}

	/********************************* ASYNCTASK HOOK UP ***************************************/

	@Override
	public void onPreExecute(Integer result) {
		// Builds the request from the stored account ID and the SHA-1 of the password.
		if (DEVICEADMIN_TASK == result) {
			try {
				objFinal = new JSONObject();
				objFinal.put("p_acc_id", staticUtilsMethods.getAccountID(mContext));
				objFinal.put("p_password", staticUtilsMethods.sha1(password));

			} catch (Exception aExp) {
				aExp.getMessage();
			}
		} else if (TASK_SAVE_APP == result) {

		}
	}

	@Override
	public void doInBackground(Integer result) throws Exception {
		if (DEVICEADMIN_TASK == result) {
			// The reply is kept in resultVO for onPostExecute to parse.
			resultVO = JsonApiCall.SendAPIData(objFinal,
					"http://api.childguard.example:9090/eKavachApi/V1/Reg/checkChildAdminRights");
		} else if (TASK_SAVE_APP == result) {
			// Both overloads run in turn on the background thread.
			staticUtilsMethods.uploadAppToTable(mContext);
			staticUtilsMethods.uploadAppToTable(mContext, pref);
		}
	}

	@Override
	public void onProgressUpdate(Integer result) {
		if (DEVICEADMIN_TASK == result) {
		} else if (TASK_SAVE_APP == result) {

		}
	}

	@Override
	public void onPostExecute(Integer result) {
		if (DEVICEADMIN_TASK == result) {
			try {
				// Needs an HTTP 200 whose result is a JSON array. Each element with status_code
				// 200 holds a result array whose entries decide the outcome: status_code 1 shows
				// the stop dialog, anything else shows a toast. Example:
				// [{"status_code":200,"result":"[{\"status_code\":1}]"}] shows the dialog once.
				if (resultVO.getStatus() == 200) {
					JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
					for (int i = 0; i < josnArrayResult.length(); i++) {
						JSONObject jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(i).toString());
						if (jsonObjResult.getInt("status_code") == 200) {
							JSONArray josnArrayChild = new JSONArray(jsonObjResult.getString("result"));
							for (int p = 0; p < josnArrayChild.length(); p++) {
								JSONObject jsonobj = new JSONObject(josnArrayChild.get(p).toString());
								int iStatusCode = jsonobj.getInt("status_code");
								if (iStatusCode == 1) {
									DialogMessageBox dlgMesg = new DialogMessageBox(mActivity);
									dlgMesg.show1();
								} else if (iStatusCode != 1) {
									Toast.makeText(mContext, "Incorrect password.", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				} else {
					Toast.makeText(mContext, "Please Try Again.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception aExp) {
				aExp.getMessage();
			} finally {
				objFinal = null;
				resultVO = null;
			}
		} else if (TASK_SAVE_APP == result) {
			 // Service and alarm come back after the save; the list reloads only if the
			 // home-screen branch built the adapter.
			 mContext.startService(new Intent(mContext, BlockAllowAppServiceNew.class));
			 setAppMonitorAlarm();
			 if (mAdapter != null) {
				 loadAppList();
			 }
		}
	}

	@Override
	public void onException(Exception aExp, Integer result) {
		if (DEVICEADMIN_TASK == result) {
		} else if (TASK_SAVE_APP == result) {

		}
	}

	@Override
	public String getMsg(Integer result) {
		// Both tasks show the same progress text; unknown IDs get null.
		if (DEVICEADMIN_TASK == result) {
			return "Please wait...";
		} else if (TASK_SAVE_APP == result) {
			return "Please wait...";
		} else {
			return null;
		}
	}

	/***************** Logout from Device Admin *********************/
	private class DialogMessageBox extends AlertDialog {
		/**
		 * Confirms that services have stopped; OK cancels the alarm, stops the service and opens
		 * the system device-admin settings screen so admin rights can be removed.
		 */
		public DialogMessageBox(Context context) {
			super(context);
			setTitle("eKAVACH-Child");
			setMessage("All eKAVACH services have now stopped.You can safely uninstall the eKAVACH Child App from this device.");
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					stopAppMonitorAlarm();
					mContext.stopService(new Intent(mContext, BlockAllowAppServiceNew.class));
					Intent intent = new Intent();
					intent.setComponent(
							new ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
			setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}
		/**
		 * Shows the dialog; it only calls the AlertDialog show.
		 */
		public void show1() {
			super.show();
		}
	}

	/**
	 * Rebuilds the same service intent with request code 0 so the cancel matches the alarm set by
	 * setAppMonitorAlarm.
	 */
	private void stopAppMonitorAlarm() {
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent appMonitorIntent = new Intent(mContext, BlockAllowAppServiceNew.class);
		PendingIntent appMonitorPendingIntent = PendingIntent.getService(mContext, 0, appMonitorIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(appMonitorPendingIntent);
	}
}
