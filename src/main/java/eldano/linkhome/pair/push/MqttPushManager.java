/*
 * Keeps one process-wide MQTT client over TLS to a push server whose host and port come from the
 * stored network config, with the stored access token used as the client id. connect() configures
 * the inner MqttConnection and runs it on a new thread, which connects and subscribes to nine
 * topics. messageArrived then parses JSON or packed binary payloads per topic and hands the
 * results to listeners held only by weak references. A ConnectionMonitor thread polls readiness
 * every three seconds and reports it to the connection listeners. Callers reach everything through
 * getInstance, which also restarts the monitor thread if it has stopped.
 */
package eldano.linkhome.pair.push;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import eldano.linkhome.pair.network.ConfigureNetModel;
import eldano.linkhome.pair.network.NetConfigStore;
import eldano.linkhome.pair.util.LogUtil;

import java.lang.ref.WeakReference;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttPushManager {

    /**
     * Created lazily under the class lock, so only the Context passed on the first getInstance
     * call is kept and later ones are ignored.
     */
    private static MqttPushManager instance;

    /**
     * Passed to LogUtil as the tag for every log line from this class and its inner classes.
     */
    private static Class TAG = MqttPushManager.class;
    private Context context = null;

    /**
     * Listeners are held by weak references, so one that nobody else references drops out without
     * being removed. Copy-on-write lists let the Paho callback thread and the monitor thread
     * iterate while other threads add or remove entries.
     */
    private List<WeakReference<DeviceCallback>> deviceListeners = new CopyOnWriteArrayList<WeakReference<DeviceCallback>>();
    private List<WeakReference<BreakerListener>> breakerListeners = new CopyOnWriteArrayList<WeakReference<BreakerListener>>();
    private List<WeakReference<DeviceEventListener>> lightListeners = new CopyOnWriteArrayList<WeakReference<DeviceEventListener>>();
    private List<WeakReference<ConnectionListener>> connectionListeners = new CopyOnWriteArrayList<WeakReference<ConnectionListener>>();
    /**
     * Bind and upgrade listeners are single slots: setting one replaces the previous listener, and
     * messageArrived sets the slot to null once it finds the referent gone.
     */
    private WeakReference<BindListener> bindListener = null;


    private WeakReference<PairProgressListener> upgradeListener = null;

    /**
     * Created once in the constructor and never replaced; reconnects reuse this object and only
     * swap its inner MqttClient.
     */
    private MqttConnection connection = null;

    private ConnectionMonitor monitor = null;

    /**
     * The monitor thread starts here, before any connect, so connection listeners get 0 every
     * three seconds until a connection is ready.
     */
    private MqttPushManager(Context context) {
        this.context = context;
        connection = new MqttConnection();
        monitor = new ConnectionMonitor(connection);
        new Thread(monitor).start();
    }

    /**
     * Double-checked creation of the singleton, then, under the instance's own lock, a restart of
     * the monitor thread if its loop has ended. The flag is cleared before the new thread starts
     * so that its loop actually runs.
     */
    public static MqttPushManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MqttPushManager.class) {
                if (instance == null) {
                    instance = new MqttPushManager(context);
                }
            }
        }
        synchronized (instance) {
            if (instance.monitor.stopped) {
                instance.monitor.stopped = false;
                new Thread(instance.monitor).start();
            }
        }

        return instance;
    }

    /**
     * Collects the cleared references first and then removes them in one removeAll call, so each
     * write to the copy-on-write list copies the array only once.
     */
    private <T> void purgeDeadReferences(List<WeakReference<T>> list) {
        List<WeakReference<T>> dead = new ArrayList<WeakReference<T>>();
        for (WeakReference<T> ref : list) {
            if (ref.get() == null) {
                dead.add(ref);
            }
        }
        list.removeAll(dead);
    }

    /**
     * Removes only the first entry equal to listener, so a listener added twice stays registered
     * once. Null is ignored.
     */
    private <T> void removeReference(List<WeakReference<T>> list, T listener) {
        if (listener != null) {
            WeakReference<T> match = null;
            for (WeakReference<T> reference : list) {
                // Compares referents with equals and skips cleared references, so a listener can
                // only match while it is still alive.
                if (reference.get() != null && reference.get().equals(listener)) {
                    match = reference;
                    break;
                }
            }
            if (match != null) {
                list.remove(match);
            }
        }
    }

    private String buildServerUrl() {
        ConfigureNetModel config = NetConfigStore.getConfigModel(context);
        if (config != null) {
            return "ssl://" + config.notifyServer + ":" + config.notifyPort;
        }
        return null;
    }

    private String getToken() {
        return NetConfigStore.getAccessToken(context);
    }

    /**
     * Synchronized so that two callers cannot configure the connection at once. It does nothing
     * when already ready, and only logs when the token or server is missing. Each accepted call
     * starts a new thread; MqttConnection.run makes extra threads exit while a connect is under
     * way.
     */
    public synchronized void connect() {
        if (!connection.isReady()) {
            String token = getToken();
            String server = buildServerUrl();

            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(server)) {
                LogUtil.debug(TAG, "please check token and host");
            } else {

                LogUtil.info(TAG, "token: ***");
                // The access token doubles as the MQTT client id. It only takes effect on the next
                // connectToServer.
                connection.configure(server, token);
                new Thread(connection).start();
            }
        }

    }

    /**
     * Purges cleared entries and then appends. Nothing prevents duplicates, so a listener added
     * twice receives every event twice.
     */
    public void addConnectionListener(ConnectionListener listener) {
        purgeDeadReferences(connectionListeners);
        this.connectionListeners.add(new WeakReference<ConnectionListener>(listener));
    }

    public void addDeviceListener(DeviceCallback deviceListener) {
        purgeDeadReferences(deviceListeners);
        this.deviceListeners.add(new WeakReference<DeviceCallback>(deviceListener));

    }

    /**
     * Replaces any earlier bind listener. Only one is ever notified.
     */
    public void setBindListener(BindListener bindListener) {
        this.bindListener = new WeakReference<BindListener>(bindListener);
    }

    public void addBreakerListener(BreakerListener breakerListener) {
        purgeDeadReferences(breakerListeners);
        this.breakerListeners.add(new WeakReference<BreakerListener>(breakerListener));

    }

    public void addLightListener(DeviceEventListener deviceEventListener) {
        purgeDeadReferences(lightListeners);
        this.lightListeners.add(new WeakReference<DeviceEventListener>(deviceEventListener));
    }


    public void setUpgradeListener(PairProgressListener upgradeListener) {
        this.upgradeListener = new WeakReference<PairProgressListener>(upgradeListener);
    }


    /**
     * True closes the current client and then calls connect, which builds a new one. False asks a
     * ready client to reconnect and returns; when not ready it also falls through to connect.
     */
    public void setEnabled(boolean enabled) {

        if (enabled) {
            connection.disconnect();
        } else {
            if (connection.isReady()) {
                connection.reconnect();
                return;
            }
        }
        this.connect();
    }

    /**
     * Returns false when the connection is not ready. In that case publish also starts a fresh
     * connect, but this data is not queued for it.
     */
    public boolean sendData(byte[] data) {
        return connection.publish(data);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        purgeDeadReferences(connectionListeners);
        removeReference(connectionListeners, connectionListener);
    }

    public void removeDeviceListener(DeviceCallback deviceListener) {
        purgeDeadReferences(deviceListeners);
        removeReference(deviceListeners, deviceListener);


    }

    public void removeBreakerListener(BreakerListener listener) {
        purgeDeadReferences(breakerListeners);
        removeReference(breakerListeners, listener);
    }

    public void removeLightListener(DeviceEventListener eventListener) {
        purgeDeadReferences(lightListeners);
        removeReference(lightListeners, eventListener);
    }

    /**
     * Clears whatever upgrade listener is set, whichever listener is passed. The next upgrade
     * message then finds the referent gone and nulls the slot.
     */
    public void clearUpgradeListener(PairProgressListener listener) {
        if (upgradeListener != null) {
            upgradeListener.clear();
        }
    }


    public boolean isConnected() {
        return connection.isReady();
    }

    /**
     * Only acts on a ready connection. A client that has lost its link is left in place here.
     */
    public synchronized void disconnect() {
        if (connection.isReady()) {
            connection.disconnect();
        }
    }


    /**
     * Runnable so that connect can run the blocking connect on its own thread. It is also the Paho
     * callback, so connectionLost, connectComplete and messageArrived run on Paho's threads, and
     * listeners are called there.
     */
    private class MqttConnection implements Runnable, MqttCallbackExtended {

        private MqttClient client = null;
        private String serverUri = null;
        private String clientId = null;
        /**
         * connecting is true only inside connectToServer. connected is set only after the
         * subscribe succeeds, and it is cleared by connectionLost and disconnect.
         */
        private boolean connecting = false;
        private boolean connected = false;
        /**
         * The subscribe calls pair this array with new int[9]; both lengths must stay equal if a
         * topic is added.
         */
        private final String[] topics = {"0", "1", "2", "/device/online", "/device/status", "/device/breaker/status", "/device/color/set", "/device/upgrade/result", "/device/hasbind"};

        /**
         * A single message object is reused for every publish. Payload and QoS are set again on
         * each call.
         */
        private MqttMessage outgoingMessage = new MqttMessage();


        private void configure(String uri, String clientId) {
            this.serverUri = uri;
            this.clientId = clientId;
        }

        /**
         * The local connected shadows the field: the local is this call's result, while the field
         * is what isReady reads. Both connect failures and TLS setup failures are caught, so
         * callers only see false.
         */
        private synchronized boolean connectToServer() {
            boolean connected = true;
            // A client left from an earlier connect may go on reconnecting on its own under the
            // same client id, so it is closed first.
            disconnect();
            connecting = true;
            try {
                client = new MqttClient(serverUri, clientId, null);
                // Null key and trust managers make the context use the platform's default key and
                // trust managers, so the server certificate is checked against the device's
                // trusted roots.
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                MqttConnectOptions options = new MqttConnectOptions();
                // Clean sessions mean the broker keeps no subscriptions between connections, which
                // is why connectComplete subscribes again after an automatic reconnect.
                options.setCleanSession(true);
                options.setAutomaticReconnect(true);
                // Keep-alive 120 s, connect timeout 180 s, and at most 300 messages in flight.
                options.setKeepAliveInterval(120);
                options.setConnectionTimeout(180);
                options.setSocketFactory(sslContext.getSocketFactory());
                options.setMaxInflight(300);
                // The callback is set before connecting, so messages and losses are seen from the
                // first connection onward.
                client.setCallback(this);
                // Blocks this thread until the broker answers. A failure throws MqttException,
                // which skips the subscribe and leaves the field false.
                client.connectWithResult(options).waitForCompletion();
                // A fresh int[9] is nine zeros, so every topic is subscribed at QoS 0.
                client.subscribe(topics, new int[9]);
                this.connected = true;
            } catch (MqttException e) {
                connected = false;
                e.printStackTrace();
                LogUtil.debug(TAG, e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                connected = false;
                e.printStackTrace();
                LogUtil.debug(TAG, e.getMessage());
            } catch (KeyManagementException e) {
                connected = false;
                e.printStackTrace();
                LogUtil.debug(TAG, e.getMessage());
            } finally {
                // Cleared on success and on failure, so a later run() is not blocked by a stale
                // flag.
                connecting = false;
            }
            return connected;
        }

        private void resetState() {
            connecting = false;
            connected = false;
            client = null;
        }

        /**
         * When ready, it asks Paho to reconnect the existing client, and treats the
         * already-connected reason code as done. When not ready, or when reconnect fails
         * otherwise, it goes through setEnabled(true), which closes this client and builds a new
         * one.
         */
        private void reconnect() {
            if (isReady()) {

                try {
                    client.reconnect();
                    return;
                } catch (MqttException e) {
                    // The client is already connected, so there is nothing to do.
                    if (e.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                        return;
                    }

                    e.printStackTrace();
                    LogUtil.debug(TAG, "Cannot reConnect to Server: " + e.toString());

                }
            }
            setEnabled(true);
        }

        private boolean isReady() {
            // All three conditions must hold. connectionLost clears connected, so this stays false
            // after a loss even if the client object is still present, until connectComplete sets
            // it again after an automatic reconnect.
            return client != null && connected && client.isConnected();
        }

        private boolean isConnecting() {
            return connecting;
        }

        /**
         * resetState runs even when not ready, so the client is always closed and dropped and the
         * next connect builds a new one. Synchronized like connectToServer, so a connect under way
         * ends first and is then torn down instead of being left connected with its client dropped.
         */
        private synchronized void disconnect() {
            // A graceful disconnect is only tried on a ready client. Either way, the code below
            // then closes the client forcibly.
            if (isReady()) {
                try {
                    client.disconnect();
                    this.connected = false;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            // A client that lost its link goes on reconnecting on its own (automatic reconnect)
            // under the same client id, so it is closed before the next one connects.
            if (client != null) {
                try {
                    // Quiesce time 0, disconnect timeout 0, and no DISCONNECT packet sent, so this
                    // returns at once even when the link is already down.
                    client.disconnectForcibly(0, 0, false);
                    client.close(true);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }

            resetState();

        }

        /**
         * data must hold at least one byte, because data[0] is read for the log line before the
         * loop.
         */
        public boolean publish(byte[] data) {

            String bytes = data[0] + " ";
            for (byte b : data) {
                bytes += b + " ";
            }
            LogUtil.debug(TAG, "push code " + bytes);

            if (isReady()) {
                try {
                    outgoingMessage.setPayload(data);
                    outgoingMessage.setQos(0);
                    // Publishes on topic "c" at QoS 0, so true only means the client accepted the
                    // message, not that it was delivered.
                    client.publish("c", outgoingMessage);
                    return true;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else {
                // A call made while not ready starts a fresh connect on a background thread and
                // still returns false.
                setEnabled(true);
            }
            return false;
        }

        @Override
        public void connectionLost(Throwable cause) {
            // Clearing connected first makes isReady false at once, so publish and the monitor see
            // the loss before automatic reconnect finishes.
            this.connected = false;
            for (WeakReference<ConnectionListener> ref : connectionListeners) {
                // Listeners receive 0 with the cause text. The monitor also reports 0 on its next
                // poll.
                if (ref.get() != null)
                    ref.get().onConnectionChanged(0, cause.toString());
            }
            LogUtil.debug(TAG, "mqtt connect lost,cause by " + cause.toString());
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            // An automatic reconnect starts a clean session, so the topics are subscribed again.
            if (reconnect) {
                try {
                    client.subscribe(topics, new int[9]);
                    this.connected = true;
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

            LogUtil.info(TAG, "send mgs Complete");
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {

            // Topics are matched ignoring case, and unmatched topics are dropped. JSON topics pass
            // -1 as the serial number, while binary topics pass null as the id. The upgrade
            // payload must have "id" and a boolean "upgrade". Any exception, including one thrown
            // by the listener, is caught and logged.
            if (topic.equalsIgnoreCase("/device/upgrade/result")) {
                if (upgradeListener == null || upgradeListener.get() == null) {
                    upgradeListener = null;
                    return;
                }
                String data = new String(message.getPayload());
                try {
                    JSONObject object = new JSONObject(data);
                    String id = object.getString("id");
                    boolean status = object.getBoolean("upgrade");

                    PairProgressListener listener = upgradeListener.get();
                    listener.onUpgradeResult(id, status);


                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.debug(TAG, "topic:" + topic + ",data not jsonObject :" + data);
                }
            } else if (topic.equalsIgnoreCase("/device/breaker/status")) {
                String data = new String(message.getPayload());
                try {
                    JSONObject object = new JSONObject(data);
                    // Missing "id" or an integer "status" throws JSONException, which is logged,
                    // and no listener is called.
                    String id = object.getString("id");
                    Integer status = object.getInt("status");

                    LogUtil.debug(TAG, "topic:" + " ,deviceId:" + id + " ,status:" + status);

                    for (WeakReference<BreakerListener> ref : breakerListeners) {
                        if (ref.get() != null)
                            ref.get().onBreakerStatus(id, -1, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.debug(TAG, "topic:" + topic + ",data not jsonObject :" + data);

                }

            } else if (topic.equalsIgnoreCase("/device/color/set")) {
                String data = new String(message.getPayload());
                // ColorParams leaves deviceId null unless exactly four fields were parsed, so
                // malformed text reaches no listener. Channel 0 and the values {color, brightness}
                // are passed.
                ColorParams light = new ColorParams(data);
                LogUtil.debug(TAG, "topic:" + topic + " ,deviceId:" + light.deviceId + ",type:" + light.type + ", color:" + light.color + ",brightness:" + light.brightness);

                if (light.deviceId != null) {

                    for (WeakReference<DeviceEventListener> ref : lightListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceEvent(light.deviceId, -1, 0, light.type, new int[]{light.color, light.brightness});
                    }

                }

            } else if (topic.equalsIgnoreCase("/device/status")) {
                String data = new String(message.getPayload());
                try {
                    LogUtil.info(TAG, "arrived message with topic:" + topic);
                    JSONObject object = new JSONObject(data);
                    // All four keys are required; nodeId arrives as a string and is converted to
                    // an int for the callback.
                    String id = object.getString("id");
                    Integer status = object.getInt("status");
                    String nodeId = object.getString("nodeId");
                    int nodeStatus = object.getInt("nodeStatus");

                    for (WeakReference<DeviceCallback> ref : deviceListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceStatus(id, -1, status, (nodeId == null ? 0 : Integer.valueOf(nodeId)), nodeStatus);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.info(TAG, "topic:" + topic + ",data not jsonObject :" + data);

                }

            } else if (topic.equalsIgnoreCase("/device/online")) {
                String data = new String(message.getPayload());
                try {
                    JSONObject object = new JSONObject(data);
                    String id = object.getString("id");
                    // The online state is read as an int from "online" and passed to
                    // onDeviceOnline.
                    Integer status = object.getInt("online");
                    LogUtil.info(TAG, "arrived message with topic:" + topic + ",online:" + status);

                    for (WeakReference<DeviceCallback> ref : deviceListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceOnline(id, -1, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LogUtil.debug(TAG, "topic:" + topic + ",data not jsonObject :" + data);

                }

            } else if (topic.equalsIgnoreCase("0")) {//ONLINE
                int index = 0;
                byte[] payload = message.getPayload();
                if (payload == null || payload.length < 3) {
                    LogUtil.debug(TAG, "topic:" + topic + ",payload too short");
                    return;
                }
                // Bytes 0 and 1 form a little-endian 16-bit serial: {0x34, 0x12, 0x10} gives sn
                // 0x1234 = 4660.
                int sn = (payload[index++] & 0xff) | (payload[index++] & 0xff) << 8;
                // The signed byte is shifted, so byte 2 of 0x10 gives ol 1, but 0x90 gives -7
                // after sign extension.
                int ol = payload[index++] >> 4;

                LogUtil.info(TAG, String.format("ONLINE(0) SN:%s,OL:%s", sn, ol));

                for (WeakReference<DeviceCallback> ref : deviceListeners) {
                    if (ref.get() != null)
                        ref.get().onDeviceOnline(null, sn, ol);
                }

            } else if (topic.equalsIgnoreCase("1")) {//STATUS
                int index = 0;
                byte[] payload = message.getPayload();
                LogUtil.debug(TAG, "s rec data:" + payload.length);
                // At least four bytes are needed because the fields come from bytes 0, 1 and 3.
                if (payload.length < 4) {
                    LogUtil.debug(TAG, "topic:" + topic + ",payload too short");
                    return;
                }

                int sn = (payload[index++] & 0xff) | (payload[index++] & 0xff) << 8;
                index++;//跳过一个字节
                // Byte 3 of 0x13 gives ch 3 and s 1.
                int v = payload[index++];//下一个字节含有通道数目和状态位
                int ch = v & 0x0f;//得出通道数目
                int s = v >> 4 & 0x01;//有无状态位

                LogUtil.info(TAG, String.format("STATUS(1) SN:%s,NI:%s,S:%s", sn, ch, s));


                for (WeakReference<DeviceCallback> ref : deviceListeners) {
                    // s is passed both as the status and as the node status, and ch takes the node
                    // position.
                    if (ref.get() != null)
                        ref.get().onDeviceStatus(null, sn, s, ch, s);
                }


            } else if (topic.equalsIgnoreCase("2")) {//LIGHT
                int index = 0;
                byte[] payload = message.getPayload();
                if (payload == null || payload.length < 4) {
                    LogUtil.debug(TAG, "topic:" + topic + ",payload too short");
                    return;
                }
                // Same little-endian serial as topic "0". The mask on the type below keeps it in 0
                // to 15 even when byte 2 is negative.
                int sn = (payload[index++] & 0xff) | (payload[index++] & 0xff) << 8;//得到sn号
                int v = payload[index++];//下一个字节含有类型位和通道数目
                int ch = v & 0x0f;//得出通道数目
                int type = (v >> 4) & 0x0f;//类型位

                // Byte 3, read as an unsigned value 0 to 255, is the first value for every type
                // that uses it.
                int v1 = payload[index++] & 0xff;//数值1

                if (type == 4) {

                    if (payload.length < 9) {
                        LogUtil.debug(TAG, "topic:" + topic + ",payload too short");
                        return;
                    }

                    // Bytes 4 to 7 are taken as alpha, red, green and blue in that order, which is
                    // why nine bytes are required. Byte 8 is an extra unsigned value.
                    int c1 = Color.argb(payload[4] & 0xff, payload[5] & 0xff, payload[6] & 0xff, payload[7] & 0xff);//色彩值
                    int c2 = payload[8] & 0xff;

                    for (WeakReference<DeviceEventListener> ref : lightListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceEvent(null, sn, ch, type, new int[]{v1, c1, c2});
                    }

                    LogUtil.info(TAG, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s,V2:%s,V3:%s", sn, ch, type, v1, c1, c2));

                } else if (type == 1 || type == 7 || type == 8) {

                    for (WeakReference<DeviceEventListener> ref : lightListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceEvent(null, sn, ch, type, new int[]{v1});
                    }
                    LogUtil.info(TAG, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s", sn, ch, type, v1));

                } else if (type == 9) {//温度记录
                    // Reading i occupies bytes 3+2i and 4+2i, so ch readings need ch*2+3 bytes.
                    // With ch 0 an empty array is still delivered.
                    if (payload.length < ch * 2 + 3) {
                        LogUtil.debug(TAG, "topic:" + topic + ",payload too short");
                        return;
                    }
                    int[] data = new int[ch * 2];

                    String readings = "";

                    for (int i = 0; i < ch; i++) {
                        int index0 = i * 2, index1 = index0 + 1;
                        int offset = index1 + 2;
                        int v_temperature_h = payload[offset++] & 0xff;
                        int v_temperature_l = payload[offset] & 0xff;

                        int ni = (v_temperature_h >> 4) & 0x0f;
                        // The high nibble of the first byte is the circuit number, and the
                        // remaining 12 bits are the value: bytes 0x21, 0x2C give ni 2 and t 0x12C
                        // = 300.
                        int t = (v_temperature_h & 0x0f) << 8 | v_temperature_l;

                        data[index0] = ni;//回路号
                        // Listeners receive the pairs flattened as [ni0, t0, ni1, t1, ...].
                        data[index1] = t;//温度

                        readings = i == ch - 1 ? String.format("%s,NI:%s T:%s", readings, ni, t) : String.format("%s,NI:%s T:%s | ", readings, ni, t);
                    }

                    for (WeakReference<DeviceEventListener> ref : lightListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceEvent(null, sn, ch, type, data);
                    }
                    LogUtil.info(TAG, String.format("Temperature SN:%s,count:%s,A:%s vs:[%s]", sn, ch, type, readings));

                } else if (type == 10) {//主动上报告警
                    // Every byte from index 3 on describes one circuit, and ch is not used. A
                    // single array is reused for all callbacks and changed between them, so a
                    // listener that keeps it sees later values.
                    int[] alarm = new int[1];

                    //逐字节读取回路状态
                    for (int i = 3; i < payload.length; i++) {

                        int ni = (payload[i] >> 4) & 0x0f;
                        int flags = payload[i] & 0x0f;
                        // Each set flag gives a separate callback in the order bit 1 → 1, bit 2 →
                        // 2, bit 4 → 3. Byte 0x35 gives ni 3 and flags 5, so alarm 1 and then
                        // alarm 3 are sent. Flags of 8 alone send nothing but are still logged.
                        if (flags != 0) {//判断状态
                            boolean over = (flags & 2) != 0;
                            boolean electric = (flags & 4) != 0;
                            boolean protect = (flags & 1) != 0;

                            if (protect) {
                                alarm[0] = 1;
                                for (WeakReference<DeviceEventListener> ref : lightListeners) {
                                    if (ref.get() != null)
                                        ref.get().onDeviceEvent(null, sn, ni, type, alarm);
                                }
                            }

                            if (over) {
                                alarm[0] = 2;
                                for (WeakReference<DeviceEventListener> ref : lightListeners) {
                                    if (ref.get() != null)
                                        ref.get().onDeviceEvent(null, sn, ni, type, alarm);
                                }
                            }

                            if (electric) {
                                alarm[0] = 3;
                                for (WeakReference<DeviceEventListener> ref : lightListeners) {
                                    if (ref.get() != null)
                                        ref.get().onDeviceEvent(null, sn, ni, type, alarm);
                                }
                            }


                            LogUtil.info(TAG, String.format("Temperature Warn SN:%s,NI:%s,A:%s,V:%s, src(%s)", sn, ni, type, alarm[0], payload[i]));
                        }

                    }


                } else {
                    int c2;
                    // A 7-byte payload replaces v1 with the ARGB color from bytes 3 to 6, with c2
                    // -1. Longer payloads keep v1 and take c2 as the color from bytes 4 to 7. Five
                    // or six bytes give c2 from byte 4, and four bytes give -1.
                    if (payload.length == 7) {
                        v1 = Color.argb(payload[3] & 0xff, payload[4] & 0xff, payload[5] & 0xff, payload[6] & 0xff);
                        c2 = -1;
                    } else if (payload.length > 7) {
                        c2 = Color.argb(payload[4] & 0xff, payload[5] & 0xff, payload[6] & 0xff, payload[7] & 0xff);
                    } else if (payload.length >= 5) {
                        c2 = payload[4] & 0xff;
                    } else {
                        c2 = -1;
                    }

                    for (WeakReference<DeviceEventListener> ref : lightListeners) {
                        if (ref.get() != null)
                            ref.get().onDeviceEvent(null, sn, ch, type, new int[]{v1, c2});
                    }

                    LogUtil.info(TAG, String.format("LIGHT(2) SN:%s,NI:%s,A:%s,V:%s,V2:%s", sn, ch, type, v1, c2));
                }

            } else if (topic.equalsIgnoreCase("/device/hasbind")) {
                // The raw payload text is passed on as is. If no live listener is set, the slot is
                // cleared and the message is dropped.
                String data = new String(message.getPayload());
                if (bindListener != null && bindListener.get() != null) {
                    bindListener.get().onBindResult(data);
                } else {
                    bindListener = null;
                }
            }
        }


        @Override
        public synchronized void run() {

            // Every connect() starts a new thread. This check, made under the lock that a connect
            // under way holds, makes the extra threads exit without connecting again.
            if (!isReady() && !isConnecting()) {
                // connectToServer locks the same object again, which is allowed because Java
                // monitors are reentrant.
                boolean isConnect = connectToServer();
                LogUtil.info(TAG, isConnect ? "mqtt connect success" : "mqtt connect failed");
            } else {
                LogUtil.info(TAG, "mqtt  is connecting");
            }
        }
    }

    /**
     * Reports the current state to every connection listener on every poll, not only on changes,
     * so listeners get repeated 1s or 0s every three seconds.
     */
    private class ConnectionMonitor implements Runnable {

        boolean stopped = false;
        boolean online = true;
        /**
         * The monitor holds the connection only weakly. When the reference is cleared, the loop
         * ends, and getInstance can then start a new thread.
         */
        WeakReference<MqttConnection> connectionRef;

        ConnectionMonitor(MqttConnection connection) {
            connectionRef = new WeakReference<MqttConnection>(connection);
        }

        @Override
        public void run() {
            while (!stopped) {
                try {
                    Thread.sleep(3000);
                    if (connectionRef.get() != null) {
                        online = connectionRef.get().isReady();
                        for (WeakReference<ConnectionListener> ref : connectionListeners) {
                            if (ref.get() != null)
                                ref.get().onConnectionChanged(online ? 1 : 0, "");
                        }
                    } else {
                        stopped = true;
                    }
                } catch (InterruptedException e) {
                    // An interrupt only logs and the loop continues; only the stopped flag ends
                    // it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses color text into a device id, color, brightness and type. D and T are removed, and C,
     * L and W become commas. For example "D7C255L50W2" becomes "7,255,50,2", which gives deviceId
     * "7", color opaque blue (rgb 255), brightness 50 and type 2.
     */
    private class ColorParams {

        String deviceId;
        int type = 0;
        int color = 0;

        int brightness = 0;

        private ColorParams(String params) {

            if (!TextUtils.isEmpty(params)) {
                // Every occurrence is replaced, so these letters cannot appear inside a value.
                params = params.replace("D", "");
                params = params.replace("T", "");
                params = params.replace("C", ",");
                params = params.replace("L", ",");
                params = params.replace("W", ",");

                String[] colorParam = params.split(",");
                if (colorParam.length == 4) {
                    deviceId = colorParam[0];
                    int rgb = Integer.valueOf(colorParam[1]);
                    // The decimal RGB is split into its three bytes and given full alpha: 16711680
                    // is 0xFF0000, which gives opaque red.
                    color = Color.argb(255, rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);

                    brightness = Integer.valueOf(colorParam[2]);
                    type = Integer.valueOf(colorParam[3]);
                }
            }

        }

    }


}
