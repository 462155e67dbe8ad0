/*
 * Checks the password gate opened for com.android.settings: the password is checked through
 * MonitorServer, which is started before each test, and the answer decides between a
 * stop-and-uninstall dialog and an error toast. submit() registers the child and settles that
 * work, then opens the gate screen, submits, and settles again so the reply has arrived.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.lorvatix.services.BlockAllowAppServiceNew;

import monitorstub.MonitorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

    @Before
    public void setUp() throws Exception {
        MonitorServer.start();
    }

    /** Opens the password screen as the block service does, for a child of the account, and submits. */
    static void submit(String accId, String password) {
        launch(child("7", accId, "Asha", "5550100", "2"));
        settle();
        Intent intent = new Intent(app(), AppManagementActivity.class).putExtra("app_name_password", "com.android.settings");
        AppManagementActivity screen = Robolectric.buildActivity(AppManagementActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnSubmit).performClick();
        // The second settle() runs the submit's background work and delivers its result before the
        // caller looks for the dialog or toast.
        settle();
    }

    @Test
    public void rightPasswordStopsBlockingAndOpensDeviceAdminSettings() {
        submit("3", "parent-pass");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All eKAVACH services have now stopped.You can safely uninstall the eKAVACH Child App from this device.",
                shadowOf(dialog).getMessage().toString());

        // Empties the services stopped so far, so the next one read is the one stopped by the OK
        // button.
        while (shadowOf(app()).getNextStoppedService() != null) {
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // OK is expected to stop the blocking service and then open the device admin settings
        // screen.
        assertEquals(BlockAllowAppServiceNew.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("com.android.settings.DeviceAdminSettings",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrServerErrorIsToldAsSuch() {
        submit("3", "guess");
        assertEquals("Incorrect password.", ShadowToast.getTextOfLatestToast());
        // The same password under account 5 gets the retry toast rather than the wrong-password
        // one, so the two failures are told apart.
        submit("5", "parent-pass");
        assertEquals("Please Try Again.", ShadowToast.getTextOfLatestToast());
    }
}
