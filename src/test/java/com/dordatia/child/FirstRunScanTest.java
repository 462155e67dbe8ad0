/*
 * Checks the first scan of installed apps when a child is registered: the apps kept in the
 * settings and details tables, the sync marker, and the blocking service with its repeating alarm.
 * Four apps are installed before launch, one with an icon that is no bitmap, and the background
 * work is settled before the tables are read.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.GradientDrawable;

import com.lorvatix.services.BlockAllowAppServiceNew;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class FirstRunScanTest {

    @Test
    public void storesEveryInstalledAppButItsOwnAndStartsBlocking() {
        // an icon that is no bitmap, as adaptive and vector icons are
        GradientDrawable vector = new GradientDrawable();
        vector.setSize(4, 4);
        install("com.aaa.vector", 0, vector);
        install("com.example.game", 0);
        install("com.android.clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.facebook.katana", ApplicationInfo.FLAG_SYSTEM);

        launch(child("7", "3", "Asha", "5550100", "2"));
        // Empties the queue of services started during launch, so the service read after settle()
        // is one started while the scan's results arrive.
        while (shadowOf(app()).getNextStartedService() != null) {
        }
        settle();

        // The expected rows put i_m_flag 1 only on com.android.clock, while the other FLAG_SYSTEM
        // package is kept with 0, so the flag is not simply the system bit.
        assertEquals(Arrays.asList("com.aaa.vector|0|3|7|0", "com.android.clock|1|3|7|0", "com.example.game|0|3|7|0",
                        "com.facebook.katana|0|3|7|0"),
                rows("select t_m_package_name,i_m_flag,i_f_acc_id,i_f_child_id,i_add_remove_flag"
                        + " from m_application_settings order by t_m_package_name"));
        // The vector-icon package sorts first, so finding it shows an icon that is no bitmap does
        // not stop an app being stored.
        assertEquals("com.aaa.vector", rows("select tPackageName from AppChildDetails order by tPackageName").get(0));
        assertFalse(rows("select * from master_sync").isEmpty());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BlockAllowAppServiceNew.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The blocking alarm is expected to repeat every 500 ms.
        assertEquals(500, alarms.getNextScheduledAlarm().getIntervalMs());
    }
}
