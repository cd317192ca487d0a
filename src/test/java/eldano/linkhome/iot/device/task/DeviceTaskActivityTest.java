/*
 * Saves a timer task for node 1 of a newly registered device, then reopens the screen with the
 * same intent to see it load back. The fields are filled only after the screen's stored, empty
 * task has had time to load. Saving via tv3 must finish with RESULT_OK and set the device's
 * hasTimer flag. The device is deleted in finally whether or not the assertions pass.
 */
package eldano.linkhome.iot.device.task;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioGroup;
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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceTaskActivityTest {

    /** Job 26: the node's timer is saved (device then has a timer) and shown again when the screen reopens. */
    @Test
    public void savesAndReloadsTimer() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        temp.deviceId = "TASK" + System.nanoTime();
        temp.modelId = "m1";
        temp = controller.registerDevice(temp).data;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceTaskActivity.class).putExtra("device", temp).putExtra("nodeId", "1");
            DeviceTaskActivity a = Robolectric.buildActivity(DeviceTaskActivity.class, intent).setup().get();
            // The counter makes the condition true only on the 21st poll, so waitFor serves as a
            // fixed wait. Its result is ignored.
            int[] polls = {0};
            StubEnv.waitFor(() -> ++polls[0] > 20); // the stored (empty) task loads first
            ((TextView) a.findViewById(R.id.tv1)).setText("07:30");
            ((RadioGroup) a.findViewById(R.id.rg1)).check(R.id.rb2);
            ((CheckBox) a.findViewById(R.id.cb1)).setChecked(true);
            // tv3 saves the time "07:30", radio button rb2 and checkbox cb1.
            a.findViewById(R.id.tv3).performClick();
            assertTrue(StubEnv.waitFor(a::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            // The platform's copy of the device, not the screen, must report hasTimer after the
            // save.
            assertTrue(controller.fetchDevice(temp._id).data.hasTimer);

            // A second screen built from the same intent must load the saved task. The time text
            // is polled because loading is asynchronous.
            DeviceTaskActivity again = Robolectric.buildActivity(DeviceTaskActivity.class, intent).setup().get();
            assertTrue(StubEnv.waitFor(() -> "07:30".contentEquals(((TextView) again.findViewById(R.id.tv1)).getText())));
            assertEquals(R.id.rb2, ((RadioGroup) again.findViewById(R.id.rg1)).getCheckedRadioButtonId());
            assertTrue(((CheckBox) again.findViewById(R.id.cb1)).isChecked());
        } finally {
            controller.deleteDevice(temp._id);
        }
    }
}
