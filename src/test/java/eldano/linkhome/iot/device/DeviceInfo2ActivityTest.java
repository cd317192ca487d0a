/*
 * Tests the device detail screen against the platform and device services. The first test follows
 * d3, a type 18 light. Its state text, colour and images track the device, and a tap on iv1
 * switches it off. Offline, the edit screen is refused; an edit result reloads the title, and a
 * delete from the edit menu finishes the screen. Device d1 then shows three channel rows. The
 * second test takes the screen through a stop and restart and checks that a change notice from the
 * app's notifier still reloads the device.
 */
package eldano.linkhome.iot.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.device.deviceinfo.DeviceEditActivity;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfo2ActivityTest {

    /**
     * Gives 0 when the view has no drawable, otherwise the resource id the drawable was created
     * from.
     */
    private static int image(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Job 22: the light (type 18) drawn from the device, pushes redraw it, edit refused offline, reload after edit,
     * closed after a delete from the menu; another type (the wall switch, 0) shows one row per channel.
     */
    @Test
    public void lightFollowsDeviceAndPushes() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device light = controller.fetchDevice("d3").data;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfo2Activity.class).putExtra("device", light);
        DeviceInfo2Activity a = Robolectric.buildActivity(DeviceInfo2Activity.class, intent).setup().get();
        // The screen swaps in the platform's copy when its reload answers; pushes before that are overwritten.
        assertTrue(StubEnv.waitFor(() -> controller.isConnected() && a.getDevice() != light));
        TextView title = a.findViewById(R.id.tv1);
        TextView state = a.findViewById(R.id.tv2);
        assertEquals("Smart light", title.getText().toString());
        assertEquals(a.getString(R.string.opened), state.getText().toString());
        assertEquals(a.getResources().getColor(R.color.app_style1_device_info_opened_text_color), title.getCurrentTextColor());
        assertEquals(R.mipmap.img_dingshi_open, image(a.findViewById(R.id.iv2)));
        assertEquals(R.mipmap.img_device_info_open_bg, image(a.getBackgroundImageView()));

        // iv1 toggles the light. The test waits for the state text to read closed, then checks
        // that stubs.devices.Devices reports 0 for it.
        a.findViewById(R.id.iv1).performClick();
        assertTrue(StubEnv.waitFor(() -> a.getString(R.string.closed).contentEquals(state.getText())));
        assertEquals(0, stubs.devices.Devices.state(4662, 1));
        assertEquals(a.getResources().getColor(R.color.app_style1_device_info_closed_text_color), title.getCurrentTextColor());
        assertEquals(R.mipmap.img_device_info_close_bg, image(a.getBackgroundImageView()));

        // The offline switch is undone in finally, so the rest of this test and later tests see
        // the device online even if an assertion fails.
        stubs.devices.Devices.setOnline(4662, false);
        try {
            assertTrue(StubEnv.waitFor(() -> !a.getDevice().online));
            // While the device is offline, the right button shows the device_is_outline toast and
            // starts no screen.
            a.onRightButtonClick();
            StubEnv.waitFor(() -> true);
            assertEquals(a.getString(R.string.device_is_outline), StubEnv.toast());
            assertNull(BindDeviceActivityTest.started(a));
        } finally {
            stubs.devices.Devices.setOnline(4662, true);
        }
        assertTrue(StubEnv.waitFor(() -> a.getDevice().online));
        a.onRightButtonClick();
        Intent edit = BindDeviceActivityTest.started(a);
        assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());

        // The title is changed on the platform directly. A RESULT_OK with no data from the edit
        // screen then makes the detail reload and show it.
        Device renamed = controller.fetchDevice("d3").data;
        renamed.title = "Reading lamp";
        controller.updateDevice(renamed);
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(StubEnv.waitFor(() -> "Reading lamp".contentEquals(title.getText())));
        assertFalse(a.isFinishing());

        DeviceEditActivity menu = Robolectric.buildActivity(DeviceEditActivity.class, edit).setup().get();
        ListView rows = menu.findViewById(R.id.lv1);
        // Row 7 of the edit menu brings up an AlertDialog. Its negative button is pressed, after
        // which the menu finishes with a result.
        rows.performItemClick(rows.getAdapter().getView(7, null, rows), 7, 7);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(StubEnv.waitFor(menu::isFinishing));
        // Passing the menu's result back closes the detail screen.
        shadowOf(a).receiveResult(edit, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(a.isFinishing());
        // Switches the light back on and waits until the device reports 1, so it is left in the
        // opened state the test started from.
        controller.control(18, 4662, 1, 1);
        StubEnv.waitFor(() -> stubs.devices.Devices.state(4662, 1) == 1);

        // The same intent is reused with d1 in place of the light. That type lists one row per
        // channel, three here, and row 1 reads its name, two spaces and the closed text.
        intent.putExtra("device", controller.fetchDevice("d1").data);
        DeviceInfo2Activity wallSwitch = Robolectric.buildActivity(DeviceInfo2Activity.class, intent).setup().get();
        ListView channels = wallSwitch.findViewById(R.id.lv1);
        assertEquals(3, channels.getAdapter().getCount());
        assertEquals("Fan  " + a.getString(R.string.closed), channels.getAdapter().getItem(1));
    }

    /** Back from a screen opened over it, a change notice still reloads the device. */
    @Test
    public void changeNoticeReloadsAfterStop() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device light = controller.fetchDevice("d3").data;
        // Pause, stop, restart, start and resume mimic coming back from a screen opened on top,
        // before any change arrives.
        DeviceInfo2Activity a = Robolectric.buildActivity(DeviceInfo2Activity.class, new Intent().putExtra("device", light))
                .setup().pause().stop().restart().start().resume().get();
        // Waits for the first reload to replace the passed-in object, so that reload cannot
        // overwrite the change made next.
        assertTrue(StubEnv.waitFor(() -> a.getDevice() != light));
        light.title = "Hall lamp";
        controller.updateDevice(light);
        // The title is saved before the notice is sent, so the reload the notice triggers reads
        // Hall lamp.
        eldano.linkhome.iot.AppApplication.Companion.getDeviceNotifier().notifyDeviceChanged();
        assertTrue(StubEnv.waitFor(() -> "Hall lamp".contentEquals(((TextView) a.findViewById(R.id.tv1)).getText())));
    }
}
