package eldano.linkhome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;

import eldano.linkhome.api.ApiResult;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceType;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;
import eldano.linkhome.pair.link.LinkCallback;
import eldano.linkhome.pair.link.LinkInfo;
import eldano.linkhome.pair.link.LinkStateCallback;
import eldano.linkhome.pair.link.PairModel;
import eldano.linkhome.pair.network.ConfigureNetModel;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.push.BreakerListener;
import eldano.linkhome.pair.push.ConnectionListener;
import eldano.linkhome.pair.push.DeviceCallback;
import eldano.linkhome.pair.push.DeviceEventListener;
import eldano.linkhome.pair.push.MqttPushManager;
import eldano.linkhome.pair.push.PairProgressListener;
import eldano.linkhome.pair.util.LogUtil;

/**
 * The SDK's entry point, through two channels.
 * <p>
 * Data calls are synchronous HTTPS POSTs of a JSON body to https://host:port/api/&lt;api&gt;/&lt;path&gt;
 * (header "token" once set), answered as ApiResult with data parsed into the model classes; run
 * them off the main thread. The address is the LinkInfo init got, else the settings file's
 * platform_host / platform_port.
 * <p>
 * Device calls are commands MqttPushManager publishes on topic "c", one message each:
 * <pre>
 *   byte 0-1  short number of the device, low byte first (0: every device of the account)
 *   byte 2    command: 1 switch a channel, 2 cancel an alarm, 3 query or setting by name
 *   byte 3    device type
 *   byte 4    node id (channel or probe)
 *   byte 5    value (command 1: 0 off, 1 on; command 2: the alarm type)
 *   byte 6..  command 3 only: UTF-8 text "name,arg1,arg2,..."
 * </pre>
 * A device answers 1 and 2 by publishing its new state on "1" (status) or "2" (events), and 3 by
 * publishing its online ("0") and status ("1") records.
 */
public class DeviceController {

    private static final String SETTINGS = "link_home_sdk_value.xml";
    private static final int SWITCH = 1, CANCEL_ALARM = 2, QUERY = 3;

    private static DeviceController instance;

    private final Context context;
    private final Map<String, String> settings = new HashMap<String, String>();
    private LinkInfo linkInfo;
    private boolean autoConnect = true;
    private String databasePath = "";

    private DeviceController(Context context) {
        this.context = context;
        try (InputStream in = context.getAssets().open(SETTINGS)) {
            NamedNodeMap config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("config").item(0).getAttributes();
            for (int i = 0; i < config.getLength(); i++) {
                settings.put(config.item(i).getNodeName(), config.item(i).getNodeValue());
            }
        } catch (Exception e) {
            LogUtil.debug(DeviceController.class, "no settings: " + e);
        }
    }

    public static synchronized DeviceController getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new DeviceController(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Asks the platform of the settings file for the LinkInfo and the push server (sdk/init with
     * the app key) on a worker thread, and answers on the main thread.
     */
    public static void init(Context context, final LinkCallback callback) {
        final DeviceController controller = getInstance(context);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResult<LinkInfo> result = controller.authenticate(controller.settings.get("app_key"));
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.success) {
                            callback.onInitSuccess(result.data);
                        } else {
                            callback.onInitFailed(result.code, result.message);
                        }
                    }
                });
            }
        }).start();
    }

    /** sdk/init: keeps the LinkInfo and the push server, and connects the push channel. */
    public ApiResult<LinkInfo> authenticate(String appKey) {
        ApiResult<String> answer = post("sdk/init", json("app_key", appKey), String.class, false);
        ApiResult<LinkInfo> result = new ApiResult<LinkInfo>(answer.api);
        result.code = answer.code;
        result.message = answer.message;
        if (answer.success) {
            try {
                JSONObject data = new JSONObject(answer.data);
                result.data = linkInfo = (LinkInfo) model(data, LinkInfo.class);
                NetConfigStore.setConfigModel(context, (ConfigureNetModel) model(data, ConfigureNetModel.class));
                result.success = true;
                push().connect();
            } catch (Exception e) {
                result.message = e.toString();
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- settings and session

    /** The device hotspot's address (settings ap_host / ap_port). */
    public String getApHost() {
        String host = settings.get("ap_host");
        return host != null ? host : "192.168.4.1";
    }

    public int getApPort() {
        String port = settings.get("ap_port");
        return port != null ? Integer.parseInt(port) : 9876;
    }

    public String getToken() {
        return NetConfigStore.getAccessToken(context);
    }

    /** Keeps the token and (with auto connect) connects the push channel, anew if the token changed. */
    public void setToken(String token) {
        boolean changed = !TextUtils.equals(token, getToken());
        NetConfigStore.setAccessToken(context, token);
        if (autoConnect) {
            push().setEnabled(changed);
        }
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        if (autoConnect) {
            push().connect();
        }
    }

    /** Drops the token and the push connection. */
    public void onLogout() {
        NetConfigStore.setAccessToken(context, null);
        push().setEnabled(true);
    }

    // ---------------------------------------------------------------- platform data

    /** The devices of the house and room given; null leaves that filter out. */
    public ApiResult<List<Device>> getDevices(String houseId, String roomId) {
        return post("device/list", json("houseId", houseId, "roomId", roomId), Device.class, true);
    }

    public ApiResult<Device> fetchDevice(String id) {
        return post("device/info", json("_id", id), Device.class, false);
    }

    /** Registers a newly paired device (deviceId = its MAC, modelId, title, house, room, routerMac). */
    public ApiResult<Device> registerDevice(Device device) {
        return post("device/register", toJson(device), Device.class, false);
    }

    /** Renames or moves a device: its title and roomId are stored. */
    public ApiResult<Device> updateDevice(Device device) {
        return post("device/update", toJson(device), Device.class, false);
    }

    public ApiResult<String> deleteDevice(String id) {
        return post("device/delete", json("_id", id), String.class, false);
    }

    public ApiResult<List<DeviceType>> getDeviceTypes() {
        return post("device/types", "{}", DeviceType.class, true);
    }

    /** The device type a scanned code names. */
    public ApiResult<DeviceType> getDeviceTypeByCode(String code) {
        return post("device/type", json("code", code), DeviceType.class, false);
    }

    public ApiResult<List<House>> getHouses() {
        return post("house/list", "{}", House.class, true);
    }

    public ApiResult<List<Room>> getRooms(String houseId) {
        return post("room/list", json("houseId", houseId), Room.class, true);
    }

    public ApiResult<Room> addRoom(String houseId, String title) {
        return post("room/add", json("houseId", houseId, "title", title), Room.class, false);
    }

    public ApiResult<Room> updateRoom(String houseId, String roomId, String title) {
        return post("room/update", json("houseId", houseId, "_id", roomId, "title", title), Room.class, false);
    }

    public ApiResult<String> deleteRoom(String houseId, String roomId) {
        return post("room/delete", json("houseId", houseId, "_id", roomId), String.class, false);
    }

    /** Grill settings, e.g. {"shortNum":4661,"unit":1}. */
    public ApiResult<String> saveSettings(String json) {
        return post("device/settings", json, String.class, false);
    }

    /** The temperature presets, data being their JSON array (fNo, fType, name, fMax, fMin). */
    public ApiResult<String> getTemperatureAlarms() {
        return post("preset/list", "{}", String.class, false);
    }

    /** Applies preset fNo to a probe: {"shortNum","nodeId","fNo","fType"}. */
    public ApiResult<String> setTemperatureAlarm(String json) {
        return post("preset/apply", json, String.class, false);
    }

    /**
     * Stores a preset {"fNo","fName","fType","fMax","fMin"} (fNo 0 or absent creates one) and, with
     * "shortNum" and "nodeId", applies it to that probe.
     */
    public ApiResult<String> updateTemperatureAlarm(String json) {
        return post("preset/update", json, String.class, false);
    }

    /** Reports a handled grill alarm: {"shortNum","nodeId","fNo","fType"}. */
    public ApiResult<String> sendRequest(String json) {
        return post("alarm/report", json, String.class, false);
    }

    /** data is the VersionInfo JSON (hasUpdate, version, downloadUrl). */
    public ApiResult<String> checkVersion(String json) {
        return post("sys/app/verCheck", json, String.class, false);
    }

    /**
     * The timer task of a device's node, as JSON {"time":"HH:mm","action":0|1,"enabled":bool};
     * a non-null task is stored first.
     */
    public ApiResult<String> deviceTask(String deviceId, String nodeId, String task) {
        return post("device/task", json("_id", deviceId, "nodeId", nodeId, "task", task), String.class, false);
    }

    /** Upgrades the device to the newest firmware; data is the new version. */
    public ApiResult<String> upgradeFirmware(String deviceId) {
        return post("device/upgrade", json("_id", deviceId), String.class, false);
    }

    // ---------------------------------------------------------------- pairing

    /**
     * Sends the Wi-Fi credentials to the device's hotspot socket (ap_host:ap_port) as one JSON line
     * {"ssid","psw","bssid"} and reads its answer {"mac":"..."} up to end of stream. data is the
     * device's MAC. Blocks up to 40 s.
     */
    public ApiResult<String> pair(String ssid, String password, String bssid) {
        ApiResult<String> result = new ApiResult<String>("pair");
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(getApHost(), getApPort()), 10000);
            socket.setSoTimeout(30000);
            socket.getOutputStream().write((json("ssid", ssid, "psw", password, "bssid", bssid) + "\n").getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            result.data = new JSONObject(read(socket.getInputStream())).getString("mac");
            result.success = true;
        } catch (Exception e) {
            result.code = -1;
            result.message = e.toString();
        }
        return result;
    }

    // ---------------------------------------------------------------- push channel

    public boolean isConnected() {
        return push().isConnected();
    }

    /** true tears the connection down and connects anew; false reuses a live one. */
    public void reconnect(boolean restart) {
        push().setEnabled(restart);
    }

    public void disconnect() {
        push().disconnect();
    }

    /** Switches channel nodeId of a device on (1) or off (0). */
    public boolean control(int type, int shortNum, int nodeId, int value) {
        return send(shortNum, SWITCH, type, nodeId, value, null);
    }

    /** Silences alarm alarmType of a grill probe. */
    public boolean cancelAlarm(int type, int shortNum, int nodeId, int alarmType) {
        return send(shortNum, CANCEL_ALARM, type, nodeId, alarmType, null);
    }

    /** Registers once (a second call with the same listener does not add it again). */
    public void setDeviceCallback(DeviceCallback callback) {
        push().removeDeviceListener(callback);
        push().addDeviceListener(callback);
    }

    public void addDeviceEventListener(DeviceEventListener listener) {
        push().addLightListener(listener);
    }

    public void removeDeviceEventListener(DeviceEventListener listener) {
        push().removeLightListener(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        push().addConnectionListener(listener);
    }

    /** Registers once (a listener added before is not added again). */
    public void setConnectionOperationListener(ConnectionListener listener) {
        push().removeConnectionListener(listener);
        push().addConnectionListener(listener);
    }

    public void addBreakerListener(BreakerListener listener) {
        push().addBreakerListener(listener);
    }

    /** Registers once (a listener added before is not added again). */
    public void setBreakerListener(BreakerListener listener) {
        push().removeBreakerListener(listener);
        push().addBreakerListener(listener);
    }

    /** Pairing and firmware upgrade progress. */
    public void addPairProgressListener(PairProgressListener listener) {
        push().setUpgradeListener(listener);
    }

    public void removePairProgressListener(PairProgressListener listener) {
        push().clearUpgradeListener(listener);
    }

    /** Starts the SDK's push manager (and its connection monitor). */
    public void initSdk() {
        push();
    }

    public void setDatabasePath(String path) {
        databasePath = path;
    }

    public void connectServer(String server, String port, String token, PairModel model, LinkStateCallback callback) {
        connectServerWithTimeout(server, port, token, 0, model, callback);
    }

    /**
     * Takes a push server and token when given, connects the push channel, waits up to timeout ms
     * for it and hands the link in use to the callback.
     */
    public void connectServerWithTimeout(String server, String port, String token, int timeout, PairModel model, LinkStateCallback callback) {
        configureMqtt(TextUtils.isEmpty(server) ? "" : server + ":" + port);
        if (!TextUtils.isEmpty(token)) {
            NetConfigStore.setAccessToken(context, token);
        }
        push().connect();
        for (long end = SystemClock.uptimeMillis() + timeout; !isConnected() && SystemClock.uptimeMillis() < end; ) {
            SystemClock.sleep(50);
        }
        if (callback != null) {
            callback.onLinkResult(linkInfo);
        }
    }

    /** Takes the push server "host:port" (a blank address keeps the one init got). */
    public void configureMqtt(String address) {
        if (!TextUtils.isEmpty(address)) {
            ConfigureNetModel model = new ConfigureNetModel();
            model.notifyServer = address.substring(0, address.lastIndexOf(':'));
            model.notifyPort = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
            NetConfigStore.setConfigModel(context, model);
        }
    }

    public void initMqttService(String address) {
        configureMqtt(address);
        push().connect();
    }

    public void startConnection() {
        push().connect();
    }

    /** Disconnects and stops connecting on a new token until auto connect is on again. */
    public void closeService() {
        autoConnect = false;
        push().disconnect();
    }

    /** Disconnects and drops this controller; the next getInstance builds a new one. */
    public void release() {
        push().disconnect();
        synchronized (DeviceController.class) {
            instance = null;
        }
    }

    // Queries and settings addressed to the devices by name (command 3).

    public boolean startBatchControl(int a, int b, int c, int d, int e, int f, int g) { return query(0, "startBatchControl", a, b, c, d, e, f, g); }
    public boolean batchOperateDevices(Device device, int a, int b, int c, int d, int e, int f) { return query(device == null ? 0 : device.shortNum, "batchOperateDevices", a, b, c, d, e, f); }
    public boolean setPresetMode(boolean on) { return query(0, "setPresetMode", on ? 1 : 0); }
    public boolean getTiming(String id) { return query(0, "getTiming", id); }
    public boolean getRealtimeSwitchState(String id) { return query(0, "getRealtimeSwitchState", id); }
    public boolean setLoadThresholdNumber(String number) { return query(0, "setLoadThresholdNumber", number); }
    public boolean getPresetMode(String id) { return query(0, "getPresetMode", id); }
    public boolean getNegativeDefinitionNumber(String id) { return query(0, "getNegativeDefinitionNumber", id); }
    public boolean getCustomNumber(Device device) { return query(device == null ? 0 : device.shortNum, "getCustomNumber"); }
    public boolean getMcuVersion(String id) { return query(0, "getMcuVersion", id); }
    public boolean getDatabaseTable(String table) { return query(0, "getDatabaseTable", databasePath, table); }
    public boolean getData(String id) { return query(0, "getData", id); }
    public boolean getLoadConfigTable(String id) { return query(0, "getLoadConfigTable", id); }
    public boolean getLoadName(String id, String load, String name) { return query(0, "getLoadName", id, load, name); }
    public boolean getGreenhouseFlag(String id) { return query(0, "getGreenhouseFlag", id); }
    public boolean getSceneNumber(String id) { return query(0, "getSceneNumber", id); }
    public boolean getSceneName(String id) { return query(0, "getSceneName", id); }
    public boolean getSceneType(String id) { return query(0, "getSceneType", id); }
    public boolean getUpdatableFlag(String id, String part) { return query(0, "getUpdatableFlag", id, part); }
    public boolean getVersionInfo(String id, String part, String version) { return query(0, "getVersionInfo", id, part, version); }
    public boolean getCustomModeName(int mode, String id, String name) { return query(0, "getCustomModeName", mode, id, name); }
    public boolean getReservedPort(String id) { return query(0, "getReservedPort", id); }
    public boolean hostSceneControl() { return query(0, "hostSceneControl"); }
    public boolean hostSceneName(int scene, String id, String name, String extra) { return query(0, "hostSceneName", scene, id, name, extra); }
    public boolean setThreshold(String id, String threshold) { return query(0, "setThreshold", id, threshold); }
    public boolean getGreenhouseVersion(String id, String part) { return query(0, "getGreenhouseVersion", id, part); }
    public boolean createDatabase(String name) { return query(0, "createDatabase", databasePath, name); }
    public boolean getCustomReservedPort(String id) { return query(0, "getCustomReservedPort", id); }
    public boolean readLoadUploadFlag(String id) { return query(0, "readLoadUploadFlag", id); }
    public boolean requestOpenSwitch() { return query(0, "requestOpenSwitch"); }
    public boolean sendConfiguredFixedSwitches(Class<?> table) { return query(0, "sendConfiguredFixedSwitches", table.getSimpleName()); }
    public boolean controlLoad(String id) { return query(0, "controlLoad", id); }
    public boolean getLoadSwitchState(String id) { return query(0, "getLoadSwitchState", id); }
    public boolean getGlobalK(String id) { return query(0, "getGlobalK", id); }
    public boolean setServiceType() { return query(0, "setServiceType", "mqtt"); }
    public boolean isLoadConnected(String id) { return query(0, "isLoadConnected", id); }
    public boolean getServiceType(String id) { return query(0, "getServiceType", id); }
    public boolean getThresholdNumber() { return query(0, "getThresholdNumber"); }
    public boolean openQSwitch(String id, int q) { return query(0, "openQSwitch", id, q); }
    public boolean openSceneState(int scene, int state, int a, int b) { return query(0, "openSceneState", scene, state, a, b); }
    public boolean getAllSceneStates(String id) { return query(0, "getAllSceneStates", id); }
    public boolean getSceneSwitchState(int a, int b, int c, int d, int e, int f) { return query(0, "getSceneSwitchState", a, b, c, d, e, f); }
    public boolean getCircuitBreakFlag(String id) { return query(0, "getCircuitBreakFlag", id); }
    public boolean remoteOpen(String id, String circuit) { return query(0, "remoteOpen", id, circuit); }
    public boolean remoteClose(String id, String circuit) { return query(0, "remoteClose", id, circuit); }
    public boolean getDevicePresetModeNumber(String id) { return query(0, "getDevicePresetModeNumber", id); }
    public boolean thirdPartyControl(String command) { return query(0, "thirdPartyControl", command); }
    public boolean logoutHost(String account) { return query(0, "logoutHost", account); }
    public boolean verify(String code) { return query(0, "verify", code); }
    public boolean exitAllScenes(String id) { return query(0, "exitAllScenes", id); }
    public boolean requestDeviceInfo(String id) { return query(0, "requestDeviceInfo", id); }
    public boolean requestAdminAccount(String id) { return query(0, "requestAdminAccount", id); }
    public boolean getCloudRegistrationState(String id) { return query(0, "getCloudRegistrationState", id); }
    public boolean lock(String id) { return query(0, "lock", id); }
    public boolean unlock(String id) { return query(0, "unlock", id); }
    public boolean getCircuitAndSceneCount(String id) { return query(0, "getCircuitAndSceneCount", id); }
    public boolean getBreakFlagType(String id) { return query(0, "getBreakFlagType", id); }
    public boolean deleteInvalidScene(String id, String scene) { return query(0, "deleteInvalidScene", id, scene); }
    public boolean queryFunctions(String id) { return query(0, "queryFunctions", id); }
    public boolean getLoadCondition(String id) { return query(0, "getLoadCondition", id); }
    public boolean getCustomMode(String id) { return query(0, "getCustomMode", id); }
    public boolean setCustomMode(String mode) { return query(0, "setCustomMode", mode); }
    public boolean getSceneNameByNumber(String number) { return query(0, "getSceneNameByNumber", number); }
    public boolean getSceneCondition(String id) { return query(0, "getSceneCondition", id); }
    public boolean getSceneState(String id) { return query(0, "getSceneState", id); }
    public boolean switchMode(String mode) { return query(0, "switchMode", mode); }
    public boolean getMqttDeviceState(int shortNum) { return query(shortNum, "getMqttDeviceState"); }
    public boolean getDatabaseCount(int table) { return query(0, "getDatabaseCount", databasePath, table); }
    public boolean loopControl(String loop) { return query(0, "loopControl", loop); }
    public boolean setLoopMode(String mode) { return query(0, "setLoopMode", mode); }
    public boolean getSceneCircuitCount(int a, int b, int c, int d) { return query(0, "getSceneCircuitCount", a, b, c, d); }
    public boolean setCircuitOpenTimestamp(String time) { return query(0, "setCircuitOpenTimestamp", time); }
    public boolean setCircuitCloseTimestamp(String time) { return query(0, "setCircuitCloseTimestamp", time); }
    public boolean getAllGreenhouse(String id) { return query(0, "getAllGreenhouse", id); }

    // ---------------------------------------------------------------- internals

    private MqttPushManager push() {
        return MqttPushManager.getInstance(context);
    }

    private boolean query(int shortNum, String name, Object... args) {
        StringBuilder text = new StringBuilder(name);
        for (Object arg : args) {
            text.append(',').append(arg);
        }
        return send(shortNum, QUERY, 0, 0, 0, text.toString());
    }

    private boolean send(int shortNum, int command, int type, int nodeId, int value, String text) {
        byte[] extra = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[6 + extra.length];
        data[0] = (byte) shortNum;
        data[1] = (byte) (shortNum >> 8);
        data[2] = (byte) command;
        data[3] = (byte) type;
        data[4] = (byte) nodeId;
        data[5] = (byte) value;
        System.arraycopy(extra, 0, data, 6, extra.length);
        return push().sendData(data);
    }

    /** sdk/init always goes to the settings' platform; the rest to the LinkInfo init got, if any. */
    private String url(String path) {
        LinkInfo link = "sdk/init".equals(path) ? null : linkInfo;
        if (link != null) {
            return "https://" + link.host + ":" + link.port + "/api/" + link.api + "/" + path;
        }
        return "https://" + settings.get("platform_host") + ":" + settings.get("platform_port") + "/api/v1.0/" + path;
    }

    /** data becomes its JSON text for String, a list of type with list, else one type object. */
    @SuppressWarnings("unchecked")
    private <T> ApiResult<T> post(String path, String body, Class<?> type, boolean list) {
        ApiResult<T> result = new ApiResult<T>(path);
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url(path)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!TextUtils.isEmpty(getToken())) {
                connection.setRequestProperty("token", getToken());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(read(in));
            result.success = answer.optBoolean("success");
            result.code = answer.optInt("code");
            result.message = answer.isNull("message") ? null : answer.optString("message");
            Object data = answer.isNull("data") ? null : answer.get("data");
            if (data != null) {
                if (type == String.class) {
                    result.data = (T) data.toString();
                } else if (list) {
                    List<Object> items = new ArrayList<Object>();
                    for (int i = 0; i < ((JSONArray) data).length(); i++) {
                        items.add(model(((JSONArray) data).getJSONObject(i), type));
                    }
                    result.data = (T) items;
                } else {
                    result.data = (T) model((JSONObject) data, type);
                }
            }
        } catch (Exception e) {
            LogUtil.debug(DeviceController.class, path + ": " + e);
            result.success = false;
            result.code = -1;
            result.message = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A JSON body of the name/value pairs given; null values are left out. */
    private static String json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    /** The plain (text, number, flag) public fields of a model as a JSON body. */
    private static String toJson(Object model) {
        JSONObject object = new JSONObject();
        try {
            for (Field field : model.getClass().getFields()) {
                Object value = field.get(model);
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    object.put(field.getName(), value);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }

    /** Fills the public fields of a new type object from the same-named JSON members. */
    private static Object model(JSONObject json, Class<?> type) throws Exception {
        Object model = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || json.isNull(field.getName())) {
                continue;
            }
            String name = field.getName();
            Class<?> kind = field.getType();
            if (kind == String.class) {
                field.set(model, json.getString(name));
            } else if (kind == int.class) {
                field.setInt(model, json.getInt(name));
            } else if (kind == long.class) {
                field.setLong(model, json.getLong(name));
            } else if (kind == boolean.class) {
                field.setBoolean(model, json.getBoolean(name));
            } else if (kind == List.class) {
                Type item = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                List<Object> items = new ArrayList<Object>();
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.length(); i++) {
                    items.add(item == String.class ? array.getString(i) : model(array.getJSONObject(i), (Class<?>) item));
                }
                field.set(model, items);
            } else if (kind == Map.class) {
                field.set(model, value(json.get(name)));
            }
        }
        return model;
    }

    /** JSON values as Java ones: objects as HashMaps, arrays as ArrayLists, numbers as they are. */
    private static Object value(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
