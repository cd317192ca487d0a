/*
 * Checks sign-out and the choice of failure message. assertSignedOut checks the state left after a
 * sign-out. The first test reaches that state three ways: logout(true), an activity's
 * handleApiResult and a fragment's handleApiResult, the last two given code 1100. failure builds a
 * failed ApiResult from a code and a message. The second test feeds a table of such results to
 * both handlers, compares each toast, and then checks that a success returns true and shows no
 * toast.
 */
package eldano.linkhome.iot;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Function;

import eldano.linkhome.DeviceController;
import eldano.linkhome.api.ApiResult;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.main.SceneFragment;
import eldano.linkhome.iot.mine.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {

    /**
     * success false is what makes the handlers treat the result as a failure; the ok case later
     * flips it to true.
     */
    private static ApiResult<String> failure(int code, String message) {
        ApiResult<String> result = new ApiResult<>();
        result.success = false;
        result.code = code;
        result.message = message;
        return result;
    }

    /** The signed-out state: account and country kept, password and token gone, Login opened. */
    private static void assertSignedOut(Application app) {
        User kept = AppContext.Companion.getInstance().getUser();
        assertEquals(StubEnv.EMAIL, kept.getUserId());
        assertEquals(86, kept.getCountryCode());
        assertNull(kept.getPassword());
        assertNull(kept.getToken());
        assertNull(DeviceController.getInstance(app).getToken());
        // getNextStartedActivity removes the intent it returns, so each check consumes the Login
        // start made by the step just before it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flag is tested with a mask, so other flags may be set alongside it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Job 12: logout(true), and the 1100 answer through an activity and through a fragment. */
    @Test
    public void logoutAndNotLoggedInAnswerOpenLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubEnv.login();
        AppContext.Companion.getInstance().logout(true);
        assertSignedOut(app);

        // Logs in again because the previous step cleared the password and token.
        StubEnv.login();
        AppNavigationActivity a = Robolectric.buildActivity(AppNavigationActivity.class).setup().get();
        assertFalse(a.handleApiResult(failure(1100, "not logged in")));
        assertSignedOut(app);

        StubEnv.login();
        AppNavigationActivity host = Robolectric.buildActivity(AppNavigationActivity.class).setup().get();
        SceneFragment fragment = new SceneFragment();
        // commitNow attaches the fragment at once, so it has its activity before handleApiResult
        // runs.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertFalse(fragment.handleApiResult(failure(1100, "not logged in")));
        assertSignedOut(app);
    }

    /** handleApiResult's message: null, code -1, over 80 chars, with a colon, plain; same in activity and fragment. */
    @Test
    public void failureMessageChoice() throws Exception {
        StubEnv.login();
        AppNavigationActivity a = Robolectric.buildActivity(AppNavigationActivity.class).setup().get();
        SceneFragment fragment = new SceneFragment();
        a.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        String format = a.getString(R.string.error_msg);
        // Each row is code, message and expected toast. A null message gives unknown_error. Code
        // -1 gives error_network whatever the message. An 81-character message gives server_error
        // inside error_msg. A message with an ASCII or full-width colon is shown unchanged. A
        // plain message is wrapped in error_msg.
        String[][] cases = {
                {"0", null, a.getString(R.string.unknown_error)},
                {"-1", "java.net.ConnectException", a.getString(R.string.error_network)},
                {"500", new String(new char[81]).replace('\0', 'x'), String.format(format, a.getString(R.string.server_error))},
                {"1002", "Error: device offline", "Error: device offline"},
                {"1003", "设备：离线", "设备：离线"},
                {"1004", "device offline", String.format(format, "device offline")}};
        for (Function<ApiResult<String>, Boolean> handler : java.util.Arrays.<Function<ApiResult<String>, Boolean>>asList(
                a::handleApiResult, fragment::handleApiResult)) {
            for (String[] c : cases) {
                // Clears the previous row's toast so an old one is never read as this row's.
                ShadowToast.reset();
                assertFalse(handler.apply(failure(Integer.parseInt(c[0]), c[1])));
                // The toast may be posted later, so the test waits for it instead of reading at
                // once.
                StubEnv.waitFor(() -> StubEnv.toast() != null);
                assertEquals(c[2], StubEnv.toast());
            }
            ApiResult<String> ok = failure(0, "ok");
            ok.success = true;
            ShadowToast.reset();
            assertTrue(handler.apply(ok));
            // Runs posted tasks first, so a delayed toast would show up before the null check.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(StubEnv.toast());
        }
        // None of these failures may clear the saved password, unlike the 1100 answer.
        assertEquals(StubEnv.PASSWORD, AppContext.Companion.getInstance().getUser().getPassword());
    }
}
