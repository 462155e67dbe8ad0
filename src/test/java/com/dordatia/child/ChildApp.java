package com.dordatia.child;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import com.lorvatix.appmanagement.ui.AppManagementActivity;
import com.lorvatix.appmanagement.utils.DatabaseHelper;
import com.torvolix.kavach.utils.Constants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import monitorstub.MonitorServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as its launcher does and reads its database. */
public class ChildApp {

    private static PausedExecutorService background;
    private static Application app;

    /** The app of the running test, whose AsyncTasks wait for settle(). */
    public static Application app() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            background = new PausedExecutorService();
            ShadowPausedAsyncTask.overrideExecutor(background);
        }
        return app;
    }

    public static Intent child(String id, String accId, String name, String mobile, String gender) {
        Intent intent = new Intent(app(), eKAVACH_child.class);
        intent.putExtra(Constants.CHILD_ID, id);
        intent.putExtra(Constants.ACCOUNT_ID, accId);
        intent.putExtra(Constants.CHILD_NAME, name);
        intent.putExtra(Constants.PARENTMOBILE_NUMBER, mobile);
        intent.putExtra(Constants.CHILD_GENDER, gender);
        return intent;
    }

    /** Runs the launcher with the intent, then the screen it opens. */
    public static AppManagementActivity launch(Intent intent) {
        Robolectric.buildActivity(eKAVACH_child.class, intent).setup();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppManagementActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AppManagementActivity.class, next).setup().get();
    }

    /** Lets the screen's background tasks run and their results arrive. */
    public static void settle() {
        app();
        while (background.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each row of the query as its columns joined by '|'. */
    public static List<String> rows(String sql) {
        DatabaseHelper db = new DatabaseHelper(app(), null);
        Cursor cur = db.getSQL(sql);
        List<String> rows = new ArrayList<>();
        while (cur.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "|").append(cur.getString(i));
            }
            rows.add(row.toString());
        }
        cur.close();
        db.close();
        return rows;
    }

    /** Installs an app, labelled with its name's last part, with a bitmap icon, as a device has it. */
    public static void install(String packageName, int flags) {
        install(packageName, flags, new BitmapDrawable(app().getResources(),
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    public static void install(String packageName, int flags, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, icon);
    }

    /**
     * In the stand-in's place, a server that answers 200 with the body given for the path, "[]" for
     * others, and drops the connection after the body when it declares `missing` bytes more.
     */
    public static HttpServer serveInstead(Map<String, String> bodies, int missing) throws IOException {
        MonitorServer.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", MonitorServer.PORT), 0);
        server.createContext("/", exchange -> {
            byte[] body = bodies.getOrDefault(exchange.getRequestURI().getPath(), "[]").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length + missing);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
