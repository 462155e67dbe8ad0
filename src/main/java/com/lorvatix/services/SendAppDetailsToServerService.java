package com.lorvatix.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.lorvatix.VO.AppDetailsIdVO;
import com.lorvatix.VO.ResultVO;
import com.torvolix.kavach.utils.Constants;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.lorvatix.appmanagement.utils.JsonApiCall;
import com.lorvatix.appmanagement.utils.staticUtilsMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendAppDetailsToServerService extends Service{
	
	private Timer mTimer;
	private Handler handler ;
	public Context mContext;
	public boolean buzy =false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	 @Override
	public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        handler = new Handler();
        mContext = this;
        Runnable runnable = new Runnable() {
             public void run() { 
                //runs every 10 seconds after an initial delay of 10 seconds
                 mTimer.schedule(timerTask , 10000,10000);
             }
        };
        handler.post(runnable);
     }
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	     return super.onStartCommand(intent, flags, startId);
	 }
	 TimerTask timerTask = new TimerTask() {
	        @Override
	        public void run() {
	        	if(!buzy) {
	        		buzy = true;
	        		sendAppToServer();
	        		SendNotificationDeacticateChild();
	        		SendNotificationMesgDirect();
	        		sendNotificationOfAppAllowBlock(mContext);
	        		sendSOSNotification();
	    	        buzy = false;
	        	}
	        	
	        }
		};
  	private void sendAppToServer() {
  		DatabaseHelper db = null;
  		Cursor cur = null;
  		try{
		JSONObject josnObj;
		ResultVO resultVO;  			
		ArrayList<AppDetailsIdVO> listAppIdVO = new ArrayList<>();
	    AppDetailsIdVO appIdVO;
        int c,record_cnt;
        int p_acc_id = 0;
        int p_child_id = 0;
        JSONObject objFinal;
        JSONArray josnArray;
		db = new DatabaseHelper(mContext, Constants.ptr_act);
		String sql = "select t_m_icon,t_m_package_name,t_m_app_name,m_sys_cd,i_m_flag,i_f_acc_id,i_f_child_id,i_add_remove_flag "
						+ "from m_application_settings where i_add_remove_flag IN(0,2,3)";
			josnArray = new JSONArray();
			cur = db.getSQL(sql);
			if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					//at most 25 apps are sent per run
					record_cnt = 25;
					c = cur.getCount();
					if(c < record_cnt){
						record_cnt = c;
					}
					for (int i = 0; i < record_cnt; i++) {
						appIdVO = new AppDetailsIdVO();
						josnObj = new JSONObject();
						josnObj.put("p_icon",cur.getString(0));
						josnObj.put("p_package_name",cur.getString(1));
						josnObj.put("p_app_name",cur.getString(2));
						josnObj.put("p_id_from_device",cur.getInt(3));
						josnObj.put("p_flag",cur.getInt(4));
						josnObj.put("p_is_add",cur.getInt(7));
						appIdVO.setApp_id(cur.getInt(3));
						listAppIdVO.add(appIdVO);
						p_acc_id = cur.getInt(5);
						p_child_id = cur.getInt(6);
						josnArray.put(i,josnObj);
						cur.moveToNext();
					}
					objFinal = new JSONObject();
					objFinal.put("app_details", josnArray);
					objFinal.put("p_child_id", p_child_id);
					objFinal.put("p_acc_id", p_acc_id);
					resultVO = JsonApiCall.SendAPIData(objFinal,"http://api.appmonitor.example:9090/monitorApi/V1/AppManager/saveChildAppList");
					if (resultVO.getStatus() == 200) {
						//stop blocking while the app flags are updated, then restart it, also when the answer can't be read
						this.stopAppMonitorAlarm();
						mContext.stopService(new Intent(mContext, BlockAllowAppServiceNew.class));
						try {
						JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
						JSONObject jsonObjResult;
						for (int i = 0; i < josnArrayResult.length(); i++) {
							jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(i).toString());
							if (jsonObjResult.getInt("status_code") == 200) {
									for(int k=0;k<listAppIdVO.size();k++){
										String sq="update m_application_settings set i_add_remove_flag=1 where m_sys_cd="+listAppIdVO.get(k).getApp_id() + " and i_add_remove_flag IN("+0+","+2+"," +3+")";
										db.executeSQL(sq);
									}	
							}
						}
						} finally {
						mContext.startService(new Intent(mContext, BlockAllowAppServiceNew.class));
				    	setAppMonitorAlarm();
						}
					}
			}
			cur.close();
			db.close();
  		}catch(Exception e){
  			buzy = false;
  			e.printStackTrace();
  		}
		finally {
			if (db != null)
				db.close();
			if (cur != null && !cur.isClosed())
				cur.close();
		}
  	}

	private void stopAppMonitorAlarm() {
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent appMonitorIntent = new Intent(mContext,BlockAllowAppServiceNew.class);
		PendingIntent appMonitorPendingIntent = PendingIntent.getService(mContext, 0, appMonitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(appMonitorPendingIntent);
	}

	private void setAppMonitorAlarm() {
		AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, BlockAllowAppServiceNew.class);
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 500, pendingIntent);
	}

  	public void saveDatatoFile(String sFileName,String sBody)
  	{
  		  try {
  			  File root;
  			  root = new File(Environment.getExternalStorageDirectory(), "Notes");

  			  if(!root.exists()) {
  				  root.mkdirs();
  			  }
  			    	
  			  File gpxfile = new File(root, sFileName);
  			  try (FileWriter writer = new FileWriter(gpxfile)) {
  			  writer.append(sBody);
  			  writer.flush();
  			  writer.close();
  			  }
  			  Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
  			  
  			 } catch(IOException e) {
  			     e.printStackTrace();
  			  }	  	  
  	}
  	@Override
	 public void onDestroy() {
	      try {
	    	  if(timerTask!=null)
	        	{
	        		timerTask.cancel();
	        		timerTask = null;
	        	}
	    	  mTimer.cancel();
	    	  }catch(Exception e) {
	    		  e.printStackTrace();
	    	  }
	      Intent broadcastIntent = new Intent("com.android.techtrainner");
	      broadcastIntent.putExtra("yourvalue", "torestore");
	      sendBroadcast(broadcastIntent);
	 }

  	public void SendIOSNotificationDeacticateChild() {
		DatabaseHelper db = null;
		Cursor cur = null;
		try {
			JSONObject josnObj;
			ResultVO resultVO;
			db = new DatabaseHelper(mContext, Constants.ptr_act);
			
			String sql = "select acc_id,child_id,sender_type,title,message,notify_id,sound_name,ongoing,autocancel,"
					+ "big_text,collapse_key,priority,notification_category,schedule_time,usr_id,m_sys_cd "
					+ "from deactivatechild_notification where status=0";
				cur = db.getSQL(sql);
				if (cur != null && cur.getCount() > 0) {
						cur.moveToFirst();					
						for (int i = 0; i < cur.getCount(); i++) {
	
							josnObj = new JSONObject();
							
							josnObj.put("acc_id",cur.getInt(0));
							josnObj.put("child_id",cur.getInt(1));
							josnObj.put("sender_type",cur.getInt(2));
							josnObj.put("title",cur.getString(3));
							josnObj.put("message",cur.getString(4));
							josnObj.put("notify_id",cur.getInt(5));
							josnObj.put("sound_name",cur.getString(6));
							josnObj.put("ongoing",cur.getString(7));
							josnObj.put("autocancel",cur.getString(8));
							josnObj.put("big_text",cur.getString(9));
							josnObj.put("collapse_key",cur.getString(10));
							josnObj.put("priority",cur.getInt(11));
							josnObj.put("notification_category",cur.getInt(12));
							josnObj.put("schedule_time",cur.getString(13));
							josnObj.put("usr_id",cur.getInt(14));
							josnObj.put("is_allow_fn_srcdest",1);
							int m_sys_cd = cur.getInt(15); 
							resultVO = JsonApiCall.SendAPIData(josnObj,"http://api.appmonitor.example:9090/monitorApi/V1/IOSNotify/sentUrgentNotification");
							if (resultVO.getStatus() == 200) {
								JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
								JSONObject jsonObjResult;
								for (int k = 0; k < josnArrayResult.length(); k++) {
									jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(k).toString());
									jsonObjResult.getInt("status_code");
								}
							}
							cur.moveToNext();
						}						
				}
				cur.close();
				db.close();
			} catch (Exception e1) {
				e1.getMessage();
			} finally {
				if (db != null)
					db.close();
			}
	}
	//sends pending deactivate-child notifications to the server
  	public void SendNotificationDeacticateChild() {
  		DatabaseHelper db = null;
  		Cursor cur = null;
  		try{
		JSONObject josnObj;
		ResultVO resultVO;  			
		db = new DatabaseHelper(mContext, Constants.ptr_act);
		
		String sql = "select acc_id,child_id,sender_type,title,message,notify_id,sound_name,ongoing,autocancel,"
						+ "big_text,collapse_key,priority,notification_category,schedule_time,usr_id,m_sys_cd,ios_message "
						+ "from deactivatechild_notification where status=0";
			cur = db.getSQL(sql);
			if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();					
					for (int i = 0; i < cur.getCount(); i++) {

						josnObj = new JSONObject();
						
						josnObj.put("acc_id",cur.getInt(0));
						josnObj.put("child_id",cur.getInt(1));
						josnObj.put("sender_type",cur.getInt(2));
						josnObj.put("title",cur.getString(3));
						josnObj.put("message",cur.getString(4));
						josnObj.put("notify_id",cur.getInt(5));
						josnObj.put("sound_name",cur.getString(6));
						josnObj.put("ongoing",cur.getString(7));
						josnObj.put("autocancel",cur.getString(8));
						josnObj.put("big_text",cur.getString(9));
						josnObj.put("collapse_key",cur.getString(10));
						josnObj.put("priority",cur.getInt(11));
						josnObj.put("notification_category",cur.getInt(12));
						josnObj.put("schedule_time",cur.getString(13));
						josnObj.put("usr_id",cur.getInt(14));
						josnObj.put("is_allow_fn_srcdest",1);
						josnObj.put("ios_message",cur.getString(16));
						int m_sys_cd = cur.getInt(15); 
						resultVO = JsonApiCall.SendAPIData(josnObj,"http://api.appmonitor.example:9090/monitorApi/V1/AndroidNotify/sentAdminDeactiveNotification");
						if (resultVO.getStatus() == 200) {
							JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
							JSONObject jsonObjResult;
							for (int k = 0; k < josnArrayResult.length(); k++) {
								jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(k).toString());
								if (jsonObjResult.getInt("status_code") == 200) {
									 String sq = "update deactivatechild_notification set status=1 where m_sys_cd = " + m_sys_cd + " and status="+0;
									 db.executeSQL(sq);
								}
							}
						}
						cur.moveToNext();
					}																	
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			buzy = false;
			e.getMessage();
		}
		finally {
			if (db != null)
				db.close();
			if(cur!=null && !cur.isClosed())
				cur.close();
		}
}
  	public void SendNotificationMesgDirect() {
  		DatabaseHelper db = null;
  		Cursor cur = null;
  		try{
		JSONObject josnObj;
		ResultVO resultVO;  			
		db = new DatabaseHelper(mContext, Constants.ptr_act);
		
		String sql = "select acc_id,child_id,sender_type,title,message,notify_id,sound_name,ongoing,autocancel,"
						+ "big_text,collapse_key,priority,notification_category,schedule_time,usr_id,m_sys_cd "
						+ "from sent_direct_mesg where status=0";
			cur = db.getSQL(sql);
			if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();					
					for (int i = 0; i < cur.getCount(); i++) {

						josnObj = new JSONObject();
						
						josnObj.put("acc_id",cur.getInt(0));
						josnObj.put("child_id",cur.getInt(1));
						josnObj.put("sender_type",cur.getInt(2));
						josnObj.put("title",cur.getString(3));
						josnObj.put("message",cur.getString(4));
						josnObj.put("notify_id",cur.getInt(5));
						josnObj.put("sound_name",cur.getString(6));
						josnObj.put("ongoing",cur.getString(7));
						josnObj.put("autocancel",cur.getString(8));
						josnObj.put("big_text",cur.getString(9));
						josnObj.put("collapse_key",cur.getString(10));
						josnObj.put("priority",cur.getInt(11));
						josnObj.put("notification_category",cur.getInt(12));
						josnObj.put("schedule_time",cur.getString(13));
						josnObj.put("usr_id",cur.getInt(14));
						josnObj.put("is_allow_fn_srcdest",1);
						int m_sys_cd = cur.getInt(15); 
						resultVO = JsonApiCall.SendAPIData(josnObj,"http://api.appmonitor.example:9090/monitorApi/V1/AndroidNotify/sentMessageNotification");
						if (resultVO.getStatus() == 200) {
							JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
							JSONObject jsonObjResult;
							for (int k = 0; k < josnArrayResult.length(); k++) {
								jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(k).toString());
								if (jsonObjResult.getInt("status_code") == 200) {
									 String sq = "update sent_direct_mesg set status=1 where m_sys_cd = " + m_sys_cd + " and status="+0;
									 db.executeSQL(sq);
								}
							}
						}
						cur.moveToNext();
					}																	
			}
			cur.close();
			db.close();
		} catch (Exception e) {
			buzy = false;
			e.getMessage();
		}
		finally {
			if (db != null)
				db.close();
			if(cur!=null && !cur.isClosed())
				cur.close();
		}
  	}
  
    public void LogIt(String msg) {
		try {
				File myFile = new File("/sdcard/SendAppDetails.log");
				if(myFile!=null) {
				  try (BufferedWriter writer = new BufferedWriter(new FileWriter(myFile, true))) {
				  if(writer!=null) {
					  DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
					  Calendar cal = Calendar.getInstance();
					  String cdt = dateFormat.format(cal.getTime());
					  writer.write("\n"+"User Log@ " + cdt + "\n");
					  writer.write(msg);
					  writer.newLine();
					  writer.flush();
					  writer.close();
				   }		
				  }
				}
				}catch(Exception e){
					e.getMessage();
				}
		}
    public void LogNotification(String msg) {
		try {
				File myFile = new File("/sdcard/AllNotificatos.log");
				if(myFile!=null) {
				  try (BufferedWriter writer = new BufferedWriter(new FileWriter(myFile, true))) {
				  if(writer!=null) {
					  DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 
					  Calendar cal = Calendar.getInstance();
					  String cdt = dateFormat.format(cal.getTime());
					  writer.write("\n"+"User Log@ " + cdt + "\n");
					  writer.write(msg);
					  writer.newLine();
					  writer.flush();
					  writer.close();
				   }		
				  }
				}
				}catch(Exception e){
					e.getMessage();
				}
    }
    
   
	public void sendSOSNotification() {
		DatabaseHelper db = null;
		Cursor cur = null;
		try {
			JSONArray josnArray = new JSONArray();
			db = new DatabaseHelper(mContext,Constants.ptr_act);
			String sql = "select m_latitude,m_longitude,txtMessage,m_sys_cd from "
					+ " sos_notification "
					+ " where m_sys_cd = (select max(m_sys_cd) as last_code from sos_notification where "
					+ " iStatus=0)";
			
			cur = db.getSQL(sql);
				if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					JSONObject obj;
					for (int i = 0; i < cur.getCount(); i++) {
						obj = new JSONObject();
						obj.put("p_latitude", Double.parseDouble(cur.getString(0)));
						obj.put("p_longitude", Double.parseDouble(cur.getString(1)));
						obj.put("p_location", cur.getString(2));
						josnArray.put(i, obj);
						cur.moveToNext();
					}
					
					JSONObject objFinal = new JSONObject();
					objFinal.put("loc_details", josnArray);
					objFinal.put("p_acc_id", staticUtilsMethods.getAccountID(mContext));
					objFinal.put("p_child_id", staticUtilsMethods.getChildID(mContext));
					objFinal.put("p_usr_id", 1);
					objFinal.put("gender",staticUtilsMethods.getChildGenderID(mContext));
					objFinal.put("childName",staticUtilsMethods.getChildName(mContext));
					ResultVO resultVO = JsonApiCall.SendAPIData(objFinal,
							"http://api.appmonitor.example:9090/monitorApi/V1/AndroidNotify/sentSOSNotification");
					if (resultVO.getStatus() == 200) {
								JSONArray josnArrayResult = new JSONArray(
										resultVO.getResult());
								JSONObject jsonObjResult;
								for (int k = 0; k < josnArrayResult.length(); k++) {
									jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(k).toString());
										if (jsonObjResult.getInt("status_code") == 200) {
												// a row added while this was sent stays unsent
												cur.moveToLast();
												db.getWritableDatabase().execSQL("update sos_notification set iStatus=1 where iStatus=0 and m_sys_cd<=?",
														new Object[] { cur.getInt(3) });
										}
								}
					}
				}																	
				cur.close();
				db.close();
		} catch (Exception e) {
			buzy = false;
			e.getMessage();
		}
			finally {
				if(db!=null) db.close();	 
				if (cur != null && !cur.isClosed()) cur.close();		          
			}
    }
  private void sendNotificationOfAppAllowBlock(Context mContext) {
	  DatabaseHelper db = null;
	  Cursor cur = null;
	  try{
		   JSONArray josnArray = new JSONArray();
		   db = new DatabaseHelper(mContext,Constants.ptr_act);
		   int i;
		   String sql = "select package_name,notification_type,m_sys_cd from app_notification "
		   			+ "where iStatus=0 order by m_sys_cd";
		   cur = db.getSQL(sql);
		   if (cur != null && cur.getCount() > 0) {
					 cur.moveToFirst();
						for (i = 0; i < cur.getCount(); i++) {
							josnArray.put(cur.getString(0));
							cur.moveToNext();
						}
							JSONObject objFinal = new JSONObject();
							objFinal.put("app_details", josnArray);
							objFinal.put("p_Acc_id", staticUtilsMethods.getAccountID(mContext));
							objFinal.put("p_Child_id", staticUtilsMethods.getChildID(mContext));
							objFinal.put("p_Usr_id", 1);
							ResultVO resultVO = JsonApiCall.SendAPIData(objFinal,
							"http://api.appmonitor.example:9090/monitorApi/V1/AppManager/setChildAppAccessDetails");
								if (resultVO.getStatus() == 200) {
									JSONArray josnArrayResult = new JSONArray(resultVO.getResult());
									JSONObject jsonObjResult;
									for (i = 0; i < josnArrayResult.length(); i++) {
										jsonObjResult = new JSONObject(josnArrayResult.getJSONObject(i).toString());
											if (jsonObjResult.getInt("status_code") == 200) {
												// a row added while this was sent stays unsent
												cur.moveToLast();
												db.getWritableDatabase().execSQL("update app_notification set iStatus=1 where iStatus=0 and m_sys_cd<=?",
														new Object[] { cur.getInt(2) });
											}
									}
								}
		}
		cur.close();
		db.close();
	}catch(Exception e) {
		buzy= false;
		e.getMessage();
	}
	finally {
		if(db!=null) db.close();	 
		if (cur != null && !cur.isClosed()) cur.close();		          
	}
  }
}
