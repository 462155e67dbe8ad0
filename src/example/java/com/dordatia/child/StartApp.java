/*
 * Drives the app's launch path under Robolectric: MonitorServer is started first, then
 * eKAVACH_child is built with the child's id, account, name, parent number and gender as extras.
 * The launcher starts AppManagementActivity, and that intent is taken from the shadow application
 * and built as the home screen. The header text and the four button labels are printed rather than
 * asserted, so the test passes whenever these views exist and cast. MonitorServer.stop runs only
 * if nothing before it throws.
 */
package com.dordatia.child;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.torvolix.kavach.utils.Constants;

import monitorstub.MonitorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the monitor server's stand-in, then the app from its launcher with a child's details, and
 * prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MonitorServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), eKAVACH_child.class);
        intent.putExtra(Constants.CHILD_ID, "7");
        intent.putExtra(Constants.ACCOUNT_ID, "3");
        intent.putExtra(Constants.CHILD_NAME, "Asha");
        intent.putExtra(Constants.PARENTMOBILE_NUMBER, "5550100");
        intent.putExtra(Constants.CHILD_GENDER, "2");
        Robolectric.buildActivity(eKAVACH_child.class, intent).setup();

        // The launcher finishes right after starting the next screen, so this intent carries the
        // extras its putExtras copied over.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AppManagementActivity home = Robolectric.buildActivity(AppManagementActivity.class, next).setup().get();
        System.out.println("Home screen: " + ((TextView) home.findViewById(R.id.txtChildDshHeader)).getText());
        // Each id must name a Button in the home layout; any other view type fails this cast with
        // ClassCastException.
        for (int id : new int[] {R.id.img1, R.id.img2, R.id.img3, R.id.img4}) {
            System.out.println("  button: " + ((Button) home.findViewById(id)).getText());
        }
        MonitorServer.stop();
    }
}
