/*
 * Pulls the list of apps to block from a remote API on a timer and rebuilds the local
 * t_application_details table from it. A Timer started from onCreate runs getBlockListInSqlLite,
 * which posts the account and child IDs, parses the nested JSON reply, and writes one row per app
 * with i_flag 0. While it rewrites the table it stops BlockAllowAppServiceNew and cancels that
 * service's repeating alarm, then starts both again. sendSuccessResponseToServer then reports
 * every row still at i_flag 0 back to the server, and on success marks those rows as i_flag 1. On
 * the next sync, rows at i_flag 1 are the ones deleted before a package is re-inserted.
 */
package com.lorvatix.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.lorvatix.VO.ResultVO;
import com.torvolix.kavach.utils.Constants;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.lorvatix.appmanagement.utils.JsonApiCall;
import com.lorvatix.appmanagement.utils.staticUtilsMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetBlockAppDetailsService extends Service {

	/**
	 * Created in onCreate and cancelled in onDestroy, so it runs the sync task only while the
	 * service exists.
	 */
	private Timer mTimer;
	private Handler handler;
	public Context mContext;

	/**
	 * Set around each sync run so that a tick arriving while the flag is still true does nothing;
	 * the catch blocks also reset it to false.
	 */
	public boolean buzy         = false;

	/**
	 * Runs on the Timer's own background thread, not the main thread, so the blocking network and
	 * database calls below do not stall the UI.
	 */
	TimerTask timerTask = new TimerTask() {
		public void run() {
			if (!buzy) {
				buzy = true;
				getBlockListInSqlLite();
				buzy = false;
			}
		}
	};

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service works only when it is started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mTimer 		= new Timer();
		handler 	= new Handler();
		mContext 	= this;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The first run comes after 1000*30*10 = 300000 ms, which is five minutes. After
				// that the task repeats every 1000*60 = 60000 ms, once a minute.
				mTimer.schedule(timerTask, 1000 * 30 * 10, 1000 * 60);

			}
		};
		// The Handler is built in onCreate on the main thread, so the scheduling runs on the main
		// looper just after onCreate returns.
		handler.post(runnable);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the base Service behaviour, which returns a sticky restart mode, so the system may
		// recreate the service after killing it.
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * One sync pass. A failure at any step is swallowed by the catch, so the next timer tick
	 * simply tries again.
	 */
	private  void getBlockListInSqlLite(){
		DatabaseHelper dbl=null;			

		try{	
			int child_id 	=staticUtilsMethods.getChildID(mContext);
			int acc_id 		=staticUtilsMethods.getAccountID(mContext);		

			JSONObject obj = new JSONObject();
			obj.put("p_acc_id",acc_id);
			obj.put("p_child_id",child_id);
			obj.put("p_Usr_id",1);

			// The request body carries the stored account and child IDs and a fixed user ID of 1.
			ResultVO resultVo =JsonApiCall.SendAPIData(obj,"http://app.appmonitor.example:9090/monitorApi/V1/AppManager/getAppDetailsForChild");


			// Any status other than 200 skips the pass with no table change. The body is read as
			// an array of envelopes, each with its own status_code.
			if(resultVo.getStatus()==200){
				JSONArray josnArraySource =new JSONArray(resultVo.getResult());
				for (int i=0; i < josnArraySource.length(); i++) {
					JSONObject jsonObjResult     = new JSONObject(josnArraySource.getJSONObject(i).toString());
					if(jsonObjResult.getInt("status_code")==200){

						// The envelope's result field is a string, so it is parsed a second time
						// into the array of app records.
						JSONArray josnArrayChild =new JSONArray(jsonObjResult.getString("result"));

						// An empty record list leaves the block service, the alarm and the table
						// untouched, and sends no acknowledgement.
						if(josnArrayChild.length()>0){

							//Stop the block service and its alarm while the list is rebuilt, and start them again even when a record can't be read
							this.mContext.stopService(new Intent(this.mContext, BlockAllowAppServiceNew.class));
							stopAppMonitorAlarm();
							try {
							for (int j=0; j < josnArrayChild.length(); j++) {
								// Each getString, getInt and getLong throws if its key is missing.
								// That stops the remaining records, but the inner finally still
								// restarts the service and the alarm.
								JSONObject jsonObjChildRes 	= new JSONObject(josnArrayChild.get(j).toString());
								String m_package_name    	= jsonObjChildRes.getString("m_package_name");
								// quotes escaped for use inside SQL string literals
								String sqlPackageName		= m_package_name.replace("'", "''");
								int trn_sys_cd				= jsonObjChildRes.getInt("trn_sys_cd");
								int m_flag					= jsonObjChildRes.getInt("m_flag");
								int m_block                 = jsonObjChildRes.getInt("m_block");		
								long m_from_time        	= jsonObjChildRes.getLong("m_from_time"); 
								long m_to_time		      	= jsonObjChildRes.getLong("m_to_time");	
								String m_app_name           = jsonObjChildRes.getString("m_app_name");													

								// When this check is true, rows for the package that were already
								// acknowledged (i_flag 1) are removed first. Only then is the
								// fresh row added, so old copies do not pile up.
								if (staticUtilsMethods.getPackageNameAppDetails(this,m_package_name)) {
									dbl=new DatabaseHelper(mContext, Constants.ptr_act);
									// Only acknowledged rows are removed. A row still at i_flag 0
									// from a pass whose acknowledgement failed stays, and a second
									// copy is inserted next to it.
									String delSq="delete from t_application_details where t_m_package_name='"+sqlPackageName+"' and i_flag="+1;																		
									dbl.executeSQL(delSq);

									// The quote escaping above keeps a name with an apostrophe
									// valid here: a'b is written as 'a''b'. The trailing 0 marks
									// the row as not yet acknowledged.
									String sq = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+ "values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+acc_id+","
											+child_id +","
											+m_block+",'"
											+m_from_time+"','"
											+m_to_time+"',"
											+0+")";	

									dbl.executeSQL(sq);	
									dbl.close();

								} else{
									// A new helper is opened and closed for each record. The
									// variable keeps pointing at the last one, which the outer
									// finally closes again.
									dbl=new DatabaseHelper(mContext, Constants.ptr_act);
									String sq = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+ "values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+acc_id+","
											+child_id +","
											+m_block+","
											+m_from_time+","
											+m_to_time+","
											+0+")";	
									dbl.executeSQL(sq);
									dbl.close();
								}
							} //for j

							// Send UPdate Status to Server
							sendSuccessResponseToServer();
							} finally {
							// Restart The Alaram Call after Create All Block List.
							this.mContext.startService(new Intent(this.mContext, BlockAllowAppServiceNew.class));
							// Start The Alarm.
							setAppMonitorAlarm();
							}
						}
					}
				}				
			}
		}catch(Exception ex){
			// The exception message is read into a local and then dropped, so a failed pass leaves
			// no record.
			buzy = false;
			String msg=ex.getMessage();
		}finally{
			// This also runs when an exception fires between opening and closing a helper inside
			// the loop, so that helper is not left open.
			if(dbl!=null){ 
				dbl.close();
			}
		}
	}
	
	

	
	//Get App Details with Time Slot.
	void getAppDetailsTimeWithSlot(){
		// Same fetch, stop and restart as getBlockListInSqlLite, but each record produces four
		// rows: one with the server's from and to times, and three with the fixed slot ranges
		// below.
		DatabaseHelper dbl=null;			

		try{	
			int child_id 	=staticUtilsMethods.getChildID(mContext);
			int acc_id 		=staticUtilsMethods.getAccountID(mContext);		

			JSONObject obj = new JSONObject();
			obj.put("p_acc_id",acc_id);
			obj.put("p_child_id",child_id);
			obj.put("p_Usr_id",1);

			ResultVO resultVo =JsonApiCall.SendAPIData(obj,"http://app.appmonitor.example:9090/monitorApi/V1/AppManager/getAppDetailsForChild");

			if(resultVo.getStatus()==200){
				JSONArray josnArraySource =new JSONArray(resultVo.getResult());
				for (int i=0; i < josnArraySource.length(); i++) {
					JSONObject jsonObjResult     = new JSONObject(josnArraySource.getJSONObject(i).toString());

					if(jsonObjResult.getInt("status_code")==200){

						JSONArray josnArrayChild =new JSONArray(jsonObjResult.getString("result"));

						if(josnArrayChild.length()>0){

							//Stop the alarm and the block service while the list is rebuilt, and start them again even when a record can't be read
							stopAppMonitorAlarm();

							this.mContext.stopService(new Intent(this.mContext, BlockAllowAppServiceNew.class));
							try {

							for (int j=0; j < josnArrayChild.length(); j++) {
								JSONObject jsonObjChildRes = new JSONObject(josnArrayChild.get(j).toString());
								String m_package_name    = jsonObjChildRes.getString("m_package_name");
								// quotes escaped for use inside SQL string literals
								String sqlPackageName	 = m_package_name.replace("'", "''");
								int trn_sys_cd			 = jsonObjChildRes.getInt("trn_sys_cd");
								int m_flag				 = jsonObjChildRes.getInt("m_flag"); 
								int m_block              = jsonObjChildRes.getInt("m_block");		
								long m_from_time         = jsonObjChildRes.getLong("m_from_time"); 
								long m_to_time			 = jsonObjChildRes.getLong("m_to_time");	
								String m_app_name        = jsonObjChildRes.getString("m_app_name");													

								// fixed time slots (epoch seconds)
								long slot1_from_time	= 1417141800L;
								long slot1_to_time		= 1417156200L;
								long slot2_from_time	= 1417159800L;
								long slot2_to_time		= 1417185000L;
								long slot3_from_time	= 1417188600L;
								long slot3_to_time		= 1417192200L;


								// The delete runs once per record before all four inserts, so only
								// acknowledged rows from earlier passes are cleared, not the rows
								// this pass adds.
								if (staticUtilsMethods.getPackageNameAppDetails(this,m_package_name)) {
									dbl					= new DatabaseHelper(mContext, Constants.ptr_act);
									String delSq		=	"delete from t_application_details where t_m_package_name='"+sqlPackageName+"' and i_flag="+1;																		
									dbl.executeSQL(delSq);

									String sq = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+m_from_time+"','"
											+m_to_time+"',"
											+0+")";	

									dbl.executeSQL(sq);

									// All four rows share the same trn_sys_cd, so the
									// acknowledgement step later collects that ID four times.
									String sqSlot1 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot1_from_time+"','"
											+slot1_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot1);

									String sqSlot2 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot2_from_time+"','"
											+slot2_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot2);

									String sqSlot3 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"'," 
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot3_from_time+"','"
											+slot3_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot3);									

									dbl.close();

								} else{
									dbl		= new DatabaseHelper(mContext, Constants.ptr_act);
									String sq = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"',"
											+child_id+","
											+acc_id +","
											+m_block+","
											+m_from_time+","
											+m_to_time+","
											+0+")";	
									dbl.executeSQL(sq);

									//Slot1 Time app Details
									String sqSlot1 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"',"
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot1_from_time+"','"
											+slot1_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot1);

									String sqSlot2 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"',"
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot2_from_time+"','"
											+slot2_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot2);

									String sqSlot3 = "insert into t_application_details(i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,t_m_To_Time,i_flag) "
											+"values("
											+trn_sys_cd +",'"
											+sqlPackageName +"',"
											+child_id+","
											+acc_id +","
											+m_block+",'"
											+slot3_from_time+"','"
											+slot3_to_time+"',"
											+0+")";	

									dbl.executeSQL(sqSlot3);

									dbl.close();
								}
							} //for j

							// Send UPdate Status to Server
							sendSuccessResponseToServer();
							} finally {
							// Restart The Alaram Call after Create All Block List.
							this.mContext.startService(new Intent(this.mContext, BlockAllowAppServiceNew.class));
							// Start The Alarm.
							setAppMonitorAlarm();
							}
						}//if
					}
				}
			}
		}catch(Exception ex){
			buzy = false;
			String msg=ex.getMessage();
		}finally{
			if(dbl!=null){ 
				dbl.close();
			}
		}
	}
	
	
	/**
	 * The Intent and request code 0 match those used in setAppMonitorAlarm, so this builds an
	 * equivalent PendingIntent and the cancel removes that alarm.
	 */
	private void stopAppMonitorAlarm()
	{
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent appMonitorIntent = new Intent(mContext, BlockAllowAppServiceNew.class);
		PendingIntent appMonitorPendingIntent = PendingIntent.getService(mContext,0,appMonitorIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(appMonitorPendingIntent);
	}

	private void setAppMonitorAlarm()
	{
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, BlockAllowAppServiceNew.class);
		// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent and makes a new one before
		// it is registered.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// The first trigger is now, then every 500 ms. RTC alarms do not wake a sleeping device;
		// they go off when it next wakes.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 500, pendingIntent);
	}



	/**
	 * Acknowledges every unacknowledged row in the table, not only the rows added in this pass.
	 */
	void sendSuccessResponseToServer(){    

		DatabaseHelper dbl		= null;
		Cursor cur    			= null;
		String sq 	  			= "";						
		try{

			dbl	= new DatabaseHelper(mContext, Constants.ptr_act);	

			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArrReq = new JSONArray();

			// i_flag 0 means the row was written but the server has not yet confirmed it.
			sq="select i_f_M_SYS_ID from t_application_details where i_flag=0";

			cur = dbl.getSQL(sq);

			if((cur!=null) && (cur.getCount()>0)){
				cur.moveToFirst();
				for(int k=0; k < cur.getCount(); k++){
					// The IDs go in cursor order. For example, rows with IDs 5, 7, 7 produce
					// ack_id [5,7,7].
					jsonArrReq.put(k,cur.getInt(0));							
					cur.moveToNext();
				}

				jsonObj.put("p_usr_id",1);
				jsonObj.put("ack_id",jsonArrReq);

				ResultVO  resOB=JsonApiCall.SendAPIData(jsonObj,"http://app.appmonitor.example:9090/monitorApi/V1/AppManager/getAppDetailsForChildAck");
				// If the status is anything but 200, the rows stay at i_flag 0 and are sent again
				// on the next pass.
				if(resOB.getStatus()==200){

					for(int j=0; j < jsonArrReq.length(); j++){
						// The first update for an ID flips every row with that ID, so later
						// duplicates in the array, such as the second 7 above, match nothing.
						sq="update t_application_details set i_flag=1 where i_flag=0 and i_f_M_SYS_ID="+jsonArrReq.getInt(j);
						dbl.executeSQL(sq);
					}
				}
			}

			cur.close();
			dbl.close();
		}catch(Exception ex){
			this.buzy=false;
			String msg=ex.getMessage();
		}finally{					
			if(dbl != null) {
				dbl.close();
			}
			if(cur!=null && !cur.isClosed()){
				cur.close();
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Cancelling the task and then the Timer stops any further syncs. A run already in
			// progress is not interrupted.
			if (timerTask != null) {
				timerTask.cancel();
				timerTask=null;
			}
			mTimer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On teardown the service broadcasts a fixed action with the extra "torestore", which a
		// receiver registered for that action can act on.
		Intent broadcastIntent = new Intent("com.android.techtrainner");

		broadcastIntent.putExtra("yourvalue", "torestore");

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Appends a timestamped entry to a fixed file path on external storage. Any I/O error is
	 * caught and discarded.
	 */
	public void LogIt(String msg){
		try{ 
			File myFile = new File("/sdcard/getAppDetailsAck.log");
			if (myFile != null) {
				try (BufferedWriter buf = new BufferedWriter(new FileWriter(myFile,true))) {
				if (buf != null) {
					DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Calendar cal = Calendar.getInstance();
					String cdt=dateFormat.format(cal.getTime());
					buf.write("\nUser Log@ "+cdt+"\n");
					buf.write(msg);
					buf.newLine();
					buf.flush();
					buf.close();	
				}
				}
			}
		}catch(Exception e){
			String msgA= e.getMessage();
		}
	}
}
