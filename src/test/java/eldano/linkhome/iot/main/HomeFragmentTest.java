/*
 * Robolectric tests drive the home tab of the main screen for a stubbed login that has the
 * wrap-multiple-devices flag set. setUp saves that user, builds the activity and finds the home
 * fragment under the tag of its tab button. The tap helpers turn a list row into touch events sent
 * to the list that holds it, and next() skips started intents until one names the wanted activity.
 * The tests check the room and device lists, which screens taps open, the hotspot request sent by
 * the Wi-Fi button, deleting rooms, switching a channel on the stub device and status pushes.
 */
package eldano.linkhome.iot.main;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.device.DeviceAddActivity;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.iot.room.DeviceMoveActivity;
import eldano.linkhome.iot.room.EditRoomActivity;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.Room;
import eldano.sinde.baselibrary.base.components.BaseListAdapter;
import eldano.sinde.baselibrary.base.components.ExpandableChildAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity main;
    private HomeFragment home;

    /**
     * The user is saved before the activity is built so the fragment sees the flag when it loads.
     * setUp fails unless both adapters get set, which the lists do only after their data arrives.
     */
    @Before
    public void setUp() throws Exception {
        User user = StubEnv.login();
        user.setWrapMutilDevices(true);
        AppContext.Companion.getInstance().saveUser(user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is registered under the string form of its tab button id, not under a name
        // of its own.
        home = (HomeFragment) main.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_button_home));
        assertTrue(StubEnv.waitFor(() -> rooms().getAdapter() != null && devices().getExpandableListAdapter() != null));
    }

    private ListView rooms() {
        return home.getView().findViewById(R.id.lv1);
    }

    private ExpandableListView devices() {
        return home.getView().findViewById(R.id.eplv1);
    }

    private ExpandableChildAdapter deviceAdapter() {
        return (ExpandableChildAdapter) devices().getExpandableListAdapter();
    }

    /** A tap on a list row, given to its list at the row's place. */
    static void tap(View row) {
        // Four pixels right and down from the row's top-left corner, so the point falls just
        // inside the row.
        tap(row, 4, 4);
    }

    /** Taps the middle of a view inside the row, through the list. */
    static void tap(View row, View part) {
        // The part's offset inside the row is the difference of their window positions, plus half
        // its size to reach its centre. Example: row at (0,100) and part at (20,110), 40 wide and
        // 20 high, give tap(row, 40, 20).
        int[] r = new int[2], p = new int[2];
        row.getLocationInWindow(r);
        part.getLocationInWindow(p);
        tap(row, p[0] - r[0] + part.getWidth() / 2f, p[1] - r[1] + part.getHeight() / 2f);
    }

    private static void tap(View row, float dx, float dy) {
        // The events go to the parent list rather than the row, so the list's own item and child
        // click handling runs. getLeft and getTop are in the parent's coordinates, so adding the
        // offsets gives a point in the list.
        View list = (View) row.getParent();
        float x = row.getLeft() + dx, y = row.getTop() + dy;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP land on the same point 40 ms apart, which the list treats as a tap, not a
        // long press or a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper's tasks due within one second of its clock, so clicks the list
        // posts have been handled before the caller asserts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private View row(ViewGroup list, int position) {
        // Idling first lets pending layout run, so the list's children match its data.
        ShadowLooper.idleMainLooper();
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible one. Example: position 5 with position 3 first on screen is child 2.
        return list.getChildAt(position - ((android.widget.AdapterView<?>) list).getFirstVisiblePosition());
    }

    /**
     * Each call to getNextStartedActivity removes one intent from the recorded queue. Intents with
     * no component are compared as null and skipped, and the assert fails with the class name once
     * the queue runs dry.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && !expected.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(expected.getSimpleName() + " not started", intent);
        return intent;
    }

    private Device group(int position) {
        return (Device) deviceAdapter().getGroup(position);
    }

    @Test
    public void homeShowsRoomsAndTheirDevicesAndOpensScreens() throws Exception {
        assertEquals("h1", AppContext.Companion.getInstance().getCurrentHouse()._id);
        assertEquals(3, rooms().getCount());
        assertEquals("Wall switch", group(0).title);
        assertEquals(3, deviceAdapter().getGroupCount());
        assertEquals(3, deviceAdapter().getChildrenCount(0));

        // A tap on the first group row opens the info screen for device d1.
        tap(row(devices(), 0));
        assertEquals("d1", ((Device) next(DeviceInfo2Activity.class).getSerializableExtra("device"))._id);
        tap(row(devices(), 0), row(devices(), 0).findViewById(R.id.ll1));
        assertEquals("a tap on the icon opens it too", "d1",
                ((Device) next(DeviceInfo2Activity.class).getSerializableExtra("device"))._id);
        // Calls the adapter's change callback directly with group 0 and child -1, which opens the
        // move screen for the same device.
        deviceAdapter().onItemChanged(0, -1, 0);
        assertEquals("d1", ((Device) next(DeviceMoveActivity.class).getSerializableExtra("device"))._id);
        // The last group is turned into a flat list position before its row is looked up. Tapping
        // it starts the add screen with type extra 1.
        tap(row(devices(), devices().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(deviceAdapter().getGroupCount() - 1))));
        assertEquals(1, next(DeviceAddActivity.class).getIntExtra("type", 0));

        // Choosing the second room reloads the device list asynchronously, so the test waits for
        // its two groups and a first device of type 16.
        tap(row(rooms(), 1));
        assertTrue(StubEnv.waitFor(() -> "Kitchen".equals(home.getSelectedRoom().title) && deviceAdapter().getGroupCount() == 2
                && group(0).type == 16));
        tap(row(devices(), 0));
        // A device of type 16 opens its own screen rather than the info screen.
        next(BarbecuesActivity.class);

        tap(row(rooms(), 2));
        next(EditRoomActivity.class);
        ((BaseListAdapter<?>) rooms().getAdapter()).onItemChanged(0, 1, 1);
        assertEquals("Kitchen", ((Room) next(EditRoomActivity.class).getSerializableExtra("room")).title);
    }

    @Test
    public void wifiConfigButtonTalksToTheDeviceHotspot() throws Exception {
        // Counting first lets the test find its own request whatever earlier tests sent. The new
        // request is then the one at index before.
        int before = stubs.devices.Devices.hotspotRequests().size();
        home.getView().findViewById(R.id.iv2).performClick();
        assertTrue(StubEnv.waitFor(() -> stubs.devices.Devices.hotspotRequests().size() == before + 1));
        org.json.JSONObject sent = new org.json.JSONObject(stubs.devices.Devices.hotspotRequests().get(before));
        assertEquals(0, sent.getInt("state"));
        assertEquals("12345678", sent.getString("psw"));
    }

    @Test
    public void deletingTheLastRoomEmptiesTheDeviceList() throws Exception {
        // Both rooms are deleted on the controller directly, and loadRooms is called by hand to
        // make the fragment fetch the changed list.
        assertTrue(DeviceController.getInstance(main).deleteRoom("h1", "r1").success);
        assertTrue(DeviceController.getInstance(main).deleteRoom("h1", "r2").success);
        home.loadRooms();
        // One room row and one device group are left, and nothing is selected.
        assertTrue(StubEnv.waitFor(() -> rooms().getCount() == 1 && deviceAdapter().getGroupCount() == 1
                && home.getSelectedRoom() == null));
    }

    @Test
    public void tapOnChannelSwitchesItOnTheDevice() throws Exception {
        // Waits for the controller's connection before anything is sent. Channel 2 of stub device
        // 4660 starts at 0.
        assertTrue(StubEnv.waitFor(() -> DeviceController.getInstance(main).isConnected()));
        assertEquals(0, stubs.devices.Devices.state(4660, 2));
        // Child 1 of group 0 is the row of channel 2, so channel numbers run one ahead of child
        // indexes.
        int flat = devices().getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        tap(row(devices(), flat));
        try {
            assertTrue(StubEnv.waitFor(() -> stubs.devices.Devices.state(4660, 2) == 1));
            assertTrue(StubEnv.waitFor(() -> group(0).children.get(1).status == 1));
        } finally {
            // Switches channel 2 back to 0 even when an assertion fails, so the stub device is
            // left in the state the test found.
            DeviceController.getInstance(main).control(0, 4660, 2, 0);
        }
    }

    @Test
    public void statusPushesUpdateDeviceAndMatchingChannelOnly() {
        Device sw = group(0);
        // The push for device 4660 sets the device's status and that of channel 3, which is child
        // 2. Child 0 keeps 0.
        home.onDeviceStatus(null, 4660, 1, 3, 1);
        assertEquals(1, sw.status);
        assertEquals(1, sw.children.get(2).status);
        assertEquals(0, sw.children.get(0).status);
        // A push by id with channel 9, which no child has, changes only the device's own status,
        // and child 2 keeps its 1.
        home.onDeviceStatus("d1", -1, 0, 9, 1);
        assertEquals(0, sw.status);
        assertEquals(1, sw.children.get(2).status);
        home.onDeviceOnline(null, 4660, 0);
        // The online change is applied through the main looper, so it is idled before the flag is
        // read.
        ShadowLooper.idleMainLooper();
        assertTrue(!sw.online);
        // Tapping a channel of an offline device shows the offline toast instead of switching it.
        tap(row(devices(), devices().getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0))));
        assertEquals(main.getString(R.string.device_is_outline), StubEnv.toast());
    }
}
