/*
 * Robolectric test of the app list screen. Two packages are installed and AppManagementActivity is
 * launched for a child, then the list's rows are read back. Answering a row's dialog with the
 * negative button stores iStatus 0, and the block check then starts an activity for that app; the
 * positive button stores 1. The img1 button shows a dialog with the message "Coming Soon.".
 */
package com.lorvatix.services;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.child.R;
import com.lorvatix.appmanagement.ui.AppManagementActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    /**
     * Clicks the row at position, using the position as its id too, then presses button (an
     * AlertDialog.BUTTON_* constant) on whatever dialog was shown last. If the row click opened no
     * dialog, that is an earlier dialog or null, so the row must open one.
     */
    static void answer(ListView list, int position, int button) {
        list.performItemClick(null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void listShowsTheAppsAndATapAllowsOrBlocksOne() {
        install("com.example.game", 0);
        install("com.example.chat", 0);
        AppManagementActivity home = launch(child("7", "3", "Asha", "5550100", "2"));
        settle();

        ListView list = home.findViewById(R.id.listApps);
        ListAdapter adapter = list.getAdapter();
        Set<String> shown = new HashSet<>();
        // getView is called with a null convertView, once for each TextView, so every row view is
        // built fresh. The rows go into a set as "name / package" strings, so the comparison below
        // does not depend on the adapter's order.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.appName);
            TextView packageName = adapter.getView(i, null, list).findViewById(R.id.appPackage);
            shown.add(name.getText() + " / " + packageName.getText());
        }
        assertEquals(new HashSet<>(Arrays.asList("game / com.example.game and ID is 1",
                "chat / com.example.chat and ID is 2")), shown);

        // Finds the row's list position from the table ordered by m_sys_cd, which the test takes
        // to be the order the adapter shows.
        int game = rows("select tPackageName from AppChildDetails order by m_sys_cd").indexOf("com.example.game");
        answer(list, game, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("0"), rows("select iStatus from AppChildDetails where tPackageName='com.example.game'"));
        // A blocked game makes the block service start an activity whose app_name extra is the
        // game's label.
        assertEquals("game", BlockAppsTest.check("com.example.game", "com.example.game.Main").getStringExtra("app_name"));

        answer(list, game, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("1"), rows("select iStatus from AppChildDetails where tPackageName='com.example.game'"));

        // img1 needs no list state; it only shows a dialog whose text is read through the shadow.
        home.findViewById(R.id.img1).performClick();
        assertEquals("Coming Soon.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
