/*
 * Drives the device rename screen against the stubbed platform. A throwaway device is registered,
 * opened in the edit screen, renamed through its text field and confirm button, and read back from
 * the platform. It is deleted in a finally block, so a failed assertion still removes it.
 */
package eldano.linkhome.iot.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceUpdateActivityTest {

    /** Job 26: the edit screen renames the device on the platform (an empty name refused) and answers RESULT_OK. */
    @Test
    public void renamesDevice() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        // The nanoTime suffix gives each run its own deviceId, so repeated runs don't collide on
        // the platform.
        temp.deviceId = "NAME" + System.nanoTime();
        temp.modelId = "m1";
        temp = controller.registerDevice(temp).data;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceUpdateActivity.class).putExtra("device", temp);
            DeviceUpdateActivity a = Robolectric.buildActivity(DeviceUpdateActivity.class, intent).setup().get();
            EditText name = a.findViewById(R.id.et1);
            // The field starts with the name the platform gave the newly registered m1 device.
            assertEquals("Smart plug", name.getText().toString());
            name.setText(" ");
            a.findViewById(R.id.tv1).performClick();
            // The always-true condition only lets pending work run once, so the toast is posted
            // before it is read.
            StubEnv.waitFor(() -> true);
            assertEquals(a.getString(R.string.device_name_input), StubEnv.toast());
            assertFalse(a.isFinishing());
            name.setText("Kettle");
            a.findViewById(R.id.tv1).performClick();
            assertTrue(StubEnv.waitFor(a::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals("Kettle", controller.fetchDevice(temp._id).data.title);
        } finally {
            controller.deleteDevice(temp._id);
        }
    }
}
