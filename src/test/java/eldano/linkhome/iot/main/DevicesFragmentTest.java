/*
 * Drives the devices tab of MainActivity against the platform. openTab builds MainActivity,
 * selects the devices tab and finds the fragment by tag. next drains started activities until one
 * of the expected class appears, so other launches, such as the scanner that each test drains
 * first, do not break the order. The first test checks, in order: the list with a new plug, row
 * click handling after items are swapped, opening devices by type, pull to refresh, online and
 * status events, and deletion through a confirm dialog. The second logs in to an account with no
 * devices and checks that the add-device hint opens the scanner.
 */
package eldano.linkhome.iot.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.AppApplication;
import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.codescan.MipcaActivityCapture;
import eldano.linkhome.iot.device.BindDeviceActivity;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceChild;
import eldano.sinde.baselibrary.base.components.BaseListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesFragmentTest {

    private MainActivity main;
    private DevicesFragment fragment;

    /**
     * The fragment's tag is the tab button's id as a string. Idling the looper lets the tab switch
     * complete before the lookup.
     */
    private void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_button_devices);
        ShadowLooper.idleMainLooper();
        fragment = (DevicesFragment) main.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_button_devices));
    }

    private ListView list() {
        return fragment.getView().findViewById(R.id.lv1);
    }

    /**
     * Skips intents without a component or of another class. If none match, the assertion fails
     * naming the expected class.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && !expected.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(expected.getSimpleName() + " not started", intent);
        return intent;
    }

    /**
     * ListView holds children only for visible rows, so the adapter position is turned into a
     * child index by subtracting the first visible position. Idling first lets pending layout
     * finish.
     */
    private View row(int position) {
        ShadowLooper.idleMainLooper();
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string, used to find the
     * dialog's confirm button.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The title bar's visible image button (the add button). */
    private static View findRightButton(ViewGroup bar) {
        // Scans from the last child backward and returns the first visible child with a left
        // compound drawable. Every child reached is cast to TextView.
        for (int i = bar.getChildCount() - 1; i >= 0; i--) {
            View child = bar.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && ((TextView) child).getCompoundDrawables()[0] != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Linear search of the adapter by _id. It returns -1 when the device is absent, which the
     * tests use to check a deletion.
     */
    private int indexOf(String id) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (id.equals(((Device) list().getAdapter().getItem(i))._id)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void devicesTabListsOpensFollowsPushesAndDeletes() throws Exception {
        StubEnv.login();
        Device plug = new Device();
        plug.deviceId = "A0B1C2D3E4AA";
        plug.modelId = "m1";
        plug.houseId = "h1";
        // The plug is registered in house h1, and the list must then hold four devices including
        // it.
        String plugId = DeviceController.getInstance(AppApplication.Companion.getInstance()).registerDevice(plug).data._id;
        openTab();

        Intent scan = next(MipcaActivityCapture.class);
        // The scanner's result "T2T" must be forwarded as the agent extra when BindDeviceActivity
        // starts.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "T2T"));
        assertEquals("T2T", next(BindDeviceActivity.class).getStringExtra("agent"));

        assertTrue(StubEnv.waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 4));
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.empty_rl).getVisibility());
        // a row that switched the one-channel plug no longer switches once it shows the three-channel switch
        int p = indexOf(plugId);
        assertTrue(row(p).findViewById(R.id.ll1).hasOnClickListeners());
        // Swapping the plug and d1 in the adapter's list and notifying rebinds the row at p to d1.
        // The row's ll1 must lose the click listener set for the plug, yet a tap on it opens d1.
        java.util.Collections.swap(((BaseListAdapter<?>) list().getAdapter()).getItems(), p, indexOf("d1"));
        ((BaseListAdapter<?>) list().getAdapter()).notifyDataSetChanged();
        assertFalse(row(p).findViewById(R.id.ll1).hasOnClickListeners());
        HomeFragmentTest.tap(row(p), row(p).findViewById(R.id.ll1));
        assertEquals("a tap on its icon opens it", "d1", ((Device) next(DeviceInfo2Activity.class).getSerializableExtra("device"))._id);
        // The title bar's add button opens the scanner.
        findRightButton(main.getNavigationView()).performClick();
        next(MipcaActivityCapture.class);

        // a device added on the platform shows after a pull to refresh, and the rows follow the new list
        Device lamp = new Device();
        lamp.deviceId = "A0B1C2D3E4AB";
        lamp.modelId = "m3";
        lamp.houseId = "h1";
        String lampId = DeviceController.getInstance(main).registerDevice(lamp).data._id;
        // refresh(false) reloads from the platform. The list is polled until it holds five devices
        // including the lamp.
        fragment.refresh(false);
        assertTrue(StubEnv.waitFor(() -> list().getAdapter().getCount() == 5 && indexOf(lampId) >= 0));
        // d2 opens BarbecuesActivity and d1 opens DeviceInfo2Activity.
        HomeFragmentTest.tap(row(indexOf("d2")));
        next(BarbecuesActivity.class);
        HomeFragmentTest.tap(row(indexOf("d1")));
        next(DeviceInfo2Activity.class);

        // The online event for 4661 with 0 must mark d2 offline, since a tap on it then gives the
        // device_is_outline toast. The status event for 4660 must leave d1 with status 1, its
        // second child 1 and its first child 0.
        fragment.onDeviceOnline(null, 4661, 0);
        fragment.onDeviceStatus(null, 4660, 1, 2, 1);
        ShadowLooper.idleMainLooper();
        HomeFragmentTest.tap(row(indexOf("d2")));
        assertEquals(main.getString(R.string.device_is_outline), StubEnv.toast());
        Device sw = (Device) list().getAdapter().getItem(indexOf("d1"));
        assertEquals(1, sw.status);
        assertEquals(1, sw.children.get(1).status);
        assertEquals(0, sw.children.get(0).status);

        ((BaseListAdapter<?>) list().getAdapter()).onItemChanged(0, indexOf(plugId), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        findText(dialog.getWindow().getDecorView(), main.getString(R.string.sure)).performClick();
        assertTrue(StubEnv.waitFor(() -> list().getAdapter().getCount() == 4 && indexOf(plugId) < 0));
        assertFalse(DeviceController.getInstance(main).fetchDevice(plugId).success);
    }

    @Test
    public void emptyAccountShowsAddDeviceHintThatOpensScanner() throws Exception {
        // The environment starts without a login; the account with no devices is signed in through
        // the login screen.
        StubEnv.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText("empty@example.com");
        ((EditText) login.findViewById(R.id.psw)).setText("empty1234");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(StubEnv.waitFor(() -> AppContext.Companion.getInstance().getUser() != null
                && "empty@example.com".equals(AppContext.Companion.getInstance().getUser().getEmail())
                && AppContext.Companion.getInstance().getUser().getToken() != null));
        openTab();
        // The scanner launched when the tab opens is drained first, so the last next call checks
        // only the launch caused by the hint.
        next(MipcaActivityCapture.class);
        View empty = fragment.getView().findViewById(R.id.empty_rl);
        // The empty view becomes visible once the empty list has loaded, so it is polled.
        assertTrue(StubEnv.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        TextView hint = empty.findViewById(R.id.tv1);
        assertEquals(main.getString(R.string.add_device), hint.getText().toString());
        hint.performClick();
        next(MipcaActivityCapture.class);
    }
}
