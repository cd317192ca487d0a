/*
 * Drives LauncherActivity under Robolectric. open starts the screen and waits until its init has
 * replaced a marker LinkInfo. launch saves a user, waits for the screen to finish and returns the
 * class it started. The first test checks the launch image for each locale and the routing by
 * which user fields are set. The second test delivers permission results by hand to check that
 * requests come one after the other and that a denial finishes the screen without starting
 * anything. setUp calls StubEnv.start before each test.
 */
package eldano.linkhome.iot;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.login.secondpassword.SecondPasswordActivity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.pair.link.LinkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any screen being opened.
        StubEnv.start();
    }

    /**
     * Starts the screen and waits for its SDK init to answer (it saves a new LinkInfo), so that no
     * answer reaches a later test.
     */
    private static LauncherActivity open() throws Exception {
        // A fresh object compared by identity, so the wait ends when the screen saves any other
        // LinkInfo, even one with equal contents.
        LinkInfo mark = new LinkInfo();
        AppContext.Companion.getInstance().saveLinkInfo(mark);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // waitFor returns a boolean; asserting it turns a timeout into a failure here, not in a
        // later test.
        assertTrue(StubEnv.waitFor(() -> AppContext.Companion.getInstance().linkInfo() != mark));
        return a;
    }

    private static Class<?> launch(User user) throws Exception {
        AppContext.Companion.getInstance().saveUser(user);
        LauncherActivity a = open();
        // The screen finishes once it has routed, and only then is the started activity read.
        assertTrue(StubEnv.waitFor(a::isFinishing));
        return StubEnv.nextActivity(a);
    }

    /** Job 1: launch image by locale, then Login / Main / SecondPassword by the saved user. */
    @Test
    public void startShowsImageAndRoutesByUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE, STORAGE);
        LauncherActivity a = open();
        assertEquals(R.mipmap.launcher_img_en, shadowOf(((ImageView) a.findViewById(R.id.launcherIV)).getDrawable()).getCreatedFromResId());
        // Applied after the first open, so only the second open loads the zh image.
        RuntimeEnvironment.setQualifiers("zh");
        a = open();
        assertEquals(R.mipmap.launcher_img, shadowOf(((ImageView) a.findViewById(R.id.launcherIV)).getDrawable()).getCreatedFromResId());

        // Routing expected: no user, or a user without a password, goes to Login; a password goes
        // to Main; a password plus a two-level code goes to SecondPassword. The same User object
        // gains one field per call.
        assertEquals(LoginActivity.class, launch(null));
        User user = new User();
        user.setUserId(StubEnv.EMAIL);
        assertEquals(LoginActivity.class, launch(user));
        user.setPassword(StubEnv.PASSWORD);
        assertEquals(MainActivity.class, launch(user));
        user.setTwoLevel("1234");
        assertEquals(SecondPasswordActivity.class, launch(user));
    }

    /** Phone-state then storage permission are asked one after the other; a denial closes the screen. */
    @Test
    public void permissionsAskedInTurnAndDenialCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.Companion.getInstance().saveUser(null);
        LauncherActivity a = open();
        // Before any grant, phone state is expected as the third entry of the last request.
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[2].equals(PHONE));
        shadowOf(app).grantPermissions(PHONE);
        // The callback is invoked by hand with request code 1. The shadow grant makes later
        // permission checks agree with the result.
        a.onRequestPermissionsResult(1, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is started while storage is still pending.
        assertNull(StubEnv.nextActivity(a));
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(LoginActivity.class, StubEnv.nextActivity(a));

        // Overrides the grant made above, so the fresh screen asks for phone state again.
        shadowOf(app).denyPermissions(PHONE);
        a = open();
        a.onRequestPermissionsResult(1, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertNull(StubEnv.nextActivity(a));
        a = open();
        // Granted entries (0) before the denial do not help: one denied entry is expected to close
        // the screen.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, PHONE}, new int[]{0, 0, PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertNull(StubEnv.nextActivity(a));
    }
}
