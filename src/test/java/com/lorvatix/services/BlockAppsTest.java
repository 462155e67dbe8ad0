/*
 * Robolectric tests of BlockAllowAppServiceNew, the service that checks the app in front. check
 * fakes the front task, runs one start command and returns the activity the service started, or
 * null. Rules are rows put straight into t_application_details: i_all_block=1 blocks outright, and
 * From/To times give an allowed window. check and blockerText are also used by AppListTest.
 */
package com.lorvatix.services;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dordatia.child.R;
import com.lorvatix.appmanagement.ui.AppManagementActivity;

import java.util.Arrays;
import java.util.List;

import monitorstub.MonitorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlockAppsTest {

    @Before
    public void setUp() {
        install("com.example.game", 0);
        launch(child("7", "3", "Asha", "5550100", "2"));
    }

    /** Puts the activity in front and lets the block service make its check. */
    static Intent check(String packageName, String className) {
        // setTasks makes the shadow ActivityManager report this single task as running, with its
        // topActivity set to the given component.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, className);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // Each check builds a new service and gives it start id 1. getNextStartedActivity takes
        // the intent off Robolectric's queue, so later checks see only their own start, and null
        // when nothing was started.
        Robolectric.buildService(BlockAllowAppServiceNew.class).create().startCommand(0, 1);
        return shadowOf(app()).getNextStartedActivity();
    }

    static String blockerText(Intent intent) {
        // Builds the blocker screen from the intent the service sent and reads the reason it
        // displays.
        AppManagementActivity blocker = Robolectric.buildActivity(AppManagementActivity.class, intent).setup().get();
        return ((TextView) blocker.findViewById(R.id.txtAppAllowBlock)).getText().toString();
    }

    /**
     * Adds one allowed window for the game, in seconds from now. For example, slot(3600, 7200)
     * opens in an hour, so the present moment falls outside it. Each call adds a row and earlier
     * rows remain.
     */
    static void slot(long fromSecondsFromNow, long toSecondsFromNow) {
        // Divided by 1000 because the time columns hold epoch seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        rows("insert into t_application_details(t_m_package_name,i_all_block,t_m_From_Time,t_m_To_Time,i_flag)"
                + " values('com.example.game',0," + (now + fromSecondsFromNow) + "," + (now + toSecondsFromNow) + ",1)");
    }

    @Test
    public void blockedAppOpensTheBlockerAndItsUseReachesTheServer() throws Exception {
        // A full block with no times; the row is inserted before the check so the service sees it.
        rows("insert into t_application_details(t_m_package_name,i_all_block,i_flag) values('com.example.game',1,1)");

        Intent blocker = check("com.example.game", "com.example.game.Main");
        assertEquals("game", blocker.getStringExtra("app_name"));
        // The activity is started from a service context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((blocker.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The service logs an accessblocked row with iStatus 0, which marks it as not yet sent.
        assertEquals(Arrays.asList("com.example.game|accessblocked|0"),
                rows("select package_name,notification_type,iStatus from app_notification"));
        assertEquals("This app has been blocked by your parent.", blockerText(blocker));

        // The server is started only here, so the sync finds it up. After the post, the row's
        // iStatus becomes 1.
        MonitorServer.start();
        ServerSyncTest.sendPending();
        List<org.json.JSONObject> sent = MonitorServer.received("/monitorApi/V1/AppManager/setChildAppAccessDetails");
        assertEquals("[\"com.example.game\"]", sent.get(0).getJSONArray("app_details").toString());
        assertEquals(Arrays.asList("1"), rows("select iStatus from app_notification"));
    }

    @Test
    public void appOutsideItsTimeSlotsIsBlockedForTheTime() {
        slot(3600, 7200);
        Intent blocker = check("com.example.game", "com.example.game.Main");
        // In the time-slot case the app_name extra is "allow block", not the app's label.
        assertEquals("allow block", blocker.getStringExtra("app_name"));
        assertEquals(Arrays.asList("com.example.game|accessedoutsidetimeslot"),
                rows("select package_name,notification_type from app_notification"));
        assertEquals("due to time constraints.", blockerText(blocker));

        // This second row covers now, so with both rows present no activity starts.
        slot(-3600, 3600);
        assertNull(check("com.example.game", "com.example.game.Main"));
    }

    @Test
    public void deviceAdminSettingsOpenThePasswordScreen() {
        // No rule row is needed: a settings device-admin screen in front is enough to open
        // AppManagementActivity with the app_name_password extra.
        Intent screen = check("com.android.settings", "com.android.settings.DeviceAdminSettings");
        assertTrue(screen.hasExtra("app_name_password"));
        assertEquals(AppManagementActivity.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void ownAndUnlistedAppsAreLeftAlone() {
        // The app's own package is not blocked even with a full-block row. The game has no row in
        // this test, so it starts nothing and no notification is logged.
        rows("insert into t_application_details(t_m_package_name,i_all_block,i_flag) values('com.dordatia.child',1,1)");
        assertNull(check("com.dordatia.child", "com.lorvatix.appmanagement.ui.AppManagementActivity"));
        assertNull(check("com.example.game", "com.example.game.Main"));
        assertEquals(0, rows("select * from app_notification").size());
    }
}
