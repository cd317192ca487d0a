/*
 * Tests the Wi-Fi picker used while pairing, with Robolectric shadows standing in for location
 * permission, the GPS provider and scan results. environment sets those before a screen opens. The
 * tests call it again to change results under a running screen, which picks them up only when a
 * scan-results broadcast arrives. The first test goes from the bind screen's SSID row into the
 * picker, back again, and on into pairing. The second covers the permission request and the
 * GPS-off dialog, where click finds a dialog button by its label.
 */
package eldano.linkhome.iot.device.bind;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.device.BindDeviceActivity;
import eldano.linkhome.iot.device.BindDeviceActivityTest;
import org.robolectric.shadows.ShadowLooper;
import eldano.sinde.baselibrary.base.MessageDialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WiFiSelectActivityTest.SlowScanWifiManager.class)
public class WiFiSelectActivityTest {

    /** A scan that finishes later, as on a phone (the stock shadow finishes at once, and the screen rescans on each result). */
    @Implements(WifiManager.class)
    public static class SlowScanWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean startScan() {
            // The stock shadow is not called, so a started scan delivers nothing by itself; new
            // results reach the screen only when the test sends the broadcast.
            return true;
        }
    }

    /**
     * Permissions are only granted, never revoked, so passing false relies on the fresh
     * application each Robolectric test gets. The GPS flag and the scan list are replaced on every
     * call, with one ScanResult per SSID and only SSID set.
     */
    private static void environment(boolean permission, boolean gps, String... ssids) {
        Application app = RuntimeEnvironment.getApplication();
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /**
     * Searches depth-first for the first TextView, buttons included, whose text equals text. It
     * returns performClick's answer, which is true when a click listener ran, or false when
     * nothing matched.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static WiFiSelectActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WiFiSelectActivity.class).putExtra("ssid", "cafe");
        return Robolectric.buildActivity(WiFiSelectActivity.class, intent).setup().get();
    }

    /**
     * Job 21 and its rule: opened from BindDeviceActivity's SSID row, one row per SSID ignoring case (first kept,
     * empty dropped), target marked, tap returns it to the row, where it stays and is the one pairing sends.
     */
    @Test
    public void listsDistinctSsidsAndReturnsTapped() throws Exception {
        StubEnv.login();
        BindDeviceActivityTest.joinWifi("cafe", "11:22:33:44:55:66");
        // Five raw results collapse to two rows: "HOME" and "home" fold into the first-seen
        // "Home", the empty SSID is dropped, and "Cafe" stays.
        environment(true, true, "Home", "", "HOME", "Cafe", "home");
        ActivityController<BindDeviceActivity> bindController = Robolectric.buildActivity(BindDeviceActivity.class,
                BindDeviceActivityTest.bindIntent(null)).setup();
        BindDeviceActivity bind = bindController.get();
        bind.findViewById(R.id.rl1).performClick();
        // The bind screen starts the picker with the joined SSID, "cafe" from joinWifi, as its
        // ssid extra.
        Intent pick = BindDeviceActivityTest.started(bind);
        assertEquals("cafe", pick.getStringExtra("ssid"));
        WiFiSelectActivity a = Robolectric.buildActivity(WiFiSelectActivity.class, pick).setup().get();
        ListView list = a.findViewById(R.id.lv1);
        assertEquals(2, list.getAdapter().getCount());
        View home = list.getAdapter().getView(0, null, list);
        View cafe = list.getAdapter().getView(1, null, list);
        assertEquals("Home", ((TextView) home.findViewById(R.id.tv1)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.iv2).getVisibility());
        // Only the Cafe row shows the mark, although the target was given as "cafe", so the match
        // ignores case.
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.iv2).getVisibility());

        environment(true, true, "Home", "Cafe", "Office");
        // Because of the slow-scan shadow, the new list appears only after this broadcast and a
        // main-looper idle; three distinct SSIDs give three rows.
        a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(cafe, 1, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Cafe", shadowOf(a).getResultIntent().getStringExtra("ssid"));

        // The picker's result is handed to the bind screen by hand. The pause and resume then
        // replay the lifecycle the bind screen goes through when the picker closes.
        shadowOf(bind).receiveResult(pick, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        bindController.pause().resume();
        StubEnv.waitFor(() -> true);
        assertNull(BindDeviceActivityTest.started(bind)); // no device registered
        TextView ssid = bind.findViewById(R.id.tv1);
        assertEquals("Cafe", ssid.getText().toString());
        ((EditText) bind.findViewById(R.id.et1)).setText("secret123");
        bind.findViewById(R.id.tv2).performClick();
        assertEquals("Cafe", BindDeviceActivityTest.started(bind).getStringExtra("ssid"));
    }

    /** Without location permission it asks first and lists after the grant; with GPS off it offers the location settings. */
    @Test
    public void permissionAndGpsOff() {
        environment(false, true, "Home");
        WiFiSelectActivity a = open();
        ListView list = a.findViewById(R.id.lv1);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // No adapter exists until the grant, so nothing is listed while the request is pending.
        assertNull(list.getAdapter());
        // The test delivers the grant itself through the callback; once the grant arrives, the one
        // scanned SSID is listed.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list.getAdapter().getCount());

        environment(true, false, "Home");
        WiFiSelectActivity b = open();
        // With permission granted but GPS off, the list stays empty and the screen shows its
        // dialog instead.
        assertNull(((ListView) b.findViewById(R.id.lv1)).getAdapter());
        MessageDialog2 dialog = (MessageDialog2) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The go-to-open button starts the location settings for a result instead of listing
        // networks.
        click(dialog.getWindow().getDecorView(), b.getString(R.string.go_to_open));
        Intent settings = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
    }
}
