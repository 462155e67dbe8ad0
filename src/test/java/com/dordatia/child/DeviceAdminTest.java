/*
 * Drives a KavachDeviceAdmin through enable, disable request and disable after a child is
 * registered, and checks the activation preference and the stored parent notification at each
 * step.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torvolix.kavach.receiver.KavachDeviceAdmin;
import com.torvolix.kavach.utils.Preferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void tellsTheParentWhenTheChildTriesToDeactivateIt() {
        // Registering child 9 of account 3 first gives the admin the ids and name it is expected
        // to write into the notification row.
        launch(child("9", "3", "Ravi", "5550100", "1"));
        KavachDeviceAdmin admin = new KavachDeviceAdmin();
        Preferences prefs = Preferences.getInstance(app());

        admin.onEnabled(app(), new Intent());
        assertEquals("Active", prefs.getPreferencesBody("activate_or_not"));

        // A disable request is expected to store exactly one row with status 0, holding both
        // message texts built from the child's name.
        admin.onDisableRequested(app(), new Intent());
        assertEquals(Arrays.asList("3|9|Your child Ravi is trying to deactivate the device admin account on his child device."
                        + "|Ravi is trying to deactivate the device admin on his device.|0"),
                rows("select acc_id,child_id,message,ios_message,status from deactivatechild_notification"));

        admin.onDisabled(app(), new Intent());
        assertEquals("Deactive", prefs.getPreferencesBody("activate_or_not"));
    }
}
