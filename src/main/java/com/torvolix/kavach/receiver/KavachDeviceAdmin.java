/*
 * Handles device-admin events on the child device. Enabling or disabling the admin stores the
 * string "Active" or "Deactive" under the "activate_or_not" preference. A disable request first
 * inserts a parent-notification row into the local database and then returns the text the system
 * shows. The two alarm helpers schedule and cancel a repeating start of BlockAllowAppServiceNew,
 * and they pair up because both build the same service PendingIntent with request code 0.
 */
package com.torvolix.kavach.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.torvolix.kavach.utils.Constants;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.lorvatix.services.BlockAllowAppServiceNew;
import com.torvolix.kavach.utils.Preferences;

public class KavachDeviceAdmin extends DeviceAdminReceiver {

    public KavachDeviceAdmin() {
    }

    @Override
    public void onDisabled(Context context, Intent intent) {

        // The toast and the preference write share one try block, so an exception from the toast
        // skips the state write and is then discarded.
        try {
            Toast.makeText(context, "About to disable",
                    Toast.LENGTH_LONG).show();

            Preferences.getInstance(context).setPreferencesBody("activate_or_not", "Deactive");
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        try {
            Preferences.getInstance(context).setPreferencesBody("activate_or_not", "Active");
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Builds a PendingIntent equal to the one from setAppMonitorAlarm (same service class, request
     * code 0). AlarmManager matches alarms on that equality, so this cancel removes the repeating
     * alarm.
     */
    private void stopAppMonitorAlarm(Context mContext) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent appMonitorIntent = new Intent(mContext, BlockAllowAppServiceNew.class);
        PendingIntent appMonitorPendingIntent = PendingIntent.getService(mContext, 0,
                appMonitorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(appMonitorPendingIntent);

    }

    private void setAppMonitorAlarm(Context mContext) {
        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, BlockAllowAppServiceNew.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this service before creating a
        // fresh one.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC fires on wall-clock time without waking the device. The first start is immediate,
        // then one is requested every 500 ms, though the system may deliver repeating alarms less
        // often.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 500, pendingIntent);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Toast.makeText(context, "About to disable",
                Toast.LENGTH_LONG).show();

        DatabaseHelper dbHelper = null;
        try {
            // Gender 1 selects "his" and 2 selects "her". Any other value leaves both message
            // strings empty, yet the row is still inserted.
            int gender = staticUtilsMethods.getChildGenderID(context);
            dbHelper = new DatabaseHelper(context,
                    Constants.ptr_act);
            String title = "Device admin de-activated";
            String mesg = "";
            if (gender == 1) {
                mesg = "Your child "
                        + staticUtilsMethods.getChildName(context)
                        + " is trying to deactivate the device admin account on his child device.";
            } else if (gender == 2) {
                mesg = "Your child "
                        + staticUtilsMethods.getChildName(context)
                        + " is trying to deactivate the device admin account on her child device.";
            }

            String ios_message = "";
            if (gender == 1) {
                ios_message += staticUtilsMethods
                        .getChildName(context)
                        + " is trying to deactivate the device admin on his device.";
            } else if (gender == 2) {
                ios_message += staticUtilsMethods
                        .getChildName(context)
                        + " is trying to deactivate the device admin on her device.";
            }
            // Quotes in the child's name are doubled so they stay inside the SQL literals
            String query = "insert into deactivatechild_notification"
                    + "(acc_id,child_id,sender_type,"
                    + "title,message,notify_id,sound_name,ongoing,autocancel,big_text,collapse_key,priority,notification_category,schedule_time,usr_id,status,ios_message) values("

                    + staticUtilsMethods.getAccountID(context)
                    + ","
                    + staticUtilsMethods.getChildID(context)
                    + ","
                    + 1
                    + "," + "'" + title + "','" + mesg.replace("'", "''") + "',"
                    + 12 + ",'" + "beep.wav" + "','"
                    + "false" + "','" + "true" + "','" + ""
                    + "','" + ""
                    + "'," + 1 + ","
                    + 12 + "," + "'" + "" + "'" + "," + 1
                    + "," + 0 + ",'" + ios_message.replace("'", "''") + "')";
            // Values go in column order: sender_type 1, notify_id 12, sound_name beep.wav, ongoing
            // 'false', autocancel 'true', empty big_text and collapse_key, priority 1,
            // notification_category 12, empty schedule_time, usr_id 1, status 0. The account and
            // child IDs are spliced in without quotes.
            dbHelper.executeSQL(query);
            dbHelper.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null)
                dbHelper.close();
        }
        return "Unlocked";
    }

}
