/*
 * Robolectric tests of the room screens run in the logged-in stub environment and check results
 * through DeviceController rather than through the UI. moveDevice registers a throwaway device and
 * opens its menu screen. It follows the Intent the menu starts for the move into
 * DeviceMoveActivity, then the rename Intent into DeviceUpdateActivity, and checks the stored
 * device after each step. addAndRenameRoom adds a room with EditRoomActivity started without an
 * extra, then renames it by passing that room back in. Both tests delete what they created in
 * finally blocks, so a failed assertion leaves no devices or rooms behind for later tests.
 */
package eldano.linkhome.iot.room;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.device.DeviceUpdateActivity;
import eldano.linkhome.iot.device.deviceinfo.DeviceEditActivity;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomActivitiesTest {

    /** Job 26: from the device menu, DeviceMoveActivity moves the device to the tapped room; a rename after it keeps the room. */
    @Test
    public void moveDevice() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        // The nanoTime suffix gives each run a new device id, so registration never meets a device
        // left from an earlier run.
        temp.deviceId = "MOVE" + System.nanoTime();
        temp.modelId = "m1";
        temp.roomId = "r1";
        // The copy returned by registerDevice replaces the local object because it carries the _id
        // that the fetch and delete calls below use.
        temp = controller.registerDevice(temp).data;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceEditActivity.class).putExtra("device", temp);
            DeviceEditActivity menu = Robolectric.buildActivity(DeviceEditActivity.class, intent).setup().get();
            ListView rows = menu.findViewById(R.id.lv1);
            // Row 5 of the menu starts the move screen for a result; the shadow records that
            // Intent instead of launching it.
            rows.performItemClick(rows.getAdapter().getView(5, null, rows), 5, 5);
            Intent move = shadowOf(menu).getNextStartedActivityForResult().intent;
            move.putExtra("device", controller.fetchDevice(temp._id).data); // a copy, as extras reach another screen on a phone
            DeviceMoveActivity a = Robolectric.buildActivity(DeviceMoveActivity.class, move).setup().get();
            ListView rooms = a.findViewById(R.id.lv1);
            // The room list fills asynchronously; the test waits for at least two rows so that
            // index 1, Kitchen, exists.
            assertTrue(StubEnv.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() >= 2));
            assertEquals("Kitchen", rooms.getAdapter().getItem(1));
            // Tapping Kitchen must save roomId r2 for the device and finish the move screen with
            // RESULT_OK.
            rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
            assertTrue(StubEnv.waitFor(a::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals("r2", controller.fetchDevice(temp._id).data.roomId);

            // Delivering RESULT_OK for the move Intent back into the menu screen is what lets it
            // take up the new room; the loop below waits for that.
            shadowOf(menu).receiveResult(move, Activity.RESULT_OK, null);
            Intent[] rename = new Intent[1];
            // The rename row is clicked again and again until the Intent it starts carries a
            // device whose roomId is r2, because the menu takes up the moved device
            // asynchronously. The last assertion then checks that the rename kept r2.
            assertTrue(StubEnv.waitFor(() -> {
                rows.performItemClick(rows.getAdapter().getView(6, null, rows), 6, 6);
                rename[0] = shadowOf(menu).getNextStartedActivityForResult().intent;
                return "r2".equals(((Device) rename[0].getSerializableExtra("device")).roomId);
            }));
            DeviceUpdateActivity update = Robolectric.buildActivity(DeviceUpdateActivity.class, rename[0]).setup().get();
            ((EditText) update.findViewById(R.id.et1)).setText("Kettle");
            // tv1 submits the new title, and the screen finishes once the update is done.
            update.findViewById(R.id.tv1).performClick();
            assertTrue(StubEnv.waitFor(update::isFinishing));
            assertEquals("Kettle", controller.fetchDevice(temp._id).data.title);
            assertEquals("r2", controller.fetchDevice(temp._id).data.roomId);
        } finally {
            // Deleting by _id in finally removes the device even when an assertion above failed.
            controller.deleteDevice(temp._id);
        }
    }

    /** Job 26: EditRoomActivity adds a room to the current house without a "room", renames the one given; no empty name. */
    @Test
    public void addAndRenameRoom() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        // The first house becomes the current house, because EditRoomActivity started without a
        // "room" extra adds the room to the house held in AppContext.
        House house = controller.getHouses().data.get(0);
        AppContext.Companion.getInstance().setHouse(house);
        EditRoomActivity add = Robolectric.buildActivity(EditRoomActivity.class).setup().get();
        // A submit with an empty name must produce only the room_name_input toast.
        add.findViewById(R.id.tv1).performClick();
        // The condition is true at once, so this call only gives queued work a chance to run
        // before the toast is read.
        StubEnv.waitFor(() -> true);
        assertEquals(add.getString(R.string.room_name_input), StubEnv.toast());
        ((EditText) add.findViewById(R.id.et1)).setText("Study");
        add.findViewById(R.id.tv1).performClick();
        assertTrue(StubEnv.waitFor(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The loop keeps the last room titled Study, so if earlier runs left duplicates, the last
        // one listed is used.
        Room study = null;
        for (Room room : controller.getRooms(house._id).data) {
            study = "Study".equals(room.title) ? room : study;
        }
        try {
            // Passing the room as the extra opens the screen in rename mode, with the field
            // prefilled with the room's title.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditRoomActivity.class).putExtra("room", study);
            EditRoomActivity edit = Robolectric.buildActivity(EditRoomActivity.class, intent).setup().get();
            assertEquals("Study", ((EditText) edit.findViewById(R.id.et1)).getText().toString());
            ((EditText) edit.findViewById(R.id.et1)).setText("Library");
            edit.findViewById(R.id.tv1).performClick();
            assertTrue(StubEnv.waitFor(edit::isFinishing));
            String id = study._id;
            // The check matches on the same _id, so the rename must change the existing room's
            // title rather than add a room.
            assertTrue(controller.getRooms(house._id).data.stream().anyMatch(r -> r._id.equals(id) && r.title.equals("Library")));
        } finally {
            // deleteRoom takes both the house id and the room id; it runs in finally so the room
            // is removed even after a failure.
            controller.deleteRoom(house._id, study._id);
        }
    }
}
