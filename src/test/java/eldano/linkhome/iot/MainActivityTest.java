/*
 * Tests MainActivity against the StubEnv session. It covers tab switching and fragment reuse,
 * grill events stored as database rows and alarm screens, readings from the push channel, the
 * timezone and version prompts, the disconnect banner and back press, broadcasts, and location
 * updates after a permission grant. Helpers read the private devices field by reflection, search
 * view trees for texts and count TemperatureModel rows for GRILL. setUp logs in and grants both
 * location permissions before each test.
 */
package eldano.linkhome.iot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.device.deviceinfo.barbecues.GrillAlarmDialog;
import eldano.linkhome.iot.device.deviceinfo.barbecues.TemperatureModel;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.main.DevicesFragment;
import eldano.linkhome.iot.main.HomeFragment;
import eldano.linkhome.iot.main.MineFragment;
import eldano.linkhome.iot.main.SceneFragment;
import eldano.linkhome.iot.mine.model.User;
import eldano.sinde.baselibrary.base.AbstractBaseActivity;
import eldano.sinde.baselibrary.base.MessageDialog2;
import eldano.sinde.baselibrary.db.DbQuery;
import eldano.sinde.baselibrary.utility.LocationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Short number used both in the device events below and in the row count in rows.
     */
    private static final int GRILL = 4661;

    @Before
    public void setUp() throws Exception {
        StubEnv.login();
        // With these grants the screen can start without a location request; the location test
        // denies them again on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Checking a radio button triggers the switch. Idling runs the posted fragment transaction
     * before the lookup by the button id's tag.
     */
    private static Fragment tab(MainActivity a, int id) {
        ((RadioGroup) a.findViewById(R.id.tab_bar)).check(id);
        ShadowLooper.idleMainLooper();
        return a.getFragmentManager().findFragmentByTag(String.valueOf(id));
    }

    private static Object devicesOf(MainActivity a) throws Exception {
        // Reads a private field by name, so renaming devices in MainActivity breaks this helper
        // and every wait built on it.
        Field f = MainActivity.class.getDeclaredField("devices");
        f.setAccessible(true);
        return f.get(a);
    }

    /**
     * The main screen's loads from its start have answered (its device list, the home tab's rooms and devices);
     * a log-out before that leaves them to answer a later test without a token, which signs it out.
     */
    public static boolean loaded(MainActivity a) {
        Fragment home = a.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_button_home));
        try {
            // Any exception, such as the home fragment or its view not existing yet, counts as not
            // loaded.
            return devicesOf(a) != null && ((ExpandableListView) home.getView().findViewById(R.id.eplv1)).getExpandableListAdapter() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static int rows(Class<?> model) {
        // Counts rows of the given model whose shortNum equals GRILL.
        return AppContext.Companion.getInstance().database().query(DbQuery.from(model).where("shortNum", "=", GRILL)).size();
    }

    private static TextView findText(View v, String text) {
        // contentEquals compares the text as a CharSequence, so styled text still matches. The
        // search is depth-first and returns the first match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void tabsShowOneFragmentEachReusedByTag() {
        MainActivity a = main();
        Fragment home = a.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_button_home));
        assertTrue(home instanceof HomeFragment);
        assertTrue(tab(a, R.id.tab_button_devices) instanceof DevicesFragment);
        Fragment mine = tab(a, R.id.tab_button_my);
        assertTrue(mine instanceof MineFragment);
        Fragment scene = tab(a, R.id.tab_button_scene);
        assertTrue(scene instanceof SceneFragment);
        assertNotNull(findText(scene.getView(), a.getString(R.string.scene_empty)));
        assertNotNull(findText(a.getNavigationView(), a.getString(R.string.tab_scene)));
        assertSame(home, tab(a, R.id.tab_button_home));
        assertSame(mine, tab(a, R.id.tab_button_my));
        assertTrue(mine.isVisible() && home.isHidden());
        // Four tabs add one fragment each, and going back to home and my reuses theirs, so the
        // count stays at four.
        assertEquals(4, a.getFragmentManager().getFragments().size());
        // a failed answer with no message reaching a removed tab shows nothing and does not crash
        a.getFragmentManager().beginTransaction().remove(scene).commitNow();
        // A default ApiResult sent to a detached fragment must return false without a crash; the
        // idle flushes anything it posted.
        assertFalse(((SceneFragment) scene).handleApiResult(new eldano.linkhome.api.ApiResult<>()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grillReadingsAreStoredAlarmsOpenOnceAndOfflineClears() throws Exception {
        MainActivity a = main();
        assertTrue(StubEnv.waitFor(() -> { try { return devicesOf(a) != null; } catch (Exception e) { return false; } }));
        int before = rows(TemperatureModel.class);
        // With code 9, a four-int payload is expected to add two rows and a two-int payload one
        // more row.
        a.onDeviceEvent(null, GRILL, 2, 9, new int[]{1, 150, 2, 160});
        assertEquals(before + 2, rows(TemperatureModel.class));
        a.onDeviceEvent(null, GRILL, 1, 9, new int[]{7, 150});
        assertEquals(before + 3, rows(TemperatureModel.class));

        // The third argument becomes the alarm's nodeId: 1 here and 2 below. The temperature and
        // preset name come from the app's own data.
        a.onDeviceEvent(null, GRILL, 1, 10, new int[]{2});
        assertTrue(StubEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        Intent alarm = shadowOf(a).getNextStartedActivity();
        assertEquals(GrillAlarmDialog.class.getName(), alarm.getComponent().getClassName());
        assertEquals("1", alarm.getStringExtra("nodeId"));
        assertEquals(226, alarm.getIntExtra("temperature", 0));
        assertEquals("Beef", alarm.getStringExtra("presetName"));
        // Opening the alarm screen for node 1 makes a repeated event for node 1 start nothing.
        Robolectric.buildActivity(GrillAlarmDialog.class, alarm).setup();
        a.onDeviceEvent(null, GRILL, 1, 10, new int[]{2});
        // A real sleep followed by an idle gives any delayed start time to happen before the test
        // asserts that none came.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onDeviceEvent(null, GRILL, 2, 10, new int[]{2});
        assertTrue(StubEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("nodeId"));

        // An online state of 0 is expected to clear the grill's rows; the wait allows the clearing
        // to finish asynchronously.
        a.onDeviceOnline(null, GRILL, 0);
        assertTrue(StubEnv.waitFor(() -> rows(TemperatureModel.class) == 0));
    }

    @Test
    public void grillReadingArrivesThroughPushChannel() throws Exception {
        MainActivity a = main();
        // Publishes only after the controller reports it is connected, so the reading is not sent
        // too early.
        assertTrue(StubEnv.waitFor(() -> { try { return devicesOf(a) != null && DeviceController.getInstance(a).isConnected(); } catch (Exception e) { return false; } }));
        int before = rows(TemperatureModel.class);
        stubs.devices.Devices.publishTemperature(1, 150);
        assertTrue(StubEnv.waitFor(() -> rows(TemperatureModel.class) > before));
    }

    @Test
    public void timezoneChangePromptsRelogin() throws Exception {
        User user = AppContext.Companion.getInstance().getUser();
        // A saved timezone that differs from the current one makes the screen prompt; the neutral
        // button is expected to sign out and open Login.
        user.setTimezone("Pacific/Nowhere");
        AppContext.Companion.getInstance().saveUser(user);
        MainActivity a = main();
        // Waiting on loaded before signing out keeps the startup answers inside this test.
        assertTrue(StubEnv.waitFor(() -> loaded(a)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(AppContext.Companion.getInstance().getUser().getPassword());
        assertEquals(LoginActivity.class, StubEnv.nextActivity(a));
    }

    @Test
    public void olderVersionShowsUpdateDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lowers the installed version name to 0.9, the version the controller test's check
        // reports an update for.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        MainActivity a = main();
        assertTrue(StubEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog2));
        MessageDialog2 dialog = (MessageDialog2) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), a.getString(R.string.find_new_version)));
        findText(dialog.getWindow().getDecorView(), a.getString(R.string.update_now)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // After update now, the dialog must be closed and the version notice shown as a toast.
        assertEquals(a.getString(R.string.check_app_version_notice), StubEnv.toast());
    }

    /** The server-disconnect banner while it shows its notice, else null. */
    public static TextView banner(MainActivity a) {
        String notice = a.getString(R.string.notification_server_disconnect);
        // Looks only at the root view's direct children, not deeper views.
        for (int i = 0; i < a.getRootView().getChildCount(); i++) {
            View child = a.getRootView().getChildAt(i);
            if (child instanceof TextView && notice.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
        }
        return null;
    }

    @Test
    public void disconnectBannerAndBackPress() {
        MainActivity a = main();
        // State 0 is expected to show the banner and state 1 to hide it. The same view stays
        // attached with its visibility set to GONE.
        a.onConnectionChanged(0, "lost");
        ShadowLooper.idleMainLooper();
        TextView banner = banner(a);
        assertNotNull(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        a.onConnectionChanged(1, "");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, banner.getVisibility());

        // A single back press only shows the exit toast; the screen stays open.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.exit_system), StubEnv.toast());
        assertFalse(a.isFinishing());
    }

    /**
     * Counts initViews calls, so the test can see that a network-change broadcast rebuilds another
     * open base activity.
     */
    public static class LiveActivity extends AbstractBaseActivity {
        int rebuilt;

        @Override
        public void initViews() {
            rebuilt++;
        }
    }

    @Test
    public void broadcastsRebuildViewsAndRefetchDevices() throws Exception {
        MainActivity a = main();
        assertTrue(StubEnv.waitFor(() -> { try { return devicesOf(a) != null; } catch (Exception e) { return false; } }));
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        a.sendBroadcast(new Intent(MainActivity.Companion.getNetworkChangedAction()));
        ShadowLooper.idleMainLooper();
        // The rebuild is delayed: nothing happens on an immediate idle, and one call happens after
        // advancing the clock three seconds.
        assertEquals(0, live.rebuilt);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, live.rebuilt);

        // Compared by identity: after the devices-changed broadcast a different list object is
        // expected.
        Object old = devicesOf(a);
        a.sendBroadcast(new Intent(MainActivity.Companion.getDevicesChangedAction()));
        assertTrue(StubEnv.waitFor(() -> { try { return devicesOf(a) != old; } catch (Exception e) { return false; } }));
    }

    @Test
    public void locationUpdatesStartAfterPermissionGrant() throws Exception {
        // Clears LocationHelper's static instance so state from earlier tests does not carry into
        // this one.
        Field f = LocationHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // Overrides setUp's grant, so the screen must ask for coarse location and must not request
        // updates yet.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity a = main();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Replies with the request code the activity actually used.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        assertFalse(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        shadowOf(lm).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        // After one fix at 31.2, 121.5, the network requests are expected to be gone, so updates
        // stop after the first location.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }
}
