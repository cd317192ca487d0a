/*
 * Tests the grill settings screen. Rows are located by their title string rather than by position,
 * so reordering rows doesn't break the lookups. The first test flips the temperature unit and
 * checks the platform copy of d2. It also toggles notice and ringtone flags kept in AppContext,
 * sets the alarm delay through a picker dialog, and checks where each other row leads. The second
 * test makes the unit save fail and checks that the radio buttons are put back.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditGrillActivityTest {

    /**
     * Compares each row's GrillItem title with the resolved string and returns the first match; if
     * none matches, it fails with the missing title.
     */
    static int row(EditGrillActivity a, int title) {
        ListAdapter ad = ((ListView) a.findViewById(R.id.lv1)).getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (((EditGrillActivity.GrillItem) ad.getItem(i)).getTitle().equals(a.getString(title))) {
                return i;
            }
        }
        throw new AssertionError("no row " + a.getString(title));
    }

    static View view(EditGrillActivity a, int title) {
        ListView lv = a.findViewById(R.id.lv1);
        // A new row view is inflated on each call, so its state reflects the adapter's current
        // data rather than an earlier view's.
        return lv.getAdapter().getView(row(a, title), null, lv);
    }

    @Test
    public void settingsUnitSwitchesAndRows() throws Exception {
        Device d = BarbecuesActivityTest.grill();
        EditGrillActivity a = Robolectric.buildActivity(EditGrillActivity.class, new Intent().putExtra("device", d)).setup().get();
        ListView lv = a.findViewById(R.id.lv1);
        RadioGroup rg = view(a, R.string.grill_temperature_unit).findViewById(R.id.rg1);
        // Radio index 1 is checked for the stored unit 0, and picking index 0 saves unit 1, so the
        // button index and the platform value run opposite.
        assertTrue(((RadioButton) rg.getChildAt(1)).isChecked());
        ((RadioButton) rg.getChildAt(0)).performClick();
        assertTrue(StubEnv.waitFor(() -> shadowOf(a).getResultCode() == Activity.RESULT_OK));
        assertEquals(1, BarbecuesActivityTest.fetch().multiProps.get("unit"));
        assertTrue(((RadioButton) ((RadioGroup) view(a, R.string.grill_temperature_unit).findViewById(R.id.rg1)).getChildAt(0)).isChecked());
        ((RadioButton) rg.getChildAt(1)).performClick();
        // The click went to the radio group taken before the reload, and it still saves, switching
        // the platform back to unit 0.
        assertTrue(StubEnv.waitFor(() -> (Integer) BarbecuesActivityTest.fetch().multiProps.get("unit") == 0));

        AppContext ctx = AppContext.Companion.getInstance();
        // All three flags are set to true first, so each switch click is known to turn its flag
        // off; vibration is left alone as a control.
        ctx.setConnectedNotice(true);
        ctx.setRingtoneOn(true);
        ctx.setVibrationOn(true);
        view(a, R.string.grill_connected_notice).findViewById(R.id.sw1).performClick();
        view(a, R.string.grill_alarm_ringtone).findViewById(R.id.sw1).performClick();
        assertFalse(ctx.isConnectedNotice());
        assertFalse(ctx.isRingtoneOn());
        assertTrue(ctx.isVibrationOn());

        lv.performItemClick(null, row(a, R.string.alarm_delay_title), 0);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np1)).setValue(5);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv1).performClick();
        // Picker value 5 is stored as 300.
        assertEquals(300, ctx.getAlarmDelay());

        lv.performItemClick(null, row(a, R.string.grill_triggered_alarm), 0);
        Intent history = shadowOf(a).getNextStartedActivity();
        assertEquals(GrillMessageActivity.class.getName(), history.getComponent().getClassName());
        // The history screen receives the grill's shortNum, 4661 for d2.
        assertEquals(4661, history.getIntExtra("shortNum", 0));
        lv.performItemClick(null, row(a, R.string.contact_us), 0);
        assertEquals(eldano.linkhome.iot.device.ContactUsActivity.class, StubEnv.nextActivity(a));
        lv.performItemClick(null, row(a, R.string.update_firmware), 0);
        assertEquals(eldano.linkhome.iot.device.firmware.DeviceUpdateActivity.class, StubEnv.nextActivity(a));
        lv.performItemClick(null, row(a, R.string.device_info), 0);
        assertEquals(eldano.linkhome.iot.device.DeviceInfoMoreActivity.class, StubEnv.nextActivity(a));
        lv.performItemClick(null, row(a, R.string.move_device), 0);
        assertEquals(eldano.linkhome.iot.room.DeviceMoveActivity.class, StubEnv.nextActivity(a));
        lv.performItemClick(null, row(a, R.string.edit_device), 0);
        assertEquals(eldano.linkhome.iot.device.DeviceUpdateActivity.class, StubEnv.nextActivity(a));
        lv.performItemClick(null, row(a, R.string.delete_device), 0);
        // Delete only opens the confirmation; nothing is removed in this test.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void unitSwitchRestoredWhenSaveFails() throws Exception {
        Device d = BarbecuesActivityTest.grill();
        // A shortNum the platform doesn't know makes the unit save fail.
        d.shortNum = 9999; // unknown to the platform
        EditGrillActivity a = Robolectric.buildActivity(EditGrillActivity.class, new Intent().putExtra("device", d)).setup().get();
        RadioGroup rg = view(a, R.string.grill_temperature_unit).findViewById(R.id.rg1);
        ((RadioButton) rg.getChildAt(0)).performClick();
        // On failure, the screen re-checks the previous radio button, the platform unit stays 0,
        // and a toast is shown.
        assertTrue(StubEnv.waitFor(() -> ((RadioButton) rg.getChildAt(1)).isChecked()));
        assertEquals(0, BarbecuesActivityTest.fetch().multiProps.get("unit"));
        assertTrue(StubEnv.toast() != null);
    }
}
