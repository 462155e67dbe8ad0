/*
 * Checks what launching with child extras does: the child is written to child_master, greeted on
 * the home screen, and four services are started in a set order. A second test relaunches with the
 * same child id, which updates the one row. It then launches a new id, which adds a row and
 * empties master_sync and m_application_settings.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.lorvatix.services.BlockAllowAppServiceNew;
import com.lorvatix.services.GetBlockAppDetailsService;
import com.lorvatix.services.HeartBeatService;
import com.lorvatix.services.SendAppDetailsToServerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * The columns follow the order of the child() arguments, so each expected row reads id,
     * account, name, mobile, gender.
     */
    static final String CHILD = "select child_id,acc_id,child_name,parent_MobileNumber,child_gender from child_master";

    @Test
    public void registersTheChildAndOpensTheHomeScreen() {
        AppManagementActivity home = launch(child("7", "3", "Asha", "5550100", "2"));

        assertEquals(Arrays.asList("7|3|Asha|5550100|2"), rows(CHILD));
        assertEquals("Welcome Asha",
                ((TextView) home.findViewById(R.id.txtChildDshHeader)).getText().toString());
        List<String> started = new ArrayList<>();
        // Drains every started service in start order, so the list can be compared with the
        // expected sequence.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(SendAppDetailsToServerService.class.getName(),
                GetBlockAppDetailsService.class.getName(), BlockAllowAppServiceNew.class.getName(),
                HeartBeatService.class.getName()), started);
    }

    @Test
    public void updatesTheSameChildAndClearsTheSyncTablesForANewOne() {
        install("com.example.game", 0);
        launch(child("7", "3", "Asha", "5550100", "2"));
        // settle() lets the app scan finish, so master_sync has rows that the later launch must
        // clear.
        settle();
        assertTrue(rows("select * from master_sync").size() > 0);

        launch(child("7", "3", "Asha K", "5550199", "2"));
        assertEquals(Arrays.asList("7|3|Asha K|5550199|2"), rows(CHILD));

        // A different child id under the same account adds a second row instead of replacing the
        // first.
        launch(child("9", "3", "Ravi", "5550199", "1"));
        assertEquals(Arrays.asList("7|3|Asha K|5550199|2", "9|3|Ravi|5550199|1"), rows(CHILD));
        assertEquals(0, rows("select * from master_sync").size());
        assertEquals(0, rows("select * from m_application_settings").size());
    }
}
