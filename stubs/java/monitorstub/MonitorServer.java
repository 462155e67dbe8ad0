/*
 * Stand-in for the monitor server that the child app talks to (the real one cannot be had here).
 * It listens on 127.0.0.1:9090, reached through the names in stubs/hosts, and answers each path
 * the app calls in the shape the app reads: a JSON array of objects with "status_code", and
 * "result" where the caller reads one. Accounts, passwords and the parent's rules come from
 * stubs/monitor-data.json and from calls a test makes; everything posted is kept.
 */
package monitorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorServer {

    public static final int PORT = 9090;
    static final String DATA = "stubs/monitor-data.json";
    static final String[] KEPT = {"/monitorApi/V1/AndroidNotify/sentSOSNotification",
            "/ChildApi/V1/AndroidNotify/sentSOSNotification", "/monitorApi/V1/AndroidNotify/sentMessageNotification",
            "/monitorApi/V1/AndroidNotify/sentAdminDeactiveNotification",
            "/monitorApi/V1/IOSNotify/sentUrgentNotification", "/monitorApi/V1/AppManager/setChildAppAccessDetails"};

    private static HttpServer server;

    private static final Map<Integer, String> passwords = new HashMap<>();
    private static final List<JSONObject> rules = new ArrayList<>();
    private static final Set<Integer> acknowledged = new HashSet<>();
    private static final Map<Integer, Map<String, JSONObject>> apps = new HashMap<>();
    private static final Map<String, List<JSONObject>> received = new HashMap<>();

    /** Starts listening, if not yet, with the data file's accounts and rules and nothing received. */
    public static synchronized void start() throws IOException, JSONException {
        passwords.clear();
        rules.clear();
        acknowledged.clear();
        apps.clear();
        received.clear();
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            addAccount(accounts.getJSONObject(i).getInt("acc_id"), accounts.getJSONObject(i).getString("password"));
        }
        JSONArray given = data.getJSONArray("rules");
        for (int i = 0; i < given.length(); i++) {
            rules.add(given.getJSONObject(i));
        }
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", MonitorServer::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized void addAccount(int accId, String password) {
        passwords.put(accId, password);
    }

    /** A rule of the parent's for one child's app; times are epoch seconds, 0 for none. */
    public static synchronized void addRule(int accId, int childId, int trnSysCd, String packageName,
            String appName, int block, long fromTime, long toTime) {
        rules.add(new JSONObject(Map.of("acc_id", accId, "child_id", childId, "trn_sys_cd", trnSysCd,
                "m_package_name", packageName, "m_app_name", appName, "m_flag", 0, "m_block", block,
                "m_from_time", fromTime, "m_to_time", toTime)));
    }

    /** The bodies posted to a path, oldest first. */
    public static synchronized List<JSONObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** A child's apps as the app sent them, by package name. */
    public static synchronized Map<String, JSONObject> apps(int childId) {
        return new LinkedHashMap<>(apps.getOrDefault(childId, new LinkedHashMap<>()));
    }

    public static synchronized boolean isAcknowledged(int trnSysCd) {
        return acknowledged.contains(trnSysCd);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (MonitorServer.class) {
                received.computeIfAbsent(path, p -> new ArrayList<>()).add(request);
                JSONArray result = answer(path, request);
                status = result == null ? 404 : 200;
                body = result == null ? "no such path or account" : result.toString();
            }
        } catch (JSONException e) {
            status = 400;
            body = e.getMessage();
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer's array, or null for a path or account it does not know. */
    private static JSONArray answer(String path, JSONObject request) throws JSONException {
        JSONArray result = new JSONArray();
        switch (path) {
            case "/monitorApi/V1/AppManager/saveChildAppList":
                Map<String, JSONObject> childApps = apps.computeIfAbsent(request.getInt("p_child_id"), c -> new LinkedHashMap<>());
                JSONArray details = request.getJSONArray("app_details");
                for (int i = 0; i < details.length(); i++) {
                    childApps.put(details.getJSONObject(i).getString("p_package_name"), details.getJSONObject(i));
                }
                break;
            case "/monitorApi/V1/AppManager/getAppDetailsForChild":
                for (JSONObject rule : rules) {
                    if (rule.getInt("acc_id") == request.getInt("p_acc_id") && rule.getInt("child_id") == request.getInt("p_child_id")
                            && !acknowledged.contains(rule.getInt("trn_sys_cd"))) {
                        result.put(rule);
                    }
                }
                break;
            case "/monitorApi/V1/AppManager/getAppDetailsForChildAck":
                JSONArray ackIds = request.getJSONArray("ack_id");
                for (int i = 0; i < ackIds.length(); i++) {
                    acknowledged.add(ackIds.getInt(i));
                }
                break;
            case "/eKavachApi/V1/Reg/checkChildAdminRights":
                String password = passwords.get(request.getInt("p_acc_id"));
                if (password == null) {
                    return null;
                }
                boolean right = sha1(password).equals(request.getString("p_password"));
                result.put(new JSONObject(Map.of("status_code", right ? 1 : 0)));
                break;
            default:
                if (!List.of(KEPT).contains(path)) {
                    return null;
                }
        }
        return new JSONArray().put(new JSONObject(Map.of("status_code", 200, "result", result)));
    }

    /** SHA-1 as 40 lowercase hex digits. */
    static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
