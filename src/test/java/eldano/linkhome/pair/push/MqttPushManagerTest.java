/*
 * Robolectric tests of the MQTT push channel run against a local broker and simulated devices from
 * the stub packages. Device, light-event and breaker callbacks each append one formatted line to
 * events. add and has guard that list with the test's monitor, because the MQTT client delivers
 * callbacks on its own threads while the test polls. The two connection tests work through
 * DeviceController: they toggle device nodes, watch the pushes come back, and force drops by
 * restarting the broker or by taking over the client id. The decoding test feeds messageArrived
 * directly on the connection object, reached by reflection through field, and compares the whole
 * ordered list of events.
 */
package eldano.linkhome.pair.push;

import android.view.View;
import android.widget.TextView;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.MainActivityTest;
import eldano.linkhome.iot.StubEnv;
import stubs.broker.Broker;
import stubs.devices.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class MqttPushManagerTest {

    /**
     * Written from listener threads and polled by waits, so the polling code touches it only
     * through the synchronized add and has.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Writes each callback as a space-separated line; binary-topic pushes report a null id, which
     * the expected strings depend on.
     */
    private final DeviceCallback deviceCallback = new DeviceCallback() {
        @Override
        public void onDeviceOnline(String id, int shortNum, int online) {
            add("online " + id + " " + shortNum + " " + online);
        }

        @Override
        public void onDeviceStatus(String id, int shortNum, int status, int nodeId, int nodeStatus) {
            add("status " + id + " " + shortNum + " " + status + " " + nodeId + " " + nodeStatus);
        }
    };

    /**
     * Arrays.toString formats the data, so a push reads, for example, "event null 4661 1 9 [3,
     * 300]".
     */
    private final DeviceEventListener eventListener = new DeviceEventListener() {
        @Override
        public void onDeviceEvent(String id, int shortNum, int count, int type, int[] data) {
            add("event " + id + " " + shortNum + " " + count + " " + type + " " + Arrays.toString(data));
        }
    };

    private synchronized void add(String event) {
        events.add(event);
    }

    private synchronized boolean has(String event) {
        return events.contains(event);
    }

    @Test
    public void connectsOverTlsDeliversDevicePushesAndSendsCommands() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(AppApplication.Companion.getInstance());
        controller.setDeviceCallback(deviceCallback);
        controller.addDeviceEventListener(eventListener);
        assertTrue("push channel connected", StubEnv.waitFor(controller::isConnected));
        // The client must be connected over ssl to the loopback broker; startsWith lets anything
        // follow the port.
        assertTrue(connectionUri().startsWith("ssl://127.0.0.1:18883"));

        // The node's current state is read first so the test can flip it to 1 - before and then
        // restore it, leaving the shared simulated device as it found it: from 0 it sets 1 and
        // then 0 again.
        int before = Devices.state(4660, 2);
        assertTrue(controller.control(0, 4660, 2, 1 - before));
        assertTrue(StubEnv.waitFor(() -> Devices.state(4660, 2) == 1 - before));
        // The push for the change carries the new value as both status and nodeStatus, with node 2
        // and short number 4660.
        assertTrue(StubEnv.waitFor(() -> has("status null 4660 " + (1 - before) + " 2 " + (1 - before))));
        controller.control(0, 4660, 2, before);
        assertTrue(StubEnv.waitFor(() -> Devices.state(4660, 2) == before));

        // 0x12C is 300; the matching event comes from short number 4661 with count 1, type 9 and
        // data [3, 300].
        Devices.publishTemperature(3, 0x12C);
        assertTrue(StubEnv.waitFor(() -> has("event null 4661 1 9 [3, 300]")));
        Devices.setOnline(4660, true);
        assertTrue(StubEnv.waitFor(() -> has("online null 4660 1")));

        // the broker drops everyone and is back at once: one client connects, the banner clears, messages flow
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Restarting the broker drops every client. The MainActivity built above must show a
        // banner that ends up GONE once the channel is back.
        Broker.stop();
        Broker.start();
        TextView[] banner = new TextView[1];
        // The one-element array lets the lambda keep the banner it found for the later wait.
        assertTrue(StubEnv.waitFor(() -> (banner[0] = MainActivityTest.banner(main)) != null));
        assertTrue(StubEnv.waitFor(controller::isConnected));
        assertTrue(StubEnv.waitFor(() -> controller.isConnected() && banner[0].getVisibility() == View.GONE));
        // For about four seconds, 40 checks 100 ms apart, the channel must stay up. Two clients
        // sharing the client id would knock each other off, as drop shows.
        for (int i = 0; i < 40; i++) {
            assertTrue("push channel stays up", controller.isConnected());
            Thread.sleep(100);
        }
        assertTrue(controller.control(0, 4660, 3, 1));
        assertTrue(StubEnv.waitFor(() -> has("status null 4660 1 3 1")));
        controller.control(0, 4660, 3, 0);
        assertTrue(StubEnv.waitFor(() -> Devices.state(4660, 3) == 0));
        assertTrue(StubEnv.waitFor(() -> has("status null 4660 0 3 0")));
    }

    @Test
    public void comesBackOnItsOwnAfterADropAndClosesAClientItReplaces() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(AppApplication.Companion.getInstance());
        controller.setDeviceCallback(deviceCallback);
        MqttPushManager push = MqttPushManager.getInstance(AppApplication.Companion.getInstance());
        // no screen of an earlier test restarts the channel on a drop
        ((List<?>) field(push, "connectionListeners")).clear();
        assertTrue(StubEnv.waitFor(controller::isConnected));
        // The underlying MqttClient is kept so the end of the test can show that it was closed
        // once replaced.
        MqttClient client = (MqttClient) field(field(push, "connection"), "client");
        // With no listeners left, only the client's automatic reconnect can bring the channel back
        // after this drop.
        drop(controller);
        assertTrue("back by the automatic reconnect", StubEnv.waitFor(controller::isConnected));
        assertTrue(controller.control(0, 4660, 3, 1));
        assertTrue(StubEnv.waitFor(() -> has("status null 4660 1 3 1")));
        controller.control(0, 4660, 3, 0);
        assertTrue(StubEnv.waitFor(() -> has("status null 4660 0 3 0")));

        // a connect while the dropped client retries on its own closes that client
        drop(controller);
        // reconnect(false) connects a new client while the dropped one is still retrying by
        // itself. The old client must end up closed, so its own reconnect throws
        // REASON_CODE_CLIENT_CLOSED.
        controller.reconnect(false);
        assertTrue(StubEnv.waitFor(controller::isConnected));
        try {
            client.reconnect();
            fail();
        } catch (MqttException e) {
            assertEquals(MqttException.REASON_CODE_CLIENT_CLOSED, e.getReasonCode());
        }
    }

    /** The broker drops the push channel when another client connects with its client id. */
    private static void drop(DeviceController controller) throws Exception {
        // The controller's token is the push channel's client id. A null persistence gives the
        // second client no message store.
        MqttClient other = new MqttClient(Devices.BROKER, controller.getToken(), null);
        other.connect();
        // Waiting for the disconnect confirms the drop happened before the second client
        // disconnects and closes, which frees the id for the channel.
        assertTrue(StubEnv.waitFor(() -> !controller.isConnected()));
        other.disconnect();
        other.close();
    }

    @Test
    public void messageArrivedDecodesEachTopicLayout() throws Exception {
        // No connection is needed here: listeners go straight onto the push manager, and messages
        // are fed to its callback by hand.
        MqttPushManager push = MqttPushManager.getInstance(AppApplication.Companion.getInstance());
        push.addDeviceListener(deviceCallback);
        push.addLightListener(eventListener);
        BreakerListener breaker = new BreakerListener() {
            @Override
            public void onBreakerStatus(String id, int shortNum, int status) {
                add("breaker " + id + " " + shortNum + " " + status);
            }
        };
        BindListener bind = data -> add("bind " + data);
        push.addBreakerListener(breaker);
        push.setBindListener(bind);
        // The object in the manager's connection field is itself the MqttCallback, so payloads can
        // be delivered without a broker.
        MqttCallback callback = (MqttCallback) field(push, "connection");

        // In the binary topics the first two bytes are the short number, low byte first: 0x34,
        // 0x92 gives 0x9234, which is 37428, and 0x34, 0x12 gives 4660.
        arrive(callback, "0", 0x34, 0x92, 0x10);                  // short number 0x9234, online
        arrive(callback, "1", 0x34, 0x12, 0, 0x13);               // node 3 on
        // A payload too short for its topic must produce no callback; the expected list has no
        // line for it.
        arrive(callback, "1", 0x34, 0x12, 0);                     // too short: dropped
        arrive(callback, "2", 0x35, 0x12, 0x92, 0x11, 0x2C, 0x20, 0x96); // probes 1: 300, 2: 150
        arrive(callback, "2", 0x35, 0x12, 0x92, 0x11, 0x2C, 0x20);       // second probe cut: dropped
        arrive(callback, "2", 0x35, 0x12, 0xA1, 0x25);           // probe 2 alarms 1 and 3
        arrive(callback, "2", 0x34, 0x12, 0x12, 7);              // type 1, value 7
        arrive(callback, "2", 0x34, 0x12, 0x41, 9, 0xFF, 1, 2, 3, 4); // type 4: value, colour, extra
        // JSON topics carry a string id and report the short number as -1; the nodeId sent as the
        // string "2" arrives as the int 2.
        callback.messageArrived("/device/online", new MqttMessage("{\"id\":\"d1\",\"online\":0}".getBytes()));
        callback.messageArrived("/device/status", new MqttMessage("{\"id\":\"d1\",\"status\":1,\"nodeId\":\"2\",\"nodeStatus\":1}".getBytes()));
        callback.messageArrived("/device/breaker/status", new MqttMessage("{\"id\":\"b1\",\"status\":2}".getBytes()));
        callback.messageArrived("/device/color/set", new MqttMessage("D5C255L50W2".getBytes()));
        callback.messageArrived("/device/hasbind", new MqttMessage("A0B1".getBytes()));
        // A payload that is not JSON must be ignored without an exception escaping messageArrived,
        // and it adds no event.
        callback.messageArrived("/device/status", new MqttMessage("not json".getBytes()));

        // The whole list is compared in order, so any line from a dropped payload, or lines out of
        // order, fail the test.
        assertEquals(Arrays.asList(
                "online null 37428 1",
                "status null 4660 1 3 1",
                "event null 4661 2 9 [1, 300, 2, 150]",
                "event null 4661 2 10 [1]",
                "event null 4661 2 10 [3]",
                "event null 4660 2 1 [7]",
                "event null 4660 1 4 [9, " + android.graphics.Color.argb(0xFF, 1, 2, 3) + ", 4]",
                "online d1 -1 0",
                "status d1 -1 1 2 1",
                "breaker b1 -1 2",
                "event 5 -1 0 2 [" + android.graphics.Color.argb(255, 0, 0, 255) + ", 50]",
                "bind A0B1"), events);
    }

    /**
     * Narrowing each int to a byte lets values above 0x7F, such as 0x92, be written without casts.
     */
    private static void arrive(MqttCallback callback, String topic, int... bytes) throws Exception {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (byte) bytes[i];
        }
        callback.messageArrived(topic, new MqttMessage(payload));
    }

    private static String connectionUri() throws Exception {
        Object connection = field(MqttPushManager.getInstance(AppApplication.Companion.getInstance()), "connection");
        return ((org.eclipse.paho.client.mqttv3.MqttClient) field(connection, "client")).getServerURI();
    }

    /**
     * Reads a field declared on the owner's own class, not an inherited one, by reflection. It is
     * public because PairHelperTest uses it to clear the manager's listeners.
     */
    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
