/*
 * Covers the grill's temperature preset picker and the create and edit screens it leads to. open
 * starts a picker for a node and waits for its list, which loads asynchronously. The tests then
 * select presets by fNo, open the create screen from the add row and the edit screen from the
 * right button, and apply the choice through the bottom bar, which must write the chosen fNo into
 * the node's properties. Also checked: the toast when nothing is selected, a preset created on the
 * platform, the edit form's values and its empty-field toast, and a device with no property map.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import org.json.JSONArray;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectTemperatureAlarmActivityTest {

    /**
     * The adapter is set only once loading ends, so the helper polls for it before returning the
     * activity.
     */
    static SelectTemperatureAlarmActivity open(String nodeId) throws Exception {
        SelectTemperatureAlarmActivity a = Robolectric.buildActivity(SelectTemperatureAlarmActivity.class, new Intent()
                .putExtra("device", BarbecuesActivityTest.grill()).putExtra("nodeId", nodeId)).setup().get();
        ListView lv = a.findViewById(R.id.lv1);
        assertTrue(StubEnv.waitFor(() -> lv.getAdapter() != null));
        return a;
    }

    /**
     * Finds a row by the preset's fNo, so tests do not depend on row order. It returns -1 when no
     * row matches.
     */
    static int position(ListAdapter adapter, int fNo) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Model) adapter.getItem(i)).getFNo() == fNo) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fetches the grill again from the platform and returns the property map stored for the node,
     * so writes made by the screens can be checked.
     */
    static Map<?, ?> probe(String nodeId) {
        return (Map<?, ?>) BarbecuesActivityTest.fetch().multiProps.get(nodeId);
    }

    /** The bottom bar's button (list rows use the same ids). */
    static View button(SelectTemperatureAlarmActivity a, int id) {
        // The list's parent's second child is taken as the bottom bar. Searching inside it avoids
        // matching tv2 or tv3 within list rows.
        return ((ViewGroup) ((View) a.findViewById(R.id.lv1)).getParent()).getChildAt(1).findViewById(id);
    }

    @Test
    public void presetsListSelectApplyCreateEdit() throws Exception {
        SelectTemperatureAlarmActivity a = open("2");
        ListView lv = a.findViewById(R.id.lv1);
        ListAdapter ad = lv.getAdapter();
        assertEquals(7, ad.getCount()); // six fType 0 presets and the add row
        // Node "2" starts with preset fNo 5 marked selected.
        assertTrue(((Model) ad.getItem(position(ad, 5))).getSelected());
        // Clicking fNo 7 moves the selection: 7 becomes selected and 5 is cleared, so only one
        // preset is selected at a time.
        lv.performItemClick(null, position(ad, 7), 0);
        assertTrue(((Model) ad.getItem(position(ad, 7))).getSelected());
        assertEquals(false, ((Model) ad.getItem(position(ad, 5))).getSelected());

        // The last row is the add row; clicking it starts TemperatureAlarmCreateActivity.
        lv.performItemClick(null, ad.getCount() - 1, 0);
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(TemperatureAlarmCreateActivity.class.getName(), create.getComponent().getClassName());
        // The right button opens the edit screen with the selected model, now fNo 7, passed as the
        // "model" extra.
        a.onRightButtonClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(TemperatureAlarmEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, ((Model) edit.getSerializableExtra("model")).getFNo());

        // tv2 in the bottom bar applies the choice: the screen finishes with RESULT_OK and the
        // platform's node "2" properties then hold fNo 7.
        button(a, R.id.tv2).performClick();
        assertTrue(StubEnv.waitFor(() -> a.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(7, probe("2").get("fNo"));
    }

    @Test
    public void noPresetMessageUpdateAndPresetForms() throws Exception {
        SelectTemperatureAlarmActivity none = open("3"); // its preset is not of fType 0: nothing selected
        // Applying with nothing selected only shows the grill_no_preset toast and keeps the screen
        // open.
        button(none, R.id.tv2).performClick();
        assertTrue(StubEnv.waitFor(() -> none.getString(R.string.grill_no_preset).equals(StubEnv.toast())));
        assertFalse(none.isFinishing());

        SelectTemperatureAlarmActivity a = open("4");
        ListView lv = a.findViewById(R.id.lv1);
        lv.performItemClick(null, position(lv.getAdapter(), 3), 0);
        // tv3 is the bottom bar's other action. It also finishes the screen and writes the
        // selected fNo 3 into node "4"'s properties.
        button(a, R.id.tv3).performClick();
        assertTrue(StubEnv.waitFor(() -> a.isFinishing()));
        assertEquals(3, probe("4").get("fNo"));

        // The create screen is opened with type 0 and unit 1. The entered name "Brisket" and value
        // "203" must be saved as a preset with fMax 290.
        TemperatureAlarmCreateActivity create = Robolectric.buildActivity(TemperatureAlarmCreateActivity.class,
                new Intent().putExtra("type", 0).putExtra("unit", 1)).setup().get();
        ((EditText) create.findViewById(R.id.et1)).setText("Brisket");
        ((EditText) create.findViewById(R.id.et2)).setText("203");
        create.findViewById(R.id.tv2).performClick();
        assertTrue(StubEnv.waitFor(() -> create.isFinishing()));
        // The presets are read back from the platform, and JSONArray rewrites them in compact form
        // so the substring check does not depend on the stored spacing.
        String presets = DeviceController.getInstance(create).getTemperatureAlarms().data;
        assertTrue(presets, new JSONArray(presets).toString().contains("\"name\":\"Brisket\",\"fMax\":290"));

        TemperatureAlarmEditActivity edit = Robolectric.buildActivity(TemperatureAlarmEditActivity.class, new Intent()
                .putExtra("model", new Model(1001, 1, "Low and slow", 300, 260, false)).putExtra("unit", 0)).setup().get();
        // The edit screen, opened with unit 0, shows 100 and 80 for the model's 300 and 260.
        assertEquals("100", ((EditText) edit.findViewById(R.id.et2)).getText().toString());
        assertEquals("80", ((EditText) edit.findViewById(R.id.et3)).getText().toString());
        ((EditText) edit.findViewById(R.id.et3)).setText("");
        edit.findViewById(R.id.tv2).performClick();
        // Saving with et3 cleared is refused with the preset_input toast.
        assertTrue(StubEnv.waitFor(() -> edit.getString(R.string.preset_input).equals(StubEnv.toast())));

        eldano.linkhome.model.Device bare = BarbecuesActivityTest.grill(); // no multi-property map
        bare.multiProps = null;
        // setup() completing without an exception is the whole check for a device whose multiProps
        // is null.
        Robolectric.buildActivity(SelectTemperatureAlarmActivity.class, new Intent().putExtra("device", bare).putExtra("nodeId", "2")).setup();
    }
}
