/*
 * Runs AppsDataSource through one scripted lifetime under Robolectric. Two packages are installed
 * through the ChildApp helpers and then added, blocked, timed, marked unsynced and deleted, with
 * each step asserted on what the database returns. Later steps depend on the rows that earlier
 * ones left, so reordering them changes the expected results. The app's own package is among the
 * packs throughout.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.torvolix.kavach.database.App;
import com.torvolix.kavach.database.AppsDataSource;
import com.torvolix.kavach.database.KavachDatabaseHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsDataSourceTest {

    @Test
    public void keepsTheAppsTheirBlocksTimesAndSync() throws Exception {
        install("com.example.game", 0);
        install("com.android.clock", ApplicationInfo.FLAG_SYSTEM);
        PackageManager manager = app().getPackageManager();
        List<PackageInfo> packs = Arrays.asList(manager.getPackageInfo("com.example.game", 0),
                manager.getPackageInfo("com.android.clock", 0), manager.getPackageInfo("com.dordatia.child", 0));
        AppsDataSource apps = new AppsDataSource(app());
        apps.open();

        HashMap<String, String> appIds = new HashMap<>(Map.of("com.example.game", "11"));
        assertTrue(apps.addAllApps(packs, manager, appIds));
        appIds.put("com.android.clock", "12");
        // The clock row read back afterwards has appId 12, so the second addAllApps stores the id
        // that the first call lacked.
        assertTrue(apps.addAllApps(packs, manager, appIds));
        Cursor clock = apps.getAppDetails("com.android.clock");
        clock.moveToFirst();
        // The values are joined so that one assert checks the appId, the label and the system
        // flag; FLAG_SYSTEM shows up as is_system 1.
        assertEquals("12|clock|1", clock.getString(clock.getColumnIndex(KavachDatabaseHelper.COLUMN_APPID)) + "|"
                + clock.getString(clock.getColumnIndex(KavachDatabaseHelper.COLUMN_NAME)) + "|"
                + clock.getInt(clock.getColumnIndex(KavachDatabaseHelper.COLUMN_IS_SYSTEM)));

        apps.updateBlock("com.example.game", true);
        apps.updateBlock("com.dordatia.child", true);
        // Both the game and the app's own package were blocked, yet the block list holds only the
        // game with its id "11".
        assertEquals(Map.of("com.example.game", "11"), apps.getBlockList());
        assertTrue(apps.getBlockValue("com.example.game"));
        Cursor allowed = apps.getAllowedApps();
        // Of the three packages only the clock is still unblocked, and getAllowedApps returns one
        // row.
        assertEquals(1, allowed.getCount());

        // An app whose start time was never set reads as 0.
        assertEquals(0, apps.getAppStartTime("com.android.clock"));
        apps.updateStartTime("com.android.clock", 1417141800000L);
        apps.updateEndTime("com.android.clock", 1417156200000L);
        // Times come back as the same millisecond values that were stored.
        assertEquals(1417141800000L, apps.getAppStartTime("com.android.clock"));
        assertEquals(1417156200000L, apps.getAppEndTime("com.android.clock"));

        ContentValues incomplete = new ContentValues();
        incomplete.put(KavachDatabaseHelper.COLUMN_PACKAGE, "com.example.half");
        // A row holding only a package column is refused, and addAppToDB returns false.
        assertFalse(apps.addAppToDB(incomplete));

        // Only the clock is marked unsynced, so getNotSyncedApp returns exactly that app, with
        // isSync false.
        apps.updateSyncValue("com.android.clock", false);
        List<App> notSynced = apps.getNotSyncedApp();
        assertEquals(1, notSynced.size());
        App app = notSynced.get(0);
        assertEquals("12|clock|com.android.clock|false", app.getAppId() + "|" + app.getName() + "|"
                + app.getPackageName() + "|" + app.isSync());

        assertTrue(apps.deleteApps(notSynced));
        assertTrue(apps.deleteApp("com.example.game"));
        // After deleteApps removes the clock, isAppUpdated gives false for it, while the app's own
        // package, still stored, gives true. getAppDetails returns null for the deleted game.
        assertFalse(apps.isAppUpdated("com.android.clock"));
        assertNull(apps.getAppDetails("com.example.game"));
        assertTrue(apps.isAppUpdated("com.dordatia.child"));
        apps.close();
    }
}
