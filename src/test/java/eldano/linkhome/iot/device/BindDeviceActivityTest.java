/*
 * Tests the device binding screen against the platform and device services started by StubEnv.
 * Static helpers fake the Wi-Fi connection through the shadow ConnectivityManager and WifiManager.
 * They also build the bind intent for type m5, skip started intents that name no component, and
 * run the pairing animation activity to its end so its result can be fed back. The tests cover a
 * full bind that ends in a rename and registration in the given room, the refusals and pairing
 * result codes, and a typed password that must survive a recreate.
 */
package eldano.linkhome.iot.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceType;
import eldano.linkhome.model.Room;
import eldano.sinde.baselibrary.base.MessageDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceActivityTest {

    /**
     * A null ssid clears the active network and returns, which simulates no connection. Otherwise
     * it sets a connected TYPE_WIFI network, an empty DhcpInfo and a connection info that carries
     * the given SSID and BSSID.
     */
    public static void joinWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ssid == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (ssid == null) {
            return;
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The next activity started, past the permission requests. */
    public static Intent started(Activity activity) {
        Intent next;
        // Removes started intents until one names a component, so implicit intents are dropped. It
        // returns null when none is left. Each call consumes what it reads, so a later call never
        // sees the same intent again.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /**
     * The room extra is added only for a non-null room.
     */
    public static Intent bindIntent(Room room) {
        DeviceType type = new DeviceType();
        type._id = "m5";
        type.title = "Smart light";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindDeviceActivity.class).putExtra("deviceType", type);
        return room == null ? intent : intent.putExtra("room", room);
    }

    /** Pairs over the hotspot and returns its result the way BindDeviceActivity receives it. */
    private static void pair(BindDeviceActivity bind) throws Exception {
        Intent request = started(bind);
        assertEquals(BindDeviceAnimationActivity.class.getName(), request.getComponent().getClassName());
        // The animation activity is built from the same request intent and left to finish by
        // itself. waitFor polls up to 200 times, idling the main looper and sleeping 50 ms between
        // checks.
        BindDeviceAnimationActivity anim = Robolectric.buildActivity(BindDeviceAnimationActivity.class, request).setup().get();
        assertTrue(StubEnv.waitFor(anim::isFinishing));
        // Delivers the animation's own result code and intent to the bind screen under the
        // original request.
        shadowOf(bind).receiveResult(request, shadowOf(anim).getResultCode(), shadowOf(anim).getResultIntent());
    }

    /** Job 20: current Wi-Fi and saved password shown, pairing gives the MAC, rename registers the device. */
    @Test
    public void bindPairsAndRegisters() throws Exception {
        StubEnv.login();
        joinWifi("HomeNet", "11:22:33:44:55:66");
        // Saves a password for HomeNet before the screen opens, so the password field is prefilled
        // for that network.
        AppContext.Companion.getInstance().bindWifi("HomeNet", "secret123");
        Room room = new Room();
        room._id = "r2";
        room.title = "Kitchen";
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class, bindIntent(room)).setup().get();
        assertEquals("HomeNet", ((TextView) bind.findViewById(R.id.tv1)).getText().toString());
        assertEquals("secret123", ((EditText) bind.findViewById(R.id.et1)).getText().toString());

        // tv2 starts pairing, and pair then carries it through the animation screen.
        bind.findViewById(R.id.tv2).performClick();
        pair(bind);
        Intent[] next = new Intent[1];
        // The array cell lets the lambda keep the intent it found, since started consumes every
        // intent it reads and a second call would not return it.
        assertTrue(StubEnv.waitFor(() -> (next[0] = started(bind)) != null));
        Intent rename = next[0];
        assertEquals(RenameDeviceActivity.class.getName(), rename.getComponent().getClassName());
        Device device = (Device) rename.getSerializableExtra("device");
        // The deviceId must begin with the fixed prefix shown, and roomId must come from the room
        // extra r2.
        assertTrue(device.deviceId.startsWith("A0B1C2D3F"));
        assertEquals("r2", device.roomId);

        RenameDeviceActivity r = Robolectric.buildActivity(RenameDeviceActivity.class, rename).setup().get();
        ((EditText) r.findViewById(R.id.et1)).setText("Desk light");
        r.findViewById(R.id.tv1).performClick();
        assertTrue(StubEnv.waitFor(() -> StubEnv.nextActivity(r) == MainActivity.class));
        boolean registered = false;
        for (Device d : DeviceController.getInstance(bind).getDevices(null, "r2").data) {
            // The device counts as registered only when a single entry in room r2 matches on id,
            // on the new title and on type 18 together.
            registered |= d.deviceId.equals(device.deviceId) && d.title.equals("Desk light") && d.type == 18;
        }
        assertTrue(registered);
    }

    /** No Wi-Fi and an empty password are refused; pairing failure (-4) and cancel (-3) each tell so. */
    @Test
    public void refusalsAndPairingCodes() throws Exception {
        StubEnv.login();
        joinWifi(null, null);
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class, bindIntent(null)).setup().get();
        bind.findViewById(R.id.tv2).performClick();
        // A condition that is true at once makes waitFor idle the main looper a single time, which
        // flushes posted UI work.
        StubEnv.waitFor(() -> true);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        // With no Wi-Fi, a MessageDialog is shown and no screen is started.
        assertEquals(null, started(bind));

        joinWifi("Cafe", "66:55:44:33:22:11");
        ActivityController<BindDeviceActivity> c = Robolectric.buildActivity(BindDeviceActivity.class, bindIntent(null)).setup();
        BindDeviceActivity b = c.get();
        b.findViewById(R.id.tv2).performClick();
        // Connected, but with an empty password field, the click starts nothing.
        assertEquals(null, started(b));

        ((EditText) b.findViewById(R.id.et1)).setText("short");
        b.findViewById(R.id.tv2).performClick();
        // With this password the pairing run ends in failure, which the screen reports with the
        // bind_failed toast.
        pair(b);
        StubEnv.waitFor(() -> true);
        assertEquals(b.getString(R.string.bind_failed), StubEnv.toast());

        ((EditText) b.findViewById(R.id.et1)).setText("long enough");
        b.findViewById(R.id.tv2).performClick();
        Intent request = started(b);
        BindDeviceAnimationActivity anim = Robolectric.buildActivity(BindDeviceAnimationActivity.class, request).setup().get();
        // tv2 on the animation screen cancels with result code -3, which is passed on to the bind
        // screen; the cancel toast follows and nothing is started.
        anim.findViewById(R.id.tv2).performClick();
        assertEquals(-3, shadowOf(anim).getResultCode());
        shadowOf(b).receiveResult(request, -3, null);
        StubEnv.waitFor(() -> true);
        assertEquals(b.getString(R.string.device_bind_cancel), StubEnv.toast());
        assertEquals(null, started(b));
    }

    /** The password typed survives the screen being rebuilt while pairing runs. */
    @Test
    public void passwordKeptWhenRebuilt() throws Exception {
        StubEnv.login();
        joinWifi("HomeNet", "11:22:33:44:55:66");
        ActivityController<BindDeviceActivity> c = Robolectric.buildActivity(BindDeviceActivity.class, bindIntent(null)).setup();
        ((EditText) c.get().findViewById(R.id.et1)).setText("secret123");
        c.get().findViewById(R.id.tv2).performClick();
        Intent request = started(c.get());
        // recreate() destroys and rebuilds the activity, so the result goes to the new instance b
        // under the request taken from the old one. A started screen then shows the rebuilt one
        // still went on with the bind.
        BindDeviceActivity b = c.recreate().get();
        shadowOf(b).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("mac", "A0B1C2D3F0AA"));
        assertTrue(StubEnv.waitFor(() -> started(b) != null));
    }
}
