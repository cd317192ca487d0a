/*
 * Exercises the grill thermometer screen against the stubbed platform's device d2. grill logs in
 * and fetches that device. shown reads the screen's private device field by reflection, so a test
 * can wait for the reload before pushing events. res reports which drawable resource an ImageView
 * was built from. The tests cover rendering and navigation, the temperature code converter and
 * probe ordering, and that a destroyed screen leaves no listener behind.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarbecuesActivityTest {

    static Device grill() throws Exception {
        StubEnv.login();
        return fetch();
    }

    /** The grill as the platform holds it now. */
    static Device fetch() {
        return DeviceController.getInstance(AppApplication.Companion.getInstance()).<Device>fetchDevice("d2").data;
    }

    /** The device the screen shows: the intent's until the reload it starts in onResume swaps in the platform's. */
    static Object shown(BarbecuesActivity a) {
        try {
            java.lang.reflect.Field f = BarbecuesActivity.class.getDeclaredField("device");
            f.setAccessible(true);
            return f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int res(View row, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so digit and
        // icon images can be compared with R.mipmap constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void grillScreenShowsProbesAndFollowsReadings() throws Exception {
        Device d = grill();
        BarbecuesActivity a = Robolectric.buildActivity(BarbecuesActivity.class,
                new Intent().putExtra("device", d)).setup().get();
        ListView lv = a.findViewById(R.id.lv1);
        // Rows arrive asynchronously, so the test waits until the adapter exists and holds all
        // four probe rows.
        assertTrue(StubEnv.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4));
        assertEquals("Grill thermometer", ((TextView) a.findViewById(R.id.nameTV)).getText().toString());
        assertEquals(a.getString(R.string.grill_connected), ((TextView) a.findViewById(R.id.statusTV)).getText().toString());
        assertEquals("80%", ((TextView) a.findViewById(R.id.electricityTV)).getText().toString());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("1", ((TextView) row.findViewById(R.id.tipTV)).getText().toString());
        assertEquals("Beef", ((TextView) row.findViewById(R.id.typeTV)).getText().toString());
        // curr 150 -> 25 C
        assertEquals(R.mipmap.img_grill_number_0, res(row, R.id.temperatureIV3));
        assertEquals(R.mipmap.img_grill_number_2, res(row, R.id.temperatureIV2));
        // The three digit images show hundreds, tens and units from the third view down to the
        // first, so 25 shows as 0, 2, 5.
        assertEquals(R.mipmap.img_grill_number_5, res(row, R.id.temperatureIV1));
        assertEquals(R.mipmap.img_grill_daniu, res(row, R.id.iconIV));

        // a reading handed over before the screen's reload lands would be replaced by the platform's
        assertTrue(StubEnv.waitFor(() -> shown(a) != d));
        // The event is fed only after the wait above. Its payload ends with code 300, which
        // converts to 100, so the first row's hundreds digit turns to 1.
        a.onDeviceEvent("d2", 4661, 1, 9, new int[]{1, 300});
        assertTrue(StubEnv.waitFor(() -> res(lv.getAdapter().getView(0, null, lv), R.id.temperatureIV3) == R.mipmap.img_grill_number_1));

        // Before any timer is set, the probe's timer icon is the plain one.
        assertEquals(R.mipmap.img_grill_timer_alarm, res(lv.getAdapter().getView(0, null, lv), R.id.alarmIV));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.AlarmLL).performClick();
        Intent timer = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditTimerActivity.class.getName(), timer.getComponent().getClassName());
        // a timer set on the probe lights its timer icon on the reload that follows
        EditTimerActivity t = Robolectric.buildActivity(EditTimerActivity.class, timer).setup().get();
        ((EditText) t.findViewById(R.id.et1)).setText("5");
        t.findViewById(R.id.tv1).performClick();
        assertTrue(StubEnv.waitFor(t::isFinishing));
        // The timer screen's RESULT_OK is handed back by hand, because the two activities are not
        // linked in this test.
        shadowOf(a).receiveResult(timer, Activity.RESULT_OK, null);
        assertTrue(StubEnv.waitFor(() -> res(lv.getAdapter().getView(0, null, lv), R.id.alarmIV) == R.mipmap.img_grill_timer_alarm_selected));
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.temperatureLL).performClick();
        assertEquals(SelectTemperatureAlarmActivity.class, StubEnv.nextActivity(a));
        a.findViewById(R.id.chatIV).performClick();
        assertEquals(TemperatureChatActivity.class, StubEnv.nextActivity(a));

        // The online callback with a last argument of 0 starts the alarm dialog as its own
        // activity, with a type extra of 4.
        a.onDeviceOnline("d2", 4661, 0);
        Intent alarm = shadowOf(a).getNextStartedActivity();
        assertEquals(GrillAlarmDialog.class.getName(), alarm.getComponent().getClassName());
        assertEquals(4, alarm.getIntExtra("type", 0));
    }

    @Test
    public void converterAndProbeOrder() throws Exception {
        // The assertions fix the code scale at two steps per degree Celsius, offset by 50 degrees:
        // 100 is 0, 0 is -50, and 301 gives 100 because the half degree is dropped.
        assertEquals(0, BarbecuesActivity.BarbecueConverter.codeToCelsius(100));
        assertEquals(100, BarbecuesActivity.BarbecueConverter.codeToCelsius(301)); // half degree dropped
        assertEquals(-50, BarbecuesActivity.BarbecueConverter.codeToCelsius(0));
        // Fahrenheit goes through the same scale: code 0 is -50 C, i.e. -58 F, and code 300 is 100
        // C, i.e. 212 F.
        assertEquals(32, BarbecuesActivity.BarbecueConverter.codeToFahrenheit(100));
        assertEquals(212, BarbecuesActivity.BarbecueConverter.codeToFahrenheit(300));
        assertEquals(-58, BarbecuesActivity.BarbecueConverter.codeToFahrenheit(0));
        // Going back to codes, -10 C is (-10 + 50) × 2 = 80, and 213 F, about 100.6 C, lands on
        // 301.
        assertEquals(300, BarbecuesActivity.BarbecueConverter.celsiusToCode(100));
        assertEquals(80, BarbecuesActivity.BarbecueConverter.celsiusToCode(-10));
        assertEquals(100, BarbecuesActivity.BarbecueConverter.fahrenheitToCode(32));
        assertEquals(300, BarbecuesActivity.BarbecueConverter.fahrenheitToCode(212));
        assertEquals(301, BarbecuesActivity.BarbecueConverter.fahrenheitToCode(213));

        // Only get is called, without setup, because the instance is needed just to build the
        // inner Item rows; no lifecycle method runs.
        BarbecuesActivity a = Robolectric.buildActivity(BarbecuesActivity.class,
                new Intent().putExtra("device", grill())).get();
        java.util.List<BarbecuesActivity.Item> items = new java.util.ArrayList<>();
        int[][] probes = {{3, 0}, {2, 150}, {1, 0}, {4, 160}, {6, 0}, {5, 120}};
        for (int[] p : probes) {
            // The probes differ only in node id and reading, so those two alone decide the order.
            items.add(a.new Item(-1L, 1, p[0], 0, 226, "Beef", 100, p[1], 0, ""));
        }
        // Nodes 2, 4 and 5 have nonzero readings and come first in ascending order, then 1, 3 and
        // 6 with zero, giving 245136.
        items.sort(new BarbecuesActivity.NodeComparator());
        StringBuilder order = new StringBuilder();
        for (BarbecuesActivity.Item item : items) {
            order.append(item.getNodeId());
        }
        assertEquals("245136", order.toString()); // probes with a reading first, each group by number
    }

    /** A closed screen no longer listens to the controller. */
    @Test
    public void closedScreenUnregisters() throws Exception {
        BarbecuesActivity a = Robolectric.buildActivity(BarbecuesActivity.class, new Intent().putExtra("device", grill())).setup().destroy().get();
        // The push manager keeps its listeners in three lists of weak references. No entry may
        // point to the destroyed activity; cleared entries pass.
        Object push = eldano.linkhome.pair.push.MqttPushManager.getInstance(a);
        for (String name : new String[]{"deviceListeners", "lightListeners", "connectionListeners"}) {
            for (Object ref : (java.util.List<?>) eldano.linkhome.pair.push.MqttPushManagerTest.field(push, name)) {
                assertTrue(name, ((java.lang.ref.WeakReference<?>) ref).get() != a);
            }
        }
    }
}
