/*
 * Registers a device on the platform with a unique id, opens the firmware screen for it and
 * presses tv2. The version label must change from 2.0.0 to 2.1.0, a success toast must show, and
 * the platform's record must hold the new firmware. The device is deleted in finally whether or
 * not the assertions pass, so later tests see an unchanged device list.
 */
package eldano.linkhome.iot.device.firmware;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateActivityTest {

    /** Job 26: the firmware screen shows the device's version and upgrades it to the platform's newest. */
    @Test
    public void upgradesFirmware() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        // The nanoTime suffix gives each run a distinct device id, so registration does not meet a
        // device left from an earlier run.
        temp.deviceId = "FIRM" + System.nanoTime();
        temp.modelId = "m1";
        // registerDevice returns the stored device, whose _id the screen, the later lookup and the
        // deletion all use.
        temp = controller.registerDevice(temp).data;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceUpdateActivity.class).putExtra("device", temp);
            DeviceUpdateActivity a = Robolectric.buildActivity(DeviceUpdateActivity.class, intent).setup().get();
            TextView version = a.findViewById(R.id.tv1);
            String label = a.getString(R.string.device_firmware_version) + ": ";
            assertEquals(label + "2.0.0", version.getText().toString());
            a.findViewById(R.id.tv2).performClick();
            // The label changes only after the upgrade completes asynchronously, so it is polled.
            // contentEquals compares the CharSequence without converting it.
            assertTrue(StubEnv.waitFor(() -> (label + "2.1.0").contentEquals(version.getText())));
            assertEquals(a.getString(R.string.firmware_update_success), StubEnv.toast());
            // Reading the device back checks that the version was written to the platform, not
            // only shown on screen.
            assertEquals("2.1.0", controller.fetchDevice(temp._id).data.firmware);
        } finally {
            controller.deleteDevice(temp._id);
        }
    }
}
