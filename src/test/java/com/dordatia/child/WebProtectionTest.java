package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.torvolix.kavach.services.KavachDisableService;
import com.torvolix.kavach.services.ProxyService;
import com.torvolix.kavach.utils.Constants;
import com.torvolix.kavach.utils.Preferences;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import monitorstub.MonitorServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WebProtectionTest {

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    static void enable(boolean disabled) {
        WifiConfiguration home = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes.
        home.SSID = "\"home\"";
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection info uses the id that addNetwork returned, so the service sees the saved
        // network as the current one.
        shadowOf(info).setNetworkId(wifi().addNetwork(home));
        shadowOf(wifi()).setConnectionInfo(info);
        Preferences.getInstance(app()).setPreferencesBody(Constants.IS_KAVACH_DISABLED, disabled);
        // startCommand with flags 0 and start id 1 runs onStartCommand once.
        Robolectric.buildService(KavachDisableService.class).create().startCommand(0, 1);
    }

    @Test
    public void protectionComesOnAgainWhenItWasDisabled() throws Exception {
        enable(true);
        // The default passed is true, so reading false here means the service wrote it, not that
        // the key is missing.
        assertFalse(Preferences.getInstance(app()).getPreferencesBody(Constants.IS_KAVACH_DISABLED, true));
        assertEquals(ProxyService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ProxyInfo proxy = wifi().getConfiguredNetworks().get(0).getHttpProxy();
        assertEquals("127.0.0.1:" + Constants.PROXY_PORT, proxy.getHost() + ":" + proxy.getPort());
        assertEquals("Kavach Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "kavach/log.txt")
                .toPath())).contains("KavachDisableService:"));
    }

    @Test
    public void nothingChangesWhenItWasNotDisabled() {
        enable(false);
        assertNull(shadowOf(app()).getNextStartedService());
        // When the flag was false, the saved network is left with no proxy host.
        assertNull(wifi().getConfiguredNetworks().get(0).getHttpProxy().getHost());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proxyRelaysRequestsWhileItRuns() throws Exception {
        MonitorServer.start();
        // Only create() is called, and the proxy is expected to accept connections from then until
        // destroy().
        ServiceController<ProxyService> proxy = Robolectric.buildService(ProxyService.class).create();
        Proxy local = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(Constants.PROXY_HOST, Constants.PROXY_PORT));
        // The URL names the monitor server but the connection goes through the local proxy, so
        // success depends on the proxy relaying it.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://api.appmonitor.example:9090/monitorApi/V1/AppManager/saveChildAppList").openConnection(local);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"p_child_id\":7,\"app_details\":[{\"p_package_name\":\"com.example.game\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(200, new JSONArray(body).getJSONObject(0).getInt("status_code"));
        // apps(7) holding the package shows that the POST body went through, not just the
        // connection.
        assertTrue(MonitorServer.apps(7).containsKey("com.example.game"));
        // Ends the service so it does not outlive the test.
        proxy.destroy();
    }
}
