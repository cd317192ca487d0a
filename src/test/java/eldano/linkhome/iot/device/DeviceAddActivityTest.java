/*
 * Checks the add-device screen after sign-in. It must load twelve device types from the platform,
 * each shown with an icon, and a tapped row opens the bind screen for that type. The right button
 * starts the scanner, and a scanned code is looked up so the bind screen opens for the matching
 * type.
 */
package eldano.linkhome.iot.device;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.codescan.MipcaActivityCapture;
import eldano.linkhome.model.DeviceType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddActivityTest {

    /** Job 19: the platform's types with their icons; a picked row or a scanned code opens BindDeviceActivity. */
    @Test
    public void pickOrScanOpensBind() throws Exception {
        StubEnv.login();
        DeviceAddActivity a = Robolectric.buildActivity(DeviceAddActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv1);
        // The list fills from a background request, so the test polls until the adapter exists and
        // its count reaches 12.
        assertTrue(StubEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12));
        ImageView icon = list.getAdapter().getView(2, null, list).findViewById(R.id.iv1);
        // getCreatedFromResId reports which resource the drawable was made from, so the icon of
        // row 2 is checked against that mipmap.
        assertEquals(R.mipmap.icon_list_chuangtoudeng, shadowOf(icon.getDrawable()).getCreatedFromResId());

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals(BindDeviceActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("m3", ((DeviceType) bind.getSerializableExtra("deviceType"))._id);

        a.onRightButtonClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        // RESULT_OK with result "M99" is handed back as if the scanner had read that code.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "M99"));
        assertTrue(StubEnv.waitFor(() -> {
            // peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so
            // every poll can inspect the same intent once it appears; the type is resolved
            // asynchronously.
            Intent next = shadowOf(a).peekNextStartedActivity();
            return next != null && "Meat thermometer".equals(((DeviceType) next.getSerializableExtra("deviceType")).title);
        }));
    }
}
