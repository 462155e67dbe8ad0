/*
 * Robolectric tests of the app's traffic with MonitorServer. setUp installs 27 packages and
 * launches the activity for child 7 of account 3. The tests cover: the app list being sent 25 at a
 * time, the parent's rules being fetched and acknowledged, blocking being restarted when an answer
 * cannot be read, and each kind of pending notification being posted and marked sent. sendPending,
 * pending and received are also used by BlockAppsTest.
 */
package com.lorvatix.services;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import android.content.Intent;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.lorvatix.appmanagement.ui.HomeScreenFragment;
import com.sun.net.httpserver.HttpServer;
import com.torvolix.kavach.receiver.KavachDeviceAdmin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import monitorstub.MonitorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    /**
     * Kept so the last test can reach the home screen fragment.
     */
    AppManagementActivity home;

    @Before
    public void setUp() throws Exception {
        MonitorServer.start();
        // app10 to app36 gives 27 packages: one full batch of 25 plus 2 left for a second run.
        for (int i = 10; i < 37; i++) {
            install("com.example.app" + i, 0);
        }
        home = launch(child("7", "3", "Asha", "5550100", "2"));
        settle();
    }

    /** Runs the sender's timer task once, then destroys the sender, which stops its own timer. */
    static void sendPending() {
        ServiceController<SendAppDetailsToServerService> sender =
                Robolectric.buildService(SendAppDetailsToServerService.class).create();
        // The timer task is run directly on the test thread, so its effects can be asserted as
        // soon as it returns.
        sender.get().timerTask.run();
        sender.destroy();
    }

    static List<String> pending() {
        // Rows with i_add_remove_flag 0 are the packages not yet accepted by the server; each
        // successful send lowers this count.
        return rows("select t_m_package_name from m_application_settings where i_add_remove_flag=0");
    }

    @Test
    public void sendsTheAppListTwentyFiveAtATimeAndMarksThemSent() throws Exception {
        // With nothing listening, the post fails and no row is marked, so all 27 stay pending.
        MonitorServer.stop();
        sendPending();
        assertEquals(27, pending().size());

        MonitorServer.start();
        // One run sends 25, leaving 27 - 25 = 2 pending.
        sendPending();
        assertEquals(2, pending().size());
        assertEquals(25, MonitorServer.apps(7).size());
        JSONObject app = MonitorServer.apps(7).get("com.example.app10");
        // The app10 record carries the label, p_flag 0 and p_is_add 0.
        assertEquals("app10|0|0", app.getString("p_app_name") + "|" + app.getInt("p_flag") + "|" + app.getInt("p_is_add"));

        // The next run sends the remaining 2, so the server now holds all 27.
        sendPending();
        assertEquals(0, pending().size());
        assertEquals(27, MonitorServer.apps(7).size());
    }

    @Test
    public void takesTheParentsRulesAndAcknowledgesThem() throws Exception {
        // Rule 102 is for child 7 and is returned. Rule 103 is for child 8, so it is never
        // returned for this child.
        MonitorServer.addRule(3, 7, 102, "com.example.app11", "App 11", 0, 1417141800L, 1417156200L);
        MonitorServer.addRule(3, 8, 103, "com.example.app12", "App 12", 1, 0, 0);
        ServiceController<GetBlockAppDetailsService> rules = Robolectric.buildService(GetBlockAppDetailsService.class).create();
        rules.get().timerTask.run();

        // Rule 101 for the game is one of the rules MonitorServer.start() loads. Fields are stored
        // in the column order of the query below, with the from/to epoch seconds kept as given.
        List<String> stored = Arrays.asList("101|com.example.game|3|7|1|0|0|1",
                "102|com.example.app11|3|7|0|1417141800|1417156200|1");
        String sql = "select i_f_M_SYS_ID,t_m_package_name,i_f_acc_id,i_f_child_id,i_all_block,t_m_From_Time,"
                + "t_m_To_Time,i_flag from t_application_details order by i_f_M_SYS_ID";
        assertEquals(stored, rows(sql));
        assertTrue(MonitorServer.isAcknowledged(101) && MonitorServer.isAcknowledged(102));

        // The server no longer returns acknowledged rules, so a second run adds no rows and
        // creates no duplicates.
        rules.get().timerTask.run();
        rules.destroy();
        assertEquals(stored, rows(sql));
    }

    @Test
    public void blockingStartsAgainWhenAnAnswerCannotBeRead() throws Exception {
        // saveChildAppList answers with an HTML page, which is not JSON. getAppDetailsForChild
        // answers with a list whose entry has only m_package_name, without the trn_sys_cd and
        // other fields that rules from MonitorServer carry.
        HttpServer portal = serveInstead(Map.of("/monitorApi/V1/AppManager/saveChildAppList", "<html>Sign in</html>",
                "/monitorApi/V1/AppManager/getAppDetailsForChild",
                "[{\"status_code\":200,\"result\":[{\"m_package_name\":\"com.example.game\"}]}]"), 0);
        // Earlier starts are cleared so that getNextStartedService returns only what these runs
        // start.
        shadowOf(app()).clearStartedServices();
        ServiceController<SendAppDetailsToServerService> sender =
                Robolectric.buildService(SendAppDetailsToServerService.class).create();
        ServiceController<GetBlockAppDetailsService> rules = Robolectric.buildService(GetBlockAppDetailsService.class).create();
        // For each task, a run against these answers must start BlockAllowAppServiceNew and
        // schedule an alarm.
        try {
            for (Runnable task : Arrays.asList(sender.get().timerTask, rules.get().timerTask)) {
                task.run();
                assertEquals(BlockAllowAppServiceNew.class.getName(),
                        shadowOf(app()).getNextStartedService().getComponent().getClassName());
                assertNotNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
            }
        } finally {
            // In finally, so the replacement server and both services are shut down even when an
            // assertion fails, instead of running on into later tests.
            portal.stop(0);
            sender.destroy();
            rules.destroy();
        }
        // No answer was read, so none of the 27 packages was marked sent.
        assertEquals(27, pending().size());
    }

    @Test
    public void sendsEachPendingNotificationAndMarksItSent() throws Exception {
        // One pending row in each notification table, with status 0. The device-admin disable
        // request is expected to add the deactivatechild_notification row checked at the end.
        rows("insert into app_notification(package_name,notification_type,iStatus) values('com.example.app10','accessblocked',0)");
        rows("insert into sos_notification(m_latitude,m_longitude,iStatus,txtMessage) values('12.5','77.25',0,'MG Road')");
        rows("insert into sent_direct_mesg(acc_id,child_id,message,status) values(3,7,'Pick me up',0)");
        new KavachDeviceAdmin().onDisableRequested(app(), new Intent());

        sendPending();

        // received also asserts that exactly one body reached each path.
        assertEquals("[\"com.example.app10\"]", received("AppManager/setChildAppAccessDetails").getJSONArray("app_details").toString());
        JSONObject sos = received("AndroidNotify/sentSOSNotification");
        // The SOS body combines the child's name with the row's longitude and location text.
        assertEquals("Asha|77.25|MG Road", sos.getString("childName") + "|"
                + sos.getJSONArray("loc_details").getJSONObject(0).getDouble("p_longitude") + "|"
                + sos.getJSONArray("loc_details").getJSONObject(0).getString("p_location"));
        assertEquals("Pick me up", received("AndroidNotify/sentMessageNotification").getString("message"));
        assertTrue(received("AndroidNotify/sentAdminDeactiveNotification").getString("ios_message").endsWith("on her device."));
        // A minimum status of 1 in each table means that every row in it was marked sent.
        assertEquals(Arrays.asList("1|1|1|1"), rows("select (select min(iStatus) from app_notification),"
                + "(select min(iStatus) from sos_notification),(select min(status) from sent_direct_mesg),"
                + "(select min(status) from deactivatechild_notification)"));
    }

    @Test
    public void otherCallsPostThePendingRows() throws Exception {
        new KavachDeviceAdmin().onDisableRequested(app(), new Intent());
        ServiceController<SendAppDetailsToServerService> sender =
                Robolectric.buildService(SendAppDetailsToServerService.class).create();
        // SendIOSNotificationDeacticateChild is called directly, without the timer, and posts the
        // account id 3.
        sender.get().SendIOSNotificationDeacticateChild();
        sender.destroy();
        assertEquals(3, received("IOSNotify/sentUrgentNotification").getInt("acc_id"));

        rows("insert into sos_notification(m_latitude,m_longitude,iStatus,txtMessage) values('12.5','77.25',0,'Not Found')");
        ((HomeScreenFragment) home.getSupportFragmentManager().findFragmentByTag("homescreen")).sendSOSNotification(app());
        JSONObject sos = MonitorServer.received("/ChildApi/V1/AndroidNotify/sentSOSNotification").get(0);
        assertEquals(12.5, sos.getJSONArray("loc_details").getJSONObject(0).getDouble("p_latitude"), 0);
        assertEquals(Arrays.asList("1"), rows("select iStatus from sos_notification"));
    }

    static JSONObject received(String path) {
        // Takes a path below /monitorApi/V1/. The assertion message is that path, so a failure
        // shows which endpoint got zero or several bodies.
        List<JSONObject> bodies = MonitorServer.received("/monitorApi/V1/" + path);
        assertEquals(path, 1, bodies.size());
        return bodies.get(0);
    }
}
