/*
 * Runs the child's home screen. Creating the view shows a welcome header with the child's name,
 * starts four background services and wires four buttons. Two buttons show a placeholder message,
 * one sends an SOS that is rate-limited through static counters in Constants, and one opens a
 * dialog for a typed message. SOS and typed messages each go out as an SMS to the parent's number
 * and as a row inserted into a local table, and the two results together choose the toast.
 * sendSOSNotification later posts the newest pending SOS row to a remote endpoint and marks
 * pending rows as sent when the reply reports success.
 */
package com.lorvatix.appmanagement.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvatix.VO.ResultVO;
import com.torvolix.kavach.utils.Constants;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.lorvatix.appmanagement.utils.GPSTracker;
import com.lorvatix.appmanagement.utils.JsonApiCall;
import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.lorvatix.services.BlockAllowAppServiceNew;
import com.lorvatix.services.GetBlockAppDetailsService;
import com.lorvatix.services.HeartBeatService;
import com.lorvatix.services.SendAppDetailsToServerService;
import com.dordatia.child.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * onClick tells these four buttons apart by comparing their view ids with the clicked view's
	 * id.
	 */
	Button img1, img2, img3, img4;
	private static final String TAG = HomeScreenFragment.class.getSimpleName();
	/**
	 * Used as the context for SMS and dialog calls, so setHomeActivity must be called before the
	 * user taps a button.
	 */
	AppManagementActivity homeActivity = null;
	/**
	 * Written by the dialog's Send button: the typed text with a fixed suffix appended.
	 */
	String myMessage = "";
	DatabaseHelper db = null;
	/**
	 * Application context set in onActivityCreated. onCreateView runs before onActivityCreated,
	 * which is why the header text is set a second time there.
	 */
	Context mContext;
	private Timer mTimer;
	private Handler handler;
	private Handler handlerSOS;
	/**
	 * Created for each online SOS and cleared in the finally blocks of SOSFunction.
	 */
	Geocoder geocoder;
	String addressString;
	/**
	 * Value 1 chooses "him"/"He" wording and 2 chooses "her"/"She". Any other value leaves sosMesg
	 * empty.
	 */
	int child_gender;
	public void setHomeActivity(AppManagementActivity activity) {
		homeActivity = activity;
	}
	
	/**
	 * Guards timerTask so overlapping runs do nothing. sendSOSNotification sets it back to false.
	 */
	public boolean buzy=false;	
	
	View view;
	TextView txtChildDshHeader;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.homefragment, container,
				false);
		txtChildDshHeader=(TextView) view.findViewById(R.id.txtChildDshHeader);
		txtChildDshHeader.setText("Welcome "+staticUtilsMethods.getChildName(mContext));
		// Runs on every view creation. Calling startService on a service that is already running
		// delivers another start command to it; it does not create a second instance.
		this.startAllServices();
		
		img1 = (Button) view.findViewById(R.id.img1);
		img2 = (Button) view.findViewById(R.id.img2);
		img3 = (Button) view.findViewById(R.id.img3);
		img4 = (Button) view.findViewById(R.id.img4);
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		
		return view;

	}
	
	private void startAllServices()
	{
	    	// Uses getActivity(), so it only works while the fragment is attached.
	    	getActivity().startService(new Intent( getActivity(), SendAppDetailsToServerService.class));
	    	getActivity().startService(new Intent( getActivity(), GetBlockAppDetailsService.class));
	    	getActivity().startService(new Intent( getActivity(), BlockAllowAppServiceNew.class));
	    	getActivity().startService(new Intent( getActivity(), HeartBeatService.class));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity().getApplicationContext();
		try
		{
			// Sets the header again now that mContext is set. Any exception here is swallowed.
			TextView txtChildDshHeader=(TextView) getView().findViewById(R.id.txtChildDshHeader);
			txtChildDshHeader.setText("Welcome "+staticUtilsMethods.getChildName(mContext));
			
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch dispatches on the id of the button that was pressed.
		if (img1.getId()==v.getId())
		{
			staticUtilsMethods
			.showMsg(homeActivity, "",
					"Coming Soon.");
		}
		else if (img2.getId()==v.getId())
		{
			staticUtilsMethods
			.showMsg(homeActivity, "",
					"Coming Soon.");
		}
		else if (img3.getId()==v.getId())
		{
			// SOS is limited to 3 sends, then disabled for 5 minutes
			Constants.now=Calendar.getInstance();
				 
				// Counter and afterFive are static, so they outlive this fragment. Example: the
				// third send at time T sets afterFive to T+5 min. A tap at T+3 finds counter 3, so
				// only the message shows. A tap at T+5 or later resets the counter to 0 and sends.
				if (Constants.counter==3 && Calendar.getInstance().getTimeInMillis() >= Constants.afterFive.getTimeInMillis())
				{
					Constants.counter=0;
				}
				if (Constants.counter==3)
				{
			       staticUtilsMethods.showMsg(getActivity(), "", "SOS is now disabled for the next 5 minutes. Please try again after 5 mins.");
				}
				else
				{
					SOSFunction();
					// The counter is incremented whether or not the SOS actually got through.
					Constants.counter++;
					
					if (Constants.counter==3)
					{
					  // Constants.now was captured at the start of this tap, so the lockout ends
					  // five minutes after the third send. The next tap replaces the Constants.now
					  // reference and leaves this Calendar untouched.
					  Constants.now.add(Calendar.MINUTE, 5);
				      Constants.afterFive = Constants.now;
					}
				}
		}
		else if (img4.getId()==v.getId())
		{
			DialogMessageBox dlgMesg = new DialogMessageBox(
					homeActivity);
			dlgMesg.show1();
		}
		
	}
	
	/**
	 * Takes one of three paths. With a location and a connection it geocodes to a street address.
	 * With a location and no connection it sends raw latitude and longitude. With no location it
	 * only shows the failure toast.
	 */
	public void SOSFunction() {
		String sosMesg = "";
		boolean result_text = false;
		boolean result_push_notiftn = false;
		GPSTracker gps=new GPSTracker(getActivity().getApplicationContext());
		child_gender=staticUtilsMethods.getChildGenderID(mContext);
		
		 // A null result skips both sends, so both flags stay false.
		 Location loc=gps.getLocation();
		 String childName=staticUtilsMethods.getChildName(mContext);
		 
		 if (loc!=null)
		 {
			if (staticUtilsMethods.isConnectingToInternet(mContext)) 
			{
				try
				 {
					 geocoder = new Geocoder(mContext, Locale.getDefault());

		            // At most one address is requested.
		            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1); // Here 1 represent number of Maximum addres to be find								

		            StringBuilder sb=new StringBuilder();

		            if(addresses.size()>0){

		                Address address = addresses.get(0);

		            // The bound is inclusive, so every address line up to getMaxAddressLineIndex
		            // is appended, each followed by a newline.
		            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) 

		                sb.append(address.getAddressLine(i)).append("\n");

		            }
		            addressString = sb.toString();
		            // A null address line is appended by StringBuilder as the text "null", so that
		            // text is stripped. Commas are then removed, e.g. "12 Main St, Springfield"
		            // becomes "12 Main St Springfield".
		            addressString=addressString.replace("null",""); 
		            addressString=addressString.replace(",","");

					 if (child_gender==1){
							sosMesg = "Your child "
									+ childName
									+ " is at : "
									+ addressString
									+ ". Please contact him ASAP.";
							}
							if (child_gender==2){
							sosMesg = "Your child "
									+ childName
									+ " is at : "
									+ addressString
									+ ". Please contact her ASAP.";
								}
						
					 // SMS to the parent. The pending SOS row for the server is queued next.
					 result_text = staticUtilsMethods
								.sendSMSMessage(
										staticUtilsMethods.getParentMobileNumber(homeActivity),
										sosMesg, homeActivity);
						// send push notifications
						result_push_notiftn = insertAndCall(loc,addressString);


						// The success toast shows when either channel worked; the failure toast
						// shows only when both failed.
						if (result_text && result_push_notiftn) {
							Toast.makeText(mContext.getApplicationContext(),
									"Your message has been sent.", Toast.LENGTH_LONG).show();
						} else {
							if (result_text && !result_push_notiftn) {
								Toast.makeText(mContext.getApplicationContext(),
										"Your message has been sent.", Toast.LENGTH_LONG).show();
							} else {
								if (!result_text && result_push_notiftn) {
									Toast.makeText(mContext.getApplicationContext(),
											"Your message has been sent.", Toast.LENGTH_LONG).show();
								} else {
									if (!result_text && !result_push_notiftn) {
										Toast.makeText(mContext.getApplicationContext(),
												"Your message could not be sent.", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
				 }
			catch (Exception e){
				// Reached on any exception in the geocoding path, such as an IOException when no
				// geocoder backend answers. The message falls back to coordinates and the stored
				// address becomes "Not Found".
				if (child_gender==1){
					sosMesg = "Your child "
							+ childName
							+ " has send and SOS signal to you. He is at Latitude : "
							+ loc.getLatitude()
							+ " and Longitude : "
							+ loc.getLongitude()
							+ ". Please contact him ASAP.";
				}
				if (child_gender==2){
				sosMesg = "Your child "
						+ childName
						+ " has send and SOS signal to you. She is at Latitude : "
						+ loc.getLatitude()
						+ " and Longitude : "
						+ loc.getLongitude()
						+ ". Please contact her ASAP.";
				}
				result_text = staticUtilsMethods
							.sendSMSMessage(
									staticUtilsMethods.getParentMobileNumber(homeActivity),
									sosMesg, homeActivity);
					// send push notifications
					result_push_notiftn = insertAndCall(loc,"Not Found");


					if (result_text && result_push_notiftn) {
						Toast.makeText(mContext.getApplicationContext(),
								"Your message has been sent.", Toast.LENGTH_LONG).show();
					} else {
						if (result_text && !result_push_notiftn) {
							Toast.makeText(mContext.getApplicationContext(),
									"Your message has been sent.", Toast.LENGTH_LONG).show();
						} else {
							if (!result_text && result_push_notiftn) {
								Toast.makeText(mContext.getApplicationContext(),
										"Your message has been sent.", Toast.LENGTH_LONG).show();
							} else {
								if (!result_text && !result_push_notiftn) {
									Toast.makeText(mContext.getApplicationContext(),
											"Your message could not be sent.", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				e.getMessage();
				}
			finally
			{
				geocoder=null;
			}
		}
			else
			{	
				// Offline path: no geocoding, so the message carries coordinates and the stored
				// address is "Not Found".
				try
				 {
					 if (child_gender==1){
							sosMesg = "Your child "
									+ childName
									+ " has send and SOS signal to you. He is at Latitude : "
									+ loc.getLatitude()
									+ " and Longitude : "
									+ loc.getLongitude()
									+ ". Please contact him ASAP.";
							}
							if (child_gender==2){
							sosMesg = "Your child "
									+ childName
									+ " has send and SOS signal to you. She is at Latitude : "
									+ loc.getLatitude()
									+ " and Longitude : "
									+ loc.getLongitude()
									+ ". Please contact her ASAP.";
								}
						
					 result_text = staticUtilsMethods
								.sendSMSMessage(
										staticUtilsMethods.getParentMobileNumber(homeActivity),
										sosMesg, homeActivity);
						// send push notifications
						result_push_notiftn = insertAndCall(loc,"Not Found");


						if (result_text && result_push_notiftn) {
							Toast.makeText(mContext.getApplicationContext(),
									"Your message has been sent.", Toast.LENGTH_LONG).show();
						} else {
							if (result_text && !result_push_notiftn) {
								Toast.makeText(mContext.getApplicationContext(),
										"Your message has been sent.", Toast.LENGTH_LONG).show();
							} else {
								if (!result_text && result_push_notiftn) {
									Toast.makeText(mContext.getApplicationContext(),
											"Your message has been sent.", Toast.LENGTH_LONG).show();
								} else {
									if (!result_text && !result_push_notiftn) {
										Toast.makeText(mContext.getApplicationContext(),
												"Your message could not be sent.", Toast.LENGTH_LONG).show();
									}
								}
							}
						}
				 }
				 catch (Exception e)
				 {
					 e.getMessage();
				 }
				finally
				{
					geocoder=null;
				}
			   }
	}
		else
		{
				 // Location was null, so both flags are still false and this always shows "could
				 // not be sent".
				 if (result_text && result_push_notiftn) {
						Toast.makeText(mContext.getApplicationContext(),
								"Your message has been sent.", Toast.LENGTH_LONG).show();
					} else {
						if (result_text && !result_push_notiftn) {
							Toast.makeText(mContext.getApplicationContext(),
									"Your message has been sent.", Toast.LENGTH_LONG).show();
						} else {
							if (!result_text && result_push_notiftn) {
								Toast.makeText(mContext.getApplicationContext(),
										"Your message has been sent.", Toast.LENGTH_LONG).show();
							} else {
								if (!result_text && !result_push_notiftn) {
									Toast.makeText(mContext.getApplicationContext(),
											"Your message could not be sent.", Toast.LENGTH_LONG).show();
								}
							}
						}
					}

		}
	}
	
	/**
	 * When run, hides the SOS button (img3) if the view exists. Setting buzy first keeps a second
	 * concurrent run from entering.
	 */
	TimerTask timerTask = new TimerTask() {

		public void run() {

			if (!buzy) {
				buzy = true;
				if (view != null) {
					View v = view.findViewById(R.id.img3);
					v.setVisibility(View.INVISIBLE);
				}
				buzy = false;
			}
		}
	};
	
	// Doubles single quotes so the value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil. A null value stays null, and string concatenation then
		// writes the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Queues an SOS row with iStatus 0 and latitude and longitude stored as quoted text. It sends
	 * nothing itself; sendSOSNotification picks the row up later. It returns true once executeSQL
	 * returns without throwing.
	 */
	private boolean insertAndCall(Location loc,String address) {
		boolean result_psuh = false;
		try {
			db = new DatabaseHelper(
					getActivity().getApplicationContext(), Constants.ptr_act);
	
			String sq = "insert into sos_notification(m_latitude,m_longitude,iStatus,txtMessage) values('"
					+ loc.getLatitude()
					+ "','"
					+ loc.getLongitude()
					+ "',"
					+ 0
					+ ",'"
					+ escapeSql(address)
					+ "')";
	
			db.executeSQL(sq);
			// The finally block closes the helper again and clears the shared db field, so a
			// failed insert leaves no helper open.
			db.close();
			result_psuh=true;
		} catch (Exception e) {
			result_psuh = false;
			e.getMessage();
			} finally {
			if (db != null) {
				db.close();
				db = null;
			}
		}
		return result_psuh;
	}
	
	/**
	 * Takes its own Context, which hides the field, so it can run without onActivityCreated having
	 * set mContext.
	 */
	public void sendSOSNotification(Context mContext)
	{
		Cursor cur = null;
		try {
             
			JSONObject jsonObjResult;
			JSONObject objFinal = null;
		
			JSONArray josnArray=new JSONArray();
			db = new DatabaseHelper(mContext,
					Constants.ptr_act);
	 
	         // Selects only rows whose m_sys_cd equals the largest m_sys_cd among pending
	         // (iStatus=0) rows, so usually just the newest pending SOS.
	         String sql = "select m_latitude,m_longitude from  sos_notification where m_sys_cd = (select max(m_sys_cd) as last_code from sos_notification where  iStatus=0)";
			 cur = db.getSQL(sql);
			 JSONObject obj =null;
 
			   if (cur != null && cur.getCount() > 0) {
				
				cur.moveToFirst();
				for (int i=0;i<cur.getCount();i++)
				{
					 obj=new JSONObject();
					// The coordinates were stored as text and are parsed back to double. A
					// non-numeric value throws and ends up in the catch block.
					obj.put("p_latitude", Double.parseDouble(cur.getString(0)));
					obj.put("p_longitude", Double.parseDouble(cur.getString(1)));
					josnArray.put(i, obj);
					cur.moveToNext();
				}
				
				 objFinal = new JSONObject();
				 objFinal.put("loc_details", josnArray);
				 objFinal.put("p_acc_id", staticUtilsMethods.getAccountID(mContext));
				 objFinal.put("p_child_id", staticUtilsMethods.getChildID(mContext));
				 // The user id is fixed at 1.
				 objFinal.put("p_usr_id", 1);
				 objFinal.put("gender", staticUtilsMethods.getChildGenderID(mContext));
				 ResultVO resultVO =JsonApiCall.SendAPIData(objFinal,"http://api.child-guard.example:9090/ChildApi/V1/AndroidNotify/sentSOSNotification");
				     // On HTTP 200 the body is read as a JSON array. Each element whose
				     // status_code is 200 marks every pending row as sent, including older ones
				     // that were never posted.
				     if (resultVO.getStatus()==200)
				     {
				    	JSONArray josnArrayResult=new JSONArray(resultVO.getResult());
				    	for (int j=0;j<josnArrayResult.length();j++)
					    { 
				    		jsonObjResult  =new JSONObject(josnArrayResult.getJSONObject(j).toString());
				
							if (jsonObjResult.getInt("status_code")==200)
							{
								String sq = "update sos_notification set iStatus=1 where iStatus=0";
								db.executeSQL(sq);
							}
					     }
				      }		 
			     }		
                   cur.close();
                   db.close();
			} catch (Exception e) {
				// Both the catch and the finally block (whenever db was set) reset buzy, so the
				// timer guard is released after a run.
				buzy = false;
				e.getMessage();
			} finally {
				if (db != null) {
					buzy = false;
					db.close();
				}
				if (cur != null && !cur.isClosed())
					cur.close();
			}		
	}
	
	 /**
	  * Queues a typed message as a row in sent_direct_mesg with status 0 and returns true if the
	  * insert did not throw. Account and child ids are concatenated unquoted.
	  */
	 private boolean sendPushNotification(String myMessage,Context context) {
			boolean result_push = false;
			try {
				child_gender=staticUtilsMethods.getChildGenderID(context);
				db = new DatabaseHelper(context,
						Constants.ptr_act);
				String title = "eKAVACH Message";
				String message = myMessage;
				// Example: a 50-character message becomes its first 40 characters plus "...", 43
				// characters in all. big_text keeps the full text.
				if (myMessage.length() > 40) {
					message = myMessage.substring(0, 40);
					message = message + "...";
				}
				int notify_id=12;
				String sound_name = "beep.wav";
				String ongoing = "false";
				String autocancel = "true";
				String big_text = myMessage;
				String collapse_key = "";
				int priority = 1;
				int notification_category = 12;
				String schedule_time = "";
				int usr_id = 1;

				// sender_type 1, priority 1, category 12 and notify_id 12 are fixed. collapse_key
				// and schedule_time are stored as empty strings.
				String sql = "insert into sent_direct_mesg(acc_id,child_id,sender_type,title,message,notify_id,sound_name,ongoing,autocancel,big_text,collapse_key,priority,notification_category,schedule_time,usr_id,status) "
						+ "values("
						+ staticUtilsMethods.getAccountID(context)
						+ ","
						+ staticUtilsMethods.getChildID(context)
						+ ","
						+ 1
						+ ",'"
						+ title
						+ "','"
						+ escapeSql(message)
						+ "',"
						+ notify_id
						+ ",'"
						+ sound_name
						+ "','"
						+ ongoing
						+ "','" 
						+ autocancel 
						+ "','" 
						+ escapeSql(big_text)
						+ "','" 
						+ collapse_key 
						+ "'," 
						+ priority 
						+ "," 
						+ notification_category 
						+ ",'" 
						+ schedule_time 
						+ "'," 
						+ usr_id 
						+ "," 
						+ 0 
						+ ")";

				db.executeSQL(sql);
				db.close();
				result_push=true;
			} catch (Exception e) {
				result_push = false;
				e.getMessage();
			} finally {
				if (db != null) {
					db.close();
					db = null;
				}
			}
			return result_push;
		}

	/**
	 * Single-field text dialog whose Send button feeds the same SMS-plus-queue pattern used by
	 * SOS.
	 */
	private class DialogMessageBox extends AlertDialog {
		private EditText mTextBox1;
		public boolean result_text = false;
		public boolean result_push_notiftn = false;
		public DialogMessageBox(Context context) {
			super(context);
			setTitle("Type Your Message Here");
			mTextBox1 = new EditText(context);
			ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			mTextBox1.setLayoutParams(layout);
			// Caps typed input at 140 characters; the suffix added on Send makes the final message
			// longer than that.
			int maxLength = 140;
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(maxLength);
			mTextBox1.setFilters(FilterArray);
			// Places the text box with 8 pixels of padding on each side.
			setView(mTextBox1, 8, 8, 8, 8);
			setButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The typed text gets a fixed signature suffix and is stored in the fragment's
					// myMessage field.
					myMessage = mTextBox1.getText().toString();
					myMessage = myMessage + " - eKAVACH Child.";
					result_text = staticUtilsMethods
							.sendSMSMessage(
									staticUtilsMethods.getParentMobileNumber(homeActivity),
									myMessage, homeActivity);
					// send push notifications
					result_push_notiftn = sendPushNotification(myMessage,getContext());


					if (result_text && result_push_notiftn) {
						Toast.makeText(mContext.getApplicationContext(),
								"Your message has been sent.", Toast.LENGTH_LONG).show();
					} else {
						if (result_text && !result_push_notiftn) {
							Toast.makeText(mContext.getApplicationContext(),
									"Your message has been sent.", Toast.LENGTH_LONG).show();
						} else {
							if (!result_text && result_push_notiftn) {
								Toast.makeText(mContext.getApplicationContext(),
										"Your message has been sent.", Toast.LENGTH_LONG).show();
							} else {
								if (!result_text && !result_push_notiftn) {
									Toast.makeText(mContext.getApplicationContext(),
											"Your message could not be sent.", Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			});
			
			// Cancel has no action of its own; pressing an AlertDialog button dismisses the
			// dialog.
			setButton2("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

						}
					});
		}

		/**
		 * Sets the hint and then shows the dialog; the constructor does not set a hint.
		 */
		public void show1() {
			mTextBox1.setHint("Enter Message");
			super.show();
		}
	}

	

}
