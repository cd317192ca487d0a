/*
 * Tests the email login screen against StubEnv's environment. A good login stores the user,
 * password and token and opens MainActivity. An empty account or blank password gives a toast, a
 * wrong password shows an error text and saves no user, and a phone-number account leads to
 * PreBindEmailActivity. A country picked through CountrySelectActivity is shown, sent as ext, and
 * kept for the next login screen. Each third-party sign-in button on both login screens reports
 * its cancel or failure while the screen stays open and no user is saved.
 */
package eldano.linkhome.iot.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.adapter.CountrySelectActivity;
import eldano.linkhome.iot.mine.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Each test starts the environment and clears the saved user, so assertions on user() reflect
     * only that test's logins.
     */
    @Before
    public void setUp() throws Exception {
        StubEnv.start();
        AppContext.Companion.getInstance().saveUser(null);
    }

    private static User user() {
        return AppContext.Companion.getInstance().getUser();
    }

    /**
     * Fills account and password and presses login. Results arrive asynchronously, so callers poll
     * for them.
     */
    private static void enter(Activity a, String account, String password) {
        ((EditText) a.findViewById(R.id.user_name)).setText(account);
        ((EditText) a.findViewById(R.id.psw)).setText(password);
        a.findViewById(R.id.loginBtn).performClick();
    }

    /**
     * Searches the view tree depth first for a visible TextView with exactly this text. A hidden
     * parent stops the search of its whole subtree, so text inside a hidden layout does not count.
     */
    static boolean shows(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void emailLoginSavesUserAndOpensMain() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enter(a, StubEnv.EMAIL, StubEnv.PASSWORD);
        // Polls until the saved user carries the token "demo-token" returned by the login.
        assertTrue(StubEnv.waitFor(() -> user() != null && "demo-token".equals(user().getToken())));
        assertTrue(StubEnv.waitFor(() -> StubEnv.nextActivity(a) == MainActivity.class));
        assertEquals(StubEnv.PASSWORD, user().getPassword());
        // DeviceController must hold the same token, so the login passes it to the device layer as
        // well as saving it with the user.
        assertEquals("demo-token", eldano.linkhome.DeviceController.getInstance(a).getToken());
    }

    /** Job 2 rules: empty account, empty password, refused login, account without email. */
    @Test
    public void emailLoginChecksAndRefusal() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty account gives the input_account toast.
        enter(a, "", "x");
        StubEnv.waitFor(() -> StubEnv.toast() != null);
        assertEquals(a.getString(R.string.input_account), StubEnv.toast());
        // A password of a single space is treated as empty and gives input_password.
        enter(a, StubEnv.EMAIL, " ");
        StubEnv.waitFor(() -> a.getString(R.string.input_password).equals(StubEnv.toast()));
        assertEquals(a.getString(R.string.input_password), StubEnv.toast());

        enter(a, StubEnv.EMAIL, "wrong");
        String refused = a.getString(R.string.login_fail) + " wrong account or password";
        // The refusal, login_fail followed by " wrong account or password", is looked for as
        // visible text anywhere in the window.
        assertTrue(StubEnv.waitFor(() -> shows(a.getWindow().getDecorView(), refused)));
        assertNull(user());
        assertFalse(a.isFinishing());

        // The number "13700000000" with "phone1234" logs in, and the next screen must be
        // PreBindEmailActivity rather than MainActivity.
        enter(a, "13700000000", "phone1234");
        assertTrue(StubEnv.waitFor(() -> StubEnv.nextActivity(a) == PreBindEmailActivity.class));
    }

    /** Job 5: countryTV -> CountrySelectActivity (102); the pick shows on countryTV and goes as ext. */
    @Test
    public void countryPickShownAndSent() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.countryTV).performClick();
        // The country label starts CountrySelectActivity for a result with request code 102.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(102, asked.requestCode);
        assertEquals(CountrySelectActivity.class.getName(), asked.intent.getComponent().getClassName());

        CountrySelectActivity pick = Robolectric.buildActivity(CountrySelectActivity.class, asked.intent).setup().get();
        ListView list = pick.findViewById(R.id.lv1);
        // Row 4 of the country list must be "United States" with code 1. The picker finishes, and
        // its result code and intent are handed back with receiveResult.
        shadowOf(list).performItemClick(4);
        assertTrue(pick.isFinishing());
        shadowOf(a).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        assertEquals("United States", ((TextView) a.findViewById(R.id.countryTV)).getText().toString());
        ((EditText) a.findViewById(R.id.user_name)).setText(StubEnv.EMAIL);
        // buildLoginJson sends the picked code as the string "1" in ext.
        assertEquals("1", a.buildLoginJson().getString("ext"));

        ((EditText) a.findViewById(R.id.psw)).setText(StubEnv.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        // After a login the saved user holds country code 1 and its name.
        assertTrue(StubEnv.waitFor(() -> user() != null && user().getCountryCode() == 1));
        assertEquals("United States", user().getCountryName());
        // A new login screen takes the country from the saved user, so both the label and ext
        // carry over.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("United States", ((TextView) again.findViewById(R.id.countryTV)).getText().toString());
        assertEquals("1", again.buildLoginJson().getString("ext"));
    }

    /** Job 4: every sign-in button of both login screens reports its cancel / failure and the screen stays. */
    @Test
    public void thirdPartySignInCancelsAndScreenStays() throws Exception {
        // The same checks run on both screens through their shared ILoginActivity type.
        for (Class<? extends ILoginActivity> screen : java.util.Arrays.asList(LoginActivity.class, LoginByPhoneActivity.class)) {
            ILoginActivity a = Robolectric.buildActivity(screen).setup().get();
            String cancel = a.getString(R.string.cancel_third_login);
            // The phone screen has one button fewer, and names are matched by index, so it uses
            // only the first three names.
            int[] buttons = screen == LoginActivity.class ? new int[]{R.id.ll11, R.id.ll2, R.id.ll3, R.id.ll5}
                    : new int[]{R.id.ll11, R.id.ll2, R.id.ll3};
            String[] names = {"Wechat", "QQ", "SinaWeibo", "Twitter"};
            for (int i = 0; i < buttons.length; i++) {
                a.findViewById(buttons[i]).performClick();
                // cancel_third_login is a format string into which each button's name is
                // substituted.
                String expected = String.format(cancel, names[i]);
                assertTrue(screen + " " + names[i], StubEnv.waitFor(() -> expected.equals(StubEnv.toast())));
            }
            a.findViewById(R.id.ll4).performClick();
            assertTrue(StubEnv.waitFor(() -> String.format(cancel, "faceBook").equals(StubEnv.toast())));

            a.findViewById(R.id.ll6).performClick();
            // ll6 starts an activity for a result with request code 500. Answering RESULT_CANCELED
            // with no data must give login_fail plus " not signed in" and leave the screen open
            // with no user.
            ShadowActivity.IntentForResult google = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(500, google.requestCode);
            shadowOf(a).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
            assertTrue(StubEnv.waitFor(() -> (a.getString(R.string.login_fail) + " not signed in").equals(StubEnv.toast())));
            assertFalse(a.isFinishing());
            assertNull(user());
        }
    }
}
