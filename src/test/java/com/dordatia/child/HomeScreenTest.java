/*
 * Exercises the home screen opened for child 7 of account 3. It covers the SOS button, which texts
 * the parent's number and logs each alert until it rests, the message dialog, which texts and
 * stores the typed message, and the back key. A ready SIM is set before each launch, and what was
 * texted is read back from the SmsManager shadow.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.torvolix.kavach.utils.Constants;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    AppManagementActivity home;

    @Before
    public void setUp() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        home = launch(child("7", "3", "Asha", "5550100", "2"));
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void sosTextsThePlaceToTheParentAndRestsAfterThreeSends() {
        // counter is a static field, so it is set to zero here to start the three-send count from
        // a known value.
        Constants.counter = 0;
        Location place = new Location(LocationManager.GPS_PROVIDER);
        place.setLatitude(12.5);
        place.setLongitude(77.25);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
        // The network is turned off before the click, and the expected row then has status 0 and
        // the message "Not Found".
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        home.findViewById(R.id.img3).performClick();

        assertEquals("5550100", lastSms().getDestinationAddress());
        assertEquals("Your child Asha has send and SOS signal to you. She is at Latitude : 12.5"
                + " and Longitude : 77.25. Please contact her ASAP.", lastSms().getText());
        assertEquals(Arrays.asList("12.5|77.25|0|Not Found"),
                rows("select m_latitude,m_longitude,iStatus,txtMessage from sos_notification"));

        // These are clicks two to four. The fourth adds no row, leaving three, and shows the
        // five-minute rest dialog instead.
        home.findViewById(R.id.img3).performClick();
        home.findViewById(R.id.img3).performClick();
        home.findViewById(R.id.img3).performClick();
        assertEquals(3, rows("select * from sos_notification").size());
        assertEquals("SOS is now disabled for the next 5 minutes. Please try again after 5 mins.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Moving afterFive back by five minutes ends the rest, so the next click stores a fourth
        // row.
        Constants.afterFive.add(Calendar.MINUTE, -5);
        home.findViewById(R.id.img3).performClick();
        assertEquals(4, rows("select * from sos_notification").size());
    }

    @Test
    public void messageGoesToTheParentBySmsAndIsKeptForTheServer() {
        home.findViewById(R.id.img4).performClick();
        // The dialog's custom view holds the text field as its first child.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("Pick me up");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's background work finish before the SMS and the sent_direct_mesg row are
        // checked.
        settle();

        assertEquals("5550100", lastSms().getDestinationAddress());
        // The sent text is the typed message with a fixed suffix, and the same text is stored with
        // status 0.
        assertEquals("Pick me up - eKAVACH Child.", lastSms().getText());
        assertEquals(Arrays.asList("3|7|Pick me up - eKAVACH Child.|0"),
                rows("select acc_id,child_id,big_text,status from sent_direct_mesg"));
    }

    @Test
    public void backOpensTheLauncherAndHomeAndFinishes() {
        home.onBackPressed();

        // Started activities come back in start order: the MAIN/HOME intent first, then the
        // launcher activity.
        Intent homeLauncher = shadowOf(app()).getNextStartedActivity();
        Intent launcher = shadowOf(app()).getNextStartedActivity();
        assertEquals(eKAVACH_child.class.getName(), launcher.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, homeLauncher.getAction());
        assertTrue(homeLauncher.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.isFinishing());
    }
}
