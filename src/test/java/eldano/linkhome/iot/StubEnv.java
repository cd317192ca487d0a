package eldano.linkhome.iot;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.pair.link.LinkInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the stand-ins (platform, broker, devices) once per JVM, links the app to the
 * platform as LauncherActivity does, and signs in the seed user the way LoginActivity stores it.
 */
public final class StubEnv {

    public static final String EMAIL = "demo@example.com";
    public static final String PASSWORD = "demo1234";

    private static boolean started;

    private StubEnv() {
    }

    /**
     * Starts the stand-ins (once; later calls put the platform back to its seed) and links the app
     * to the platform (what LauncherActivity does).
     */
    public static synchronized void start() throws Exception {
        if (!started) {
            stubs.platform.PlatformStub.start();
            stubs.broker.Broker.start();
            stubs.devices.Devices.start();
            started = true;
        } else {
            stubs.platform.PlatformStub.reset();
        }
        LinkInfo link = DeviceController.getInstance(AppApplication.Companion.getInstance()).authenticate("linkhome-app").data;
        AppContext.Companion.getInstance().saveLinkInfo(link);
    }

    /** start() plus the seed user signed in with a token, as a successful login leaves it. */
    public static User login() throws Exception {
        start();
        User user = new User();
        user.setUserId(EMAIL);
        user.setEmail(EMAIL);
        user.setPassword(PASSWORD);
        user.setToken("demo-token");
        user.setCountryCode(86);
        user.setCountryName("China");
        AppContext.Companion.getInstance().saveUser(user);
        // as after a sign-out (backupUserInfo): no house kept from an account an earlier test signed in
        AppContext.Companion.getInstance().setHouse(null);
        DeviceController.getInstance(AppApplication.Companion.getInstance()).setToken("demo-token");
        return user;
    }

    /** Runs the main looper until the condition holds (background threads post back to it). */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public static String toast() {
        CharSequence text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    public static Class<?> nextActivity(Activity from) {
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? null : classOf(next.getComponent().getClassName());
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
