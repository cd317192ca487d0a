// Stand-in for the devices on the push broker: a switch and a meat thermometer (type 16), each an
// MQTT client (tcp://127.0.0.1:11883) that publishes its online ("0"), status ("1") and event ("2")
// records in the byte layouts MqttPushManager parses and answers the commands the app sends on "c"
// (layout in DeviceController), telling the platform stand-in what it reports (PlatformStub.report)
// as devices tell a real platform. Devices, short numbers, states and readings come from
// platform-seed.json (test class path). Also the hotspot of a device waiting to be paired: a socket
// on 127.0.0.1:19876 (ap_host/ap_port of the settings file) that reads one JSON object
// {"ssid","psw",...}, answers {"mac":"..."} (a new MAC each time) a second later, the time it takes
// to join, or nothing when it cannot join that Wi-Fi (no SSID, or a password shorter than WPA's 8
// characters), and half-closes its output.
package stubs.devices;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import stubs.platform.PlatformStub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Devices {

    public static final String BROKER = "tcp://127.0.0.1:11883";
    private static final int SWITCH = 1, CANCEL_ALARM = 2, QUERY = 3;
    private static final int TEMPERATURE = 9, ALARM = 10;

    public static final int HOTSPOT_PORT = 19876;
    private static final List<Device> devices = new ArrayList<>();
    private static final List<String> hotspotRequests = new ArrayList<>();
    private static ServerSocket hotspot;
    private static int paired;

    /** Connects every device of the seed (switches and the type-16 thermometer) and announces it. */
    public static synchronized void start() throws Exception {
        if (!devices.isEmpty()) {
            return;
        }
        try {
            connectAll();
        } catch (Exception e) {
            stop(); // whole or not at all: devices left in the list would make every later start() return at once
            throw e;
        }
    }

    private static void connectAll() throws Exception {
        JSONArray seed;
        try (InputStream in = Devices.class.getResourceAsStream("/platform-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("devices");
        }
        for (int i = 0; i < seed.length(); i++) {
            JSONObject d = seed.getJSONObject(i);
            JSONArray children = d.getJSONArray("children");
            int[] states = new int[children.length()];
            int[] readings = new int[children.length()];
            for (int n = 0; n < states.length; n++) {
                states[n] = children.getJSONObject(n).getInt("status");
                JSONObject props = d.has("multiProps") ? d.getJSONObject("multiProps").optJSONObject(String.valueOf(n + 1)) : null;
                readings[n] = props == null ? 0 : props.getInt("curr");
            }
            Device device = new Device(d.getInt("shortNum"), d.getInt("type"), d.getBoolean("online"), states, readings);
            devices.add(device);
            device.connect();
        }
        hotspot = new ServerSocket(HOTSPOT_PORT, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(Devices::serveHotspot, "hotspot-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** The JSON objects the hotspot received, oldest first. */
    public static synchronized List<String> hotspotRequests() {
        return new ArrayList<>(hotspotRequests);
    }

    /** One connection at a time: reads a JSON object up to its closing brace (newline or not). */
    private static void serveHotspot() {
        ServerSocket server = hotspot;
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int depth = 0;
                for (int b; (b = in.read()) >= 0; ) {
                    request.write(b);
                    depth += b == '{' ? 1 : b == '}' ? -1 : 0;
                    if (b == '}' && depth == 0) {
                        break;
                    }
                }
                String text = request.toString(StandardCharsets.UTF_8.name()).trim();
                synchronized (Devices.class) {
                    hotspotRequests.add(text);
                }
                JSONObject json = new JSONObject(text.isEmpty() ? "{}" : text);
                if (!json.optString("ssid").isEmpty() && json.optString("psw").length() >= 8) {
                    Thread.sleep(1000);
                    OutputStream out = socket.getOutputStream();
                    out.write((new JSONObject().put("mac", String.format("A0B1C2D3F%03X", ++paired)) + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                socket.shutdownOutput();
                // whatever else the phone sends (more states) is read until it closes its side
                while (in.read() >= 0) {
                }
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static synchronized void stop() {
        for (Device device : devices) {
            device.close();
        }
        devices.clear();
        try {
            if (hotspot != null) {
                hotspot.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The device goes online or offline (an offline device answers no command). */
    public static void setOnline(int shortNum, boolean online) {
        Device device = find(shortNum);
        device.online = online;
        device.publishOnline(true);
    }

    /** The thermometer reports one probe's reading (device code: celsius * 2 + 100). */
    public static void publishTemperature(int probe, int code) {
        Device grill = grill();
        grill.readings[probe - 1] = code;
        PlatformStub.report(grill.sn, "curr", probe, code);
        grill.publish("2", new byte[]{lo(grill.sn), hi(grill.sn), (byte) (TEMPERATURE << 4 | 1),
                (byte) (probe << 4 | code >> 8 & 0x0f), (byte) code}, true);
    }

    /** The thermometer raises alarm 1 (below minimum), 2 (above maximum) or 3 (timer) on a probe. */
    public static void publishAlarm(int probe, int alarmType) {
        Device grill = grill();
        grill.alarms[probe - 1] |= 1 << (alarmType - 1);
        grill.publishAlarms(probe, true);
    }

    /** A channel's (switch) or probe's (thermometer) current state, as the commands left it. */
    public static int state(int shortNum, int node) {
        return find(shortNum).states[node - 1];
    }

    private static synchronized Device find(int shortNum) {
        for (Device device : devices) {
            if (device.sn == shortNum) {
                return device;
            }
        }
        throw new IllegalArgumentException("no device " + shortNum);
    }

    private static synchronized Device grill() {
        for (Device device : devices) {
            if (device.type == 16) {
                return device;
            }
        }
        throw new IllegalStateException("no thermometer");
    }

    private static byte lo(int sn) {
        return (byte) sn;
    }

    private static byte hi(int sn) {
        return (byte) (sn >> 8);
    }

    private static final class Device implements MqttCallbackExtended {

        final int sn;
        final int type;
        final int[] states;
        final int[] readings;
        final int[] alarms;
        volatile boolean online;
        MqttAsyncClient client;

        Device(int sn, int type, boolean online, int[] states, int[] readings) {
            this.sn = sn;
            this.type = type;
            this.online = online;
            this.states = states;
            this.readings = readings;
            this.alarms = new int[states.length];
        }

        void connect() throws MqttException {
            client = new MqttAsyncClient(BROKER, "device-" + sn, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setAutomaticReconnect(true); // as a real device, back on the broker after it restarts
            client.connect(options).waitForCompletion();
            client.subscribe("c", 0).waitForCompletion();
            publishOnline(true);
            if (type == 16) {
                publishReadings();
            }
        }

        void close() {
            try {
                client.disconnect().waitForCompletion();
                client.close();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        /** "0": short number low byte first, then the online state in the high nibble. */
        void publishOnline(boolean wait) {
            PlatformStub.report(sn, "online", 0, online ? 1 : 0);
            publish("0", new byte[]{lo(sn), hi(sn), (byte) ((online ? 1 : 0) << 4)}, wait);
        }

        /** "1": short number, one skipped byte, then the state bit (bit 4) and the node (bits 0-3). */
        void publishStatus(int node) {
            PlatformStub.report(sn, "status", node, states[node - 1]);
            publish("1", new byte[]{lo(sn), hi(sn), 0, (byte) (states[node - 1] << 4 | node)}, false);
        }

        /** "2" type 9: every probe's reading, two bytes each: probe (high nibble) and 12-bit code. */
        void publishReadings() {
            byte[] data = new byte[3 + readings.length * 2];
            data[0] = lo(sn);
            data[1] = hi(sn);
            data[2] = (byte) (TEMPERATURE << 4 | readings.length);
            for (int i = 0; i < readings.length; i++) {
                PlatformStub.report(sn, "curr", i + 1, readings[i]);
                data[3 + i * 2] = (byte) ((i + 1) << 4 | readings[i] >> 8 & 0x0f);
                data[4 + i * 2] = (byte) readings[i];
            }
            publish("2", data, true);
        }

        /** "2" type 10: one byte for the probe, its number (high nibble) and alarm flags (bits 0-2). */
        void publishAlarms(int probe, boolean wait) {
            publish("2", new byte[]{lo(sn), hi(sn), (byte) (ALARM << 4 | 1), (byte) (probe << 4 | alarms[probe - 1])}, wait);
        }

        void publish(String topic, byte[] payload, boolean wait) {
            try {
                IMqttDeliveryToken token = client.publish(topic, payload, 0, false);
                if (wait) {
                    token.waitForCompletion();
                }
            } catch (MqttException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Commands: short number (0: all), command, device type, node, value[, text]. */
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            byte[] c = message.getPayload();
            if (c.length < 6 || !online) {
                return;
            }
            int target = (c[0] & 0xff) | (c[1] & 0xff) << 8;
            int command = c[2];
            int node = c[4];
            int value = c[5];
            if (target != sn && !(target == 0 && command == QUERY)) {
                return;
            }
            if (command == SWITCH && node >= 1 && node <= states.length) {
                states[node - 1] = value == 0 ? 0 : 1;
                publishStatus(node);
            } else if (command == CANCEL_ALARM && type == 16 && node >= 1 && node <= alarms.length) {
                if (value >= 1 && value <= 3) {
                    alarms[node - 1] &= ~(1 << (value - 1));
                }
                publishAlarms(node, false);
            } else if (command == QUERY) {
                publishOnline(false);
                for (int n = 1; n <= states.length; n++) {
                    publishStatus(n);
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
        }

        /** After a reconnect the clean session has no subscription: subscribes again and announces itself. */
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (reconnect) {
                try {
                    client.subscribe("c", 0);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                publishOnline(false);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
