/*
 * Checks the device settings menu. A throwaway device is registered on the stubbed platform and
 * opened in the menu screen. Each listed row is clicked to confirm which screen it starts, with
 * what request code and with the same device. The delete row is then tried twice, first dismissed
 * and then confirmed, and the platform is queried after each try.
 */
package eldano.linkhome.iot.device.deviceinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.device.ContactUsActivity;
import eldano.linkhome.iot.device.DeviceInfoMoreActivity;
import eldano.linkhome.iot.device.task.DeviceTaskActivity;
import eldano.linkhome.iot.room.DeviceMoveActivity;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceEditActivityTest {

    /** Job 23: each menu row opens its screen with the device (request code where the result matters); delete confirms first. */
    @Test
    public void menuOpensScreensAndDeleteConfirms() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        temp.deviceId = "EDIT" + System.nanoTime();
        temp.modelId = "m2";
        temp.houseId = "h1";
        temp = controller.registerDevice(temp).data;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceEditActivity.class).putExtra("device", temp);
        DeviceEditActivity a = Robolectric.buildActivity(DeviceEditActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.lv1);
        // Each entry holds a list position, the expected activity and the expected request code.
        // -1 is the code Android records for a plain startActivity. Two classes share the name
        // DeviceUpdateActivity, hence the full package names.
        Object[][] rows = {{1, DeviceInfoMoreActivity.class, -1}, {3, DeviceTaskActivity.class, 100}, {5, DeviceMoveActivity.class, 101},
                {6, eldano.linkhome.iot.device.DeviceUpdateActivity.class, 100},
                {8, eldano.linkhome.iot.device.firmware.DeviceUpdateActivity.class, -1}, {10, ContactUsActivity.class, -1}};
        for (Object[] row : rows) {
            int position = (Integer) row[0];
            // A fresh row view is passed, so the click goes through the list's item listener as a
            // tap on that row would.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(((Class<?>) row[1]).getName(), next.intent.getComponent().getClassName());
            assertEquals(row[2], next.requestCode);
            assertEquals(temp._id, ((Device) next.intent.getSerializableExtra("device"))._id);
        }

        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The neutral button backs out, so the device must still be fetchable afterwards.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(controller.fetchDevice(temp._id).success);
        // The second time, the negative button confirms deletion. The screen then finishes with
        // RESULT_OK, and fetching the id returns code 1010 instead of success.
        list.performItemClick(list.getAdapter().getView(7, null, list), 7, 7);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(StubEnv.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1010, controller.fetchDevice(temp._id).code);
    }
}
