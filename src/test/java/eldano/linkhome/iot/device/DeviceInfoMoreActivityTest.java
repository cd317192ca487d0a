/*
 * Checks the device detail screen by opening it through Robolectric with a Device in the "device"
 * extra and reading each adapter row back as title=value text. The grill case logs in and fetches
 * device d2 from the stubbed platform. The plug case builds its Device by hand, so it needs no
 * login. Expected titles come from string resources, so the assertions hold in any locale.
 */
package eldano.linkhome.iot.device;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoMoreActivityTest {

    /** The info rows as "title=value", spacer rows left out. */
    private static List<String> rows(Device device) {
        // A fresh activity is built on each call, so each device gets its own screen and adapter.
        // setup runs create, start and resume before the list is read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoMoreActivity.class).putExtra("device", device);
        DeviceInfoMoreActivity a = Robolectric.buildActivity(DeviceInfoMoreActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.lv1);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a new row each time, so
            // rows read earlier stay intact.
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.tv1);
            // Rows whose first text view is absent or empty are spacers and are skipped, so only
            // titled rows are collected; the grill gives four.
            if (title != null && title.length() > 0) {
                rows.add(title.getText() + "=" + ((TextView) row.findViewById(R.id.tv2)).getText());
            }
        }
        return rows;
    }

    /** Job 24: the grill from the platform shows meat thermometer, timezone, MAC and firmware. */
    @Test
    public void grillInfo() throws Exception {
        StubEnv.login();
        Device grill = DeviceController.getInstance(RuntimeEnvironment.getApplication()).fetchDevice("d2").data;
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(c.getString(R.string.device_type) + "=" + c.getString(R.string.meat_thermometer),
                c.getString(R.string.device_timezone) + "=Asia/Shanghai", c.getString(R.string.device_mac) + "=A0:B1:C2:D3:E4:02",
                c.getString(R.string.device_firmware_version) + "=2.0.1"), rows(grill));
    }

    /** Rule: other types show their type name, no MAC row without a MAC, "unknown" without firmware. */
    @Test
    public void rowsFollowDeviceFields() {
        // Only type, typeName and timezone are set, so mac and firmware keep their defaults, which
        // leads to no MAC row and the unknown firmware value.
        Device plug = new Device();
        plug.type = 0;
        plug.typeName = "Smart plug";
        plug.timezone = "Europe/Berlin";
        android.content.Context c = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList(c.getString(R.string.device_type) + "=Smart plug", c.getString(R.string.device_timezone) + "=Europe/Berlin",
                c.getString(R.string.device_firmware_version) + "=" + c.getString(R.string.unknown)), rows(plug));
    }
}
