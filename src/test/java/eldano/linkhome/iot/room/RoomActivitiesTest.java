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
import eldano.linkhome.model.Device;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoomActivitiesTest {

    /** Job 26: DeviceMoveActivity moves the device to the tapped room of its house. */
    @Test
    public void moveDevice() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        Device temp = new Device();
        temp.deviceId = "MOVE" + System.nanoTime();
        temp.modelId = "m1";
        temp.roomId = "r1";
        temp = controller.registerDevice(temp).data;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMoveActivity.class).putExtra("device", temp);
            DeviceMoveActivity a = Robolectric.buildActivity(DeviceMoveActivity.class, intent).setup().get();
            ListView rooms = a.findViewById(R.id.lv1);
            assertTrue(StubEnv.waitFor(() -> rooms.getAdapter() != null && rooms.getAdapter().getCount() >= 2));
            assertEquals("Kitchen", rooms.getAdapter().getItem(1));
            rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
            assertTrue(StubEnv.waitFor(a::isFinishing));
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertEquals("r2", controller.fetchDevice(temp._id).data.roomId);
        } finally {
            controller.deleteDevice(temp._id);
        }
    }

    /** Job 26: EditRoomActivity adds a room to the current house without a "room", renames the one given; no empty name. */
    @Test
    public void addAndRenameRoom() throws Exception {
        StubEnv.login();
        DeviceController controller = DeviceController.getInstance(RuntimeEnvironment.getApplication());
        House house = controller.getHouses().data.get(0);
        AppContext.Companion.getInstance().setHouse(house);
        EditRoomActivity add = Robolectric.buildActivity(EditRoomActivity.class).setup().get();
        add.findViewById(R.id.tv1).performClick();
        StubEnv.waitFor(() -> true);
        assertEquals(add.getString(R.string.room_name_input), StubEnv.toast());
        ((EditText) add.findViewById(R.id.et1)).setText("Study");
        add.findViewById(R.id.tv1).performClick();
        assertTrue(StubEnv.waitFor(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Room study = null;
        for (Room room : controller.getRooms(house._id).data) {
            study = "Study".equals(room.title) ? room : study;
        }
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditRoomActivity.class).putExtra("room", study);
            EditRoomActivity edit = Robolectric.buildActivity(EditRoomActivity.class, intent).setup().get();
            assertEquals("Study", ((EditText) edit.findViewById(R.id.et1)).getText().toString());
            ((EditText) edit.findViewById(R.id.et1)).setText("Library");
            edit.findViewById(R.id.tv1).performClick();
            assertTrue(StubEnv.waitFor(edit::isFinishing));
            String id = study._id;
            assertTrue(controller.getRooms(house._id).data.stream().anyMatch(r -> r._id.equals(id) && r.title.equals("Library")));
        } finally {
            controller.deleteRoom(house._id, study._id);
        }
    }
}
