// Stand-in for the cloud platform: an HTTPS JSON server on 127.0.0.1:18443 (keys from
// <stubs.dir>/tls/server.jks) answering the paths the app (ApiPaths) and the SDK (DeviceController)
// post to under /api/v1.0/, from in-memory state seeded by platform-seed.json (class path, else
// <stubs.dir>/server/resources). Every answer is {"success","code","message","data"}; a path that
// needs a user answers code 1100 when the "token" header names none. The devices' online state,
// channel status and probe readings follow what the device stand-ins report.
package stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformStub {

    public static final int PORT = 18443;

    private static HttpsServer server;
    private static JSONObject state;
    private static int sequence;
    private static final java.util.List<String> DEVICE_PATHS = java.util.Arrays.asList("device/info", "device/delete",
            "device/update", "device/settings", "preset/apply", "preset/update", "alarm/report", "device/task",
            "device/upgrade");

    /** Starts the server with the seed state; a running server is left as it is. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String dir = System.getProperty("stubs.dir", "stubs");
        reset();
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(dir + "/tls/server.jks")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/api/v1.0/", PlatformStub::handle);
        s.start();
        server = s;
    }

    /** Puts the state back to the seed. */
    public static synchronized void reset() throws Exception {
        InputStream seed = PlatformStub.class.getResourceAsStream("/platform-seed.json");
        state = new JSONObject(read(seed != null ? seed : new FileInputStream(System.getProperty("stubs.dir", "stubs")
                + "/server/resources/platform-seed.json")));
    }

    /** Stops the server; the next start begins again from the seed. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v1.0/".length());
            String body = read(exchange.getRequestBody());
            synchronized (PlatformStub.class) {
                answer = answer(path, new JSONObject(body.trim().isEmpty() ? "{}" : body), exchange.getRequestHeaders().getFirst("token"));
            }
        } catch (Exception e) {
            answer = fail(500, "server error " + e);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject answer(String path, JSONObject in, String token) throws JSONException {
        switch (path) {
            case "sdk/init":
                return in.optString("app_key").isEmpty() ? fail(1001, "app_key missing") : ok(state.getJSONObject("link"));
            case "app/login": {
                JSONObject user = find("users", "email", in.optString("email"));
                if (user == null) { // the phone login sends the phone number as "email"
                    user = find("users", "mobile", in.optString("email"));
                }
                if (user == null || in.optString("email").isEmpty() || !user.optString("password").equals(in.optString("password"))) {
                    return fail(1002, "wrong account or password");
                }
                return ok(session(user));
            }
            case "app/exlogin": {
                String exId = in.optString("exSys") + ":" + in.optString("userId");
                JSONObject user = find("users", "exId", exId);
                if (user == null) {
                    user = newUser(exId, "", "").put("exId", exId).put("nickname", in.optString("nickname"));
                }
                return ok(session(user));
            }
            case "app/reg":
                if (in.optString("email").isEmpty() || find("users", "email", in.optString("email")) != null) {
                    return fail(1003, "account exists");
                }
                if (in.optString("password").isEmpty() || !in.optString("password").equals(in.optString("password2"))) {
                    return fail(1004, "passwords differ");
                }
                newUser(in.getString("email"), in.getString("email"), in.getString("password"));
                return ok(null);
            case "app/reset":
                return find("users", "email", in.optString("email")) == null ? fail(1005, "account not found") : ok(null);
            case "app/appSupport": {
                JSONObject support = state.getJSONObject("support");
                JSONObject agent = support.optJSONObject(in.optString("agent"));
                JSONArray channels = (agent != null ? agent : support.getJSONObject("default")).optJSONArray(in.optString("type"));
                JSONArray list = new JSONArray();
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    list.put(new JSONObject().put("channel", channels.getString(i)));
                }
                return ok(list);
            }
            case "sys/app/verCheck": {
                JSONObject app = state.getJSONObject("app");
                boolean newer = compare(in.optString("ver", "0"), app.getString("version")) < 0;
                return ok(new JSONObject().put("hasUpdate", newer).put("version", app.getString("version")).put("downloadUrl", app.getString("downloadUrl")));
            }
            default:
        }
        JSONObject user = token == null ? null : find("users", "token", token);
        if (user == null) {
            return fail(1100, "not logged in");
        }
        return answer(path, in, user);
    }

    private static JSONObject answer(String path, JSONObject in, JSONObject user) throws JSONException {
        String userId = user.getString("userId");
        switch (path) {
            case "app/changePwd":
                if (in.has("oldPwd") && !in.getString("oldPwd").equals(user.optString("password"))) {
                    return fail(1006, "old password wrong");
                }
                if (in.optString("pwd1").isEmpty() || !in.optString("pwd1").equals(in.optString("pwd2"))) {
                    return fail(1004, "passwords differ");
                }
                user.put("password", in.getString("pwd1"));
                return ok(null);
            case "app/bindEMail": {
                JSONObject other = find("users", "email", in.optString("email"));
                if (in.optString("email").isEmpty() || (other != null && other != user)) {
                    return fail(1003, "email already bound");
                }
                if (in.optString("pwd1").isEmpty() || !in.optString("pwd1").equals(in.optString("pwd2"))) {
                    return fail(1004, "passwords differ");
                }
                user.put("email", in.getString("email")).put("password", in.getString("pwd1")).put("email_verified", false);
                return ok(null);
            }
            case "house/list":
                return ok(all("houses", "userId", userId));
            case "room/list":
                return house(userId, in.optString("houseId")) == null ? fail(1007, "house not found") : ok(all("rooms", "houseId", in.getString("houseId")));
            case "room/add": {
                if (house(userId, in.optString("houseId")) == null) {
                    return fail(1007, "house not found");
                }
                JSONObject room = new JSONObject().put("_id", "room" + next()).put("title", in.optString("title")).put("houseId", in.getString("houseId"));
                state.getJSONArray("rooms").put(room);
                return ok(room);
            }
            case "room/update":
            case "room/delete": {
                JSONObject room = find("rooms", "_id", in.optString("_id"));
                if (room == null || house(userId, room.getString("houseId")) == null) {
                    return fail(1008, "room not found");
                }
                if (path.equals("room/update")) {
                    return ok(room.put("title", in.optString("title")));
                }
                remove("rooms", room);
                for (JSONObject device : list("devices")) {
                    if (room.getString("_id").equals(device.optString("roomId"))) {
                        device.remove("roomId");
                        device.remove("roomTitle");
                    }
                }
                return ok(null);
            }
            case "device/list": {
                JSONArray devices = new JSONArray();
                for (JSONObject device : list("devices")) {
                    if (house(userId, device.getString("houseId")) != null
                            && (in.optString("houseId").isEmpty() || in.getString("houseId").equals(device.getString("houseId")))
                            && (in.optString("roomId").isEmpty() || in.getString("roomId").equals(device.optString("roomId")))) {
                        devices.put(device);
                    }
                }
                return ok(devices);
            }
            case "device/types":
                return ok(state.getJSONArray("deviceTypes"));
            case "device/type":
                for (JSONObject type : list("deviceTypes")) {
                    if (type.getString("_id").equalsIgnoreCase(in.optString("code").trim())) {
                        return ok(type);
                    }
                }
                return fail(1009, "unknown device code");
            case "device/register":
                return register(userId, in);
            case "preset/list":
                return ok(state.getJSONArray("presets"));
            default:
        }
        if (!DEVICE_PATHS.contains(path)) {
            return fail(404, "unknown path " + path);
        }
        JSONObject device = in.has("shortNum") ? find("devices", "shortNum", in.getInt("shortNum")) : find("devices", "_id", in.optString("_id"));
        if (path.equals("preset/update") && !in.has("shortNum")) {
            device = null;
        } else if (device == null || house(userId, device.getString("houseId")) == null) {
            return fail(1010, "device not found");
        }
        switch (path) {
            case "device/info":
                return ok(device);
            case "device/delete":
                remove("devices", device);
                return ok(null);
            case "device/update": {
                JSONObject room = find("rooms", "_id", in.optString("roomId"));
                device.put("title", in.optString("title", device.getString("title")));
                if (room != null && house(userId, room.getString("houseId")) != null) {
                    device.put("roomId", room.getString("_id")).put("roomTitle", room.getString("title")).put("houseId", room.getString("houseId"));
                }
                return ok(device);
            }
            case "device/settings":
                if (!device.has("multiProps")) {
                    return fail(1015, "device has no settings");
                }
                if (in.has("nodeId")) { // a probe's timer
                    JSONObject probe = probe(device, in.optString("nodeId"));
                    if (probe == null) {
                        return fail(1012, "probe not found");
                    }
                    probe.put("dTime", in.getLong("dTime")).put("dNote", in.optString("dNote"));
                } else {
                    device.getJSONObject("multiProps").put("unit", in.getInt("unit"));
                }
                return ok(null);
            case "preset/apply":
            case "preset/update": {
                JSONObject preset = find("presets", "fNo", in.optInt("fNo"));
                if (path.equals("preset/update")) {
                    if (preset == null) { // numbered where the app reads the type: fType 0 in 1000-2000
                        int fNo = in.optInt("fType") == 0 ? 1000 : 2000;
                        while (find("presets", "fNo", ++fNo) != null) {
                        }
                        preset = new JSONObject().put("fNo", fNo);
                        state.getJSONArray("presets").put(preset);
                    }
                    preset.put("fType", in.optInt("fType")).put("name", in.optString("fName")).put("fMax", in.optInt("fMax")).put("fMin", in.optInt("fMin"));
                } else if (preset == null) {
                    return fail(1011, "preset not found");
                }
                if (device != null) {
                    JSONObject probe = probe(device, in.optString("nodeId"));
                    if (probe == null) {
                        return fail(1012, "probe not found");
                    }
                    probe.put("fNo", preset.getInt("fNo")).put("fType", preset.getInt("fType")).put("fName", preset.getString("name"))
                            .put("fMax", preset.getInt("fMax")).put("fMin", preset.getInt("fMin"));
                }
                return ok(preset);
            }
            case "alarm/report": {
                JSONObject probe = probe(device, in.optString("nodeId"));
                if (probe == null) {
                    return fail(1012, "probe not found");
                }
                probe.put("alarmReported", System.currentTimeMillis());
                return ok(null);
            }
            case "device/task": {
                JSONObject tasks = device.optJSONObject("tasks");
                if (tasks == null) {
                    device.put("tasks", tasks = new JSONObject());
                }
                if (in.has("task")) {
                    tasks.put(in.optString("nodeId"), new JSONObject(in.getString("task")));
                    boolean timer = false;
                    for (java.util.Iterator<String> nodes = tasks.keys(); nodes.hasNext(); ) {
                        timer |= tasks.getJSONObject(nodes.next()).optBoolean("enabled");
                    }
                    device.put("hasTimer", timer);
                }
                JSONObject task = tasks.optJSONObject(in.optString("nodeId"));
                return ok((task != null ? task : new JSONObject()).toString());
            }
            default: // device/upgrade
                device.put("firmware", state.getString("firmware"));
                return ok(state.getString("firmware"));
        }
    }

    /** A newly paired device, of the type its modelId names, in the house (default: the first) and room given. */
    private static JSONObject register(String userId, JSONObject in) throws JSONException {
        JSONObject type = find("deviceTypes", "_id", in.optString("modelId"));
        JSONObject house = house(userId, in.optString("houseId"));
        if (house == null) {
            JSONArray houses = all("houses", "userId", userId);
            house = houses.length() > 0 ? houses.getJSONObject(0) : null;
        }
        if (type == null || house == null || in.optString("deviceId").isEmpty()) {
            return fail(1013, "cannot register device");
        }
        if (find("devices", "deviceId", in.getString("deviceId")) != null) {
            return fail(1014, "device already bound");
        }
        int shortNum = 4096;
        for (JSONObject device : list("devices")) {
            shortNum = Math.max(shortNum, device.getInt("shortNum") + 1);
        }
        JSONObject device = new JSONObject().put("_id", "dev" + next()).put("deviceId", in.getString("deviceId"))
                .put("mac", in.getString("deviceId")).put("title", in.optString("title", type.getString("title")))
                .put("type", type.getInt("type")).put("typeName", type.getString("title")).put("modelId", type.getString("_id"))
                .put("shortNum", shortNum).put("status", 0).put("online", true).put("multis", type.getInt("multis"))
                .put("hasTimer", false).put("firmware", "2.0.0").put("timezone", "Asia/Shanghai")
                .putOpt("agent", in.opt("agent")).put("routerMac", in.optString("routerMac"))
                .put("houseId", house.getString("_id")).put("houseTitle", house.getString("title"));
        JSONObject room = find("rooms", "_id", in.optString("roomId"));
        if (room != null && room.getString("houseId").equals(house.getString("_id"))) {
            device.put("roomId", room.getString("_id")).put("roomTitle", room.getString("title"));
        }
        JSONArray children = new JSONArray();
        JSONObject props = new JSONObject().put("unit", 0).put("power", 100).put("charging", 0);
        for (int i = 1; i <= type.getInt("multis"); i++) {
            children.put(new JSONObject().put("nodeId", String.valueOf(i)).put("title", "Channel " + i).put("status", 0));
            props.put(String.valueOf(i), new JSONObject().put("fNo", 1).put("fType", 0).put("fName", "Beef")
                    .put("fMax", 226).put("fMin", 100).put("curr", 0).put("dTime", 0).put("dNote", ""));
        }
        device.put("children", children);
        if (type.getInt("type") == 16) {
            device.put("multiProps", props);
        }
        state.getJSONArray("devices").put(device);
        return ok(device);
    }

    private static JSONObject newUser(String userId, String email, String password) throws JSONException {
        JSONObject user = new JSONObject().put("userId", userId).put("email", email).put("password", password)
                .put("mobile", "").put("email_verified", false).put("timezone", "").put("wrapMutilDevices", false);
        state.getJSONArray("users").put(user);
        state.getJSONArray("houses").put(new JSONObject().put("_id", "house" + next()).put("title", "My home").put("userId", userId));
        return user;
    }

    /** The User answer of a login: the account with a token (kept while the account has one). */
    private static JSONObject session(JSONObject user) throws JSONException {
        if (!user.has("token")) {
            user.put("token", "token-" + next() + "-" + Long.toHexString(System.nanoTime()));
        }
        JSONObject answer = new JSONObject();
        for (String key : new String[]{"userId", "email", "email_verified", "mobile", "token", "timezone", "wrapMutilDevices"}) {
            answer.putOpt(key, user.opt(key));
        }
        if (user.optString("email").isEmpty()) { // a user without an email has none
            answer.remove("email");
        }
        return answer;
    }

    /**
     * What a device stand-in reports, kept as a real platform learns it from the devices: "online"
     * (value 1 or 0), a channel's "status" (the device's status too) or a probe's reading "curr".
     */
    public static synchronized void report(int shortNum, String key, int node, int value) {
        try {
            JSONObject device = state == null ? null : find("devices", "shortNum", shortNum);
            if (device == null) {
                return;
            }
            if (key.equals("online")) {
                device.put("online", value == 1);
            } else if (key.equals("status")) {
                device.put("status", value);
                device.getJSONArray("children").getJSONObject(node - 1).put("status", value);
            } else {
                JSONObject probe = probe(device, String.valueOf(node));
                if (probe != null) {
                    probe.put("curr", value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject house(String userId, String houseId) throws JSONException {
        JSONObject house = find("houses", "_id", houseId);
        return house != null && userId.equals(house.getString("userId")) ? house : null;
    }

    private static JSONObject probe(JSONObject device, String nodeId) {
        JSONObject props = device.optJSONObject("multiProps");
        return props == null ? null : props.optJSONObject(nodeId);
    }

    private static JSONObject find(String table, String key, Object value) throws JSONException {
        for (JSONObject row : list(table)) {
            if (row.has(key) && String.valueOf(row.get(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    private static JSONArray all(String table, String key, String value) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject row : list(table)) {
            if (value.equals(row.optString(key))) {
                rows.put(row);
            }
        }
        return rows;
    }

    private static java.util.List<JSONObject> list(String table) throws JSONException {
        JSONArray rows = state.getJSONArray(table);
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            list.add(rows.getJSONObject(i));
        }
        return list;
    }

    private static void remove(String table, JSONObject row) throws JSONException {
        JSONArray rows = state.getJSONArray(table);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.get(i) == row) {
                rows.remove(i);
                return;
            }
        }
    }

    /** Dotted version numbers compared part by part: "1.2" < "1.10". */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int next() {
        return ++sequence;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("code", 0).put("message", "ok").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("success", false).put("code", code).put("message", message).put("data", JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
