/*
 * Checks both WebServiceManager classes against MonitorServer. Each is run for a known path, an
 * unknown path and a port with nothing listening, and the success body or failure text handed to
 * its ResponseHelper is collected in outcomes. The tasks wait on the paused executor until
 * settle(), which runs them in the order given, so outcomes line up with the calls.
 */
package com.dordatia.child;

import static com.dordatia.child.ChildApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordatia.child.webservice.WebServiceManager;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import monitorstub.MonitorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServiceManagerTest {

    static final String SERVER = "http://api.appmonitor.example:9090/monitorApi/V1/";
    static final String SAVE = SERVER + "AppManager/saveChildAppList";
    /**
     * Filled by the helpers in callback order; check() reads indexes 0 to 2.
     */
    final List<String> outcomes = new ArrayList<>();

    void check() throws Exception {
        assertEquals(200, new JSONArray(outcomes.get(0)).getJSONObject(0).getInt("status_code"));
        // A successful body is expected to end with "]\n", a newline after the JSON.
        assertTrue(outcomes.get(0).endsWith("]\n"));
        // The unknown path gives "Server problem", and the empty port 9091 gives "Connectivity
        // problem".
        assertEquals(List.of("Server problem", "Connectivity problem"), outcomes.subList(1, 3));
    }

    JSONObject apps() throws Exception {
        // Builds a fresh request body for each manager.
        return new JSONObject("{\"p_child_id\":7,\"app_details\":[]}");
    }

    @Test
    public void childManagerHandsOnTheBodyOrTheFailure() throws Exception {
        MonitorServer.start();
        WebServiceManager.ResponseHelper helper = new WebServiceManager.ResponseHelper() {
            public void onSuccess(String response) { outcomes.add(response); }
            public void onFailure(String message) { outcomes.add(message); }
        };
        // Calling app() first installs the paused executor before any task is queued.
        app();
        new WebServiceManager(apps(), "POST", helper).execute(SAVE);
        new WebServiceManager(apps(), "POST", helper).execute(SERVER + "AppManager/unknown");
        new WebServiceManager(apps(), "POST", helper).execute("http://api.appmonitor.example:9091/");
        settle();
        check();

        // Replaces MonitorServer with a server that sends a cut-off JSON prefix, declares 10 bytes
        // more, then closes the connection.
        HttpServer dropping = serveInstead(Map.of("/monitorApi/V1/AppManager/saveChildAppList", "[{\"status_"), 10);
        new WebServiceManager(apps(), "POST", helper).execute(SAVE);
        settle();
        dropping.stop(0);
        // A body cut short is reported as a connectivity failure, not a server one.
        assertEquals("Connectivity problem", outcomes.get(3));
    }

    @Test
    public void kavachManagerHandsOnTheBodyOrTheFailure() throws Exception {
        MonitorServer.start();
        com.torvolix.kavach.webservice.WebServiceManager.ResponseHelper helper =
                new com.torvolix.kavach.webservice.WebServiceManager.ResponseHelper() {
            public void onSuccess(String result) { outcomes.add(result); }
            public void onFailure(String errorReason) { outcomes.add(errorReason); }
        };
        app();
        new com.torvolix.kavach.webservice.WebServiceManager(apps(), "POST", helper).execute(SAVE);
        // x/y is an unknown path, so this call is expected to give "Server problem".
        new com.torvolix.kavach.webservice.WebServiceManager(apps(), "POST", helper).execute(SERVER + "x/y");
        new com.torvolix.kavach.webservice.WebServiceManager(apps(), "POST", helper).execute("http://api.appmonitor.example:9091/");
        settle();
        check();
    }
}
