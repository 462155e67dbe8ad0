/*
 * Tests the static helpers in staticUtilsMethods and Preferences one at a time: hashing, bitmap
 * text encoding, the SMS and network checks, the log file, the message box, lookups over the child
 * and sync tables, and typed preference storage. The lookup test needs registered children and a
 * settled app scan, so it builds them with ChildApp before reading.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lorvatix.appmanagement.utils.staticUtilsMethods;
import com.torvolix.kavach.utils.Preferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void sha1IsFortyLowercaseHexDigits() throws Exception {
        // Both inputs, the empty one included, come back as forty lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", staticUtilsMethods.sha1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", staticUtilsMethods.sha1(""));
    }

    @Test
    public void bitmapsRoundTripThroughText() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // One opaque pixel at (1,1) is set so the check covers pixel colour as well as size.
        bitmap.setPixel(1, 1, 0xff336699);
        Bitmap back = staticUtilsMethods.StringToBitMap(staticUtilsMethods.BitMapToString(bitmap));
        assertEquals(3, back.getWidth());
        assertEquals(0xff336699, back.getPixel(1, 1));
    }

    @Test
    public void smsGoesOnlyWithAReadySim() {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Clears earlier sends so the null check below sees only this test's attempt.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(staticUtilsMethods.isSimReady(app()));
        // With the SIM absent, the send reports false and records nothing.
        assertFalse(staticUtilsMethods.sendSMSMessage("5550100", "hi", app()));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(staticUtilsMethods.isSimReady(app()));
        assertTrue(staticUtilsMethods.sendSMSMessage("5550100", "hi", app()));
        assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void networkCheckSeesAConnectedNetwork() {
        assertTrue(staticUtilsMethods.isConnectingToInternet(app()));
        // Deactivating the default network makes the check report false.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setDefaultNetworkActive(false);
        assertFalse(staticUtilsMethods.isConnectingToInternet(app()));
    }

    @Test
    public void logAppendsToTheKavachLogFile() throws Exception {
        staticUtilsMethods.log("first", "Main");
        staticUtilsMethods.log("second", "Main");
        // The file is kavach/log.txt under external storage, with one line per call.
        String[] lines = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "kavach/log.txt").toPath())).split("\n");
        assertEquals(2, lines.length);
        // Each line is the tag, a 12-hour time with AM or PM, and the message, joined by colons.
        // The line itself is passed as the failure text.
        assertTrue(lines[1], lines[1].matches("Main:\\d\\d:\\d\\d [AP]M:second"));
    }

    @Test
    public void messageBoxShowsTitleAndText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        staticUtilsMethods.showMsg(activity, "Alert", "Coming Soon.");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The title gets a fixed prefix ahead of the given title.
        assertEquals("eKAVACH:Child Alert", dialog.getTitle().toString());
        assertEquals("Coming Soon.", dialog.getMessage().toString());
    }

    @Test
    public void lookupsReadTheLastChildAndTheSyncedRules() {
        // With no child stored, the lookups fall back to 0 and an empty name.
        assertEquals(0, staticUtilsMethods.getChildID(app()));
        assertEquals("", staticUtilsMethods.getChildName(app()));
        launch(child("7", "3", "Asha", "5550100", "2"));
        launch(child("9", "4", "Ravi", "5550111", "1"));
        // After two registrations the lookups return the later child, 9 of account 4.
        assertEquals(9, staticUtilsMethods.getChildID(app()));
        assertEquals(4, staticUtilsMethods.getAccountID(app()));
        assertEquals("Ravi", staticUtilsMethods.getChildName(app()));
        assertEquals("5550111", staticUtilsMethods.getParentMobileNumber(app()));
        assertEquals(1, staticUtilsMethods.getChildGenderID(app()));

        // getStatusCallAPI reads 0 before any app scan and 1 once the relaunch with an installed
        // app has settled.
        assertEquals(0, staticUtilsMethods.getStatusCallAPI(app()));
        install("com.example.game", 0);
        launch(child("9", "4", "Ravi", "5550111", "1"));
        settle();
        assertEquals(1, staticUtilsMethods.getStatusCallAPI(app()));
        assertTrue(staticUtilsMethods.checkPackageInOfflineTable(app(), "com.example.game"));
        assertFalse(staticUtilsMethods.checkPackageInOfflineTable(app(), "com.example.other"));

        // rows() is used here to run an insert and an update as well as queries, because it hands
        // any SQL text to getSQL.
        rows("insert into t_application_details(t_m_package_name,i_flag) values('com.example.game',0)");
        // getPackageNameAppDetails is true only once the package's i_flag is 1.
        assertFalse(staticUtilsMethods.getPackageNameAppDetails(app(), "com.example.game"));
        rows("update t_application_details set i_flag=1");
        assertTrue(staticUtilsMethods.getPackageNameAppDetails(app(), "com.example.game"));
    }

    @Test
    public void preferencesKeepEachTypeAndFallBackToTheDefault() {
        Preferences prefs = Preferences.getInstance(app());
        // A missing string key returns "ERROR" rather than null.
        assertEquals("ERROR", prefs.getPreferencesBody("missing"));
        prefs.setPreferencesBody("name", "Asha");
        prefs.setPreferencesBody("count", 4);
        prefs.setPreferencesBody("flag", true);
        prefs.setPreferencesBody("ratio", 0.5f);
        assertEquals("Asha", prefs.getPreferencesBody("name"));
        // Each typed getter takes a default, which it returns when the key is missing.
        assertEquals(4, prefs.getPreferencesBody("count", 0));
        assertTrue(prefs.getPreferencesBody("flag", false));
        assertEquals(0.5f, prefs.getPreferencesBody("ratio", 0f), 0f);
        assertTrue(prefs.contains("name"));
        prefs.clearPreferences();
        assertFalse(prefs.contains("name"));
    }
}
