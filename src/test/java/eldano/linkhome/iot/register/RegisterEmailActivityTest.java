/*
 * Robolectric tests drive the email screen through its three text fields and its submit row in the
 * two modes set by the "flag" extra: 0 registers an account and 1 resets a password. setUp starts
 * the stub environment and clears the saved user before each test, so every test begins logged
 * out. open builds the screen with a flag, and submit fills the fields, clicks and waits for a
 * toast. Results are read from toasts, the shown MessageDialog2, the user saved in AppContext, and
 * the activity's result code and finishing state.
 */
package eldano.linkhome.iot.register;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.sinde.baselibrary.base.MessageDialog2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterEmailActivityTest {

    @Before
    public void setUp() throws Exception {
        StubEnv.start();
        // Saving a null user clears any user an earlier test left in AppContext, so registration
        // starts from no user.
        AppContext.Companion.getInstance().saveUser(null);
        // The permission is granted before open builds any screen, so it is already held while the
        // activity runs its lifecycle in setup().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Builds the screen from an Intent that carries the mode in "flag" and runs it through
     * setup(), so the returned activity is created, started and resumed.
     */
    private static RegisterEmailActivity open(int flag) {
        return Robolectric.buildActivity(RegisterEmailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterEmailActivity.class).putExtra("flag", flag)).setup().get();
    }

    /**
     * The user_name, yzm_code and psw fields take the email, password and repeat in that order;
     * the method returns the first toast text seen after the click.
     */
    private static String submit(RegisterEmailActivity a, String email, String password, String repeat) throws Exception {
        ((EditText) a.findViewById(R.id.user_name)).setText(email);
        ((EditText) a.findViewById(R.id.yzm_code)).setText(password);
        ((EditText) a.findViewById(R.id.psw)).setText(repeat);
        // Clearing the toast record first matters: without it the wait below would end at once on
        // the previous submit's toast, and the caller would compare stale text.
        org.robolectric.shadows.ShadowToast.reset();
        a.findViewById(R.id.rl1).performClick();
        // The wait's result is ignored, so if no toast comes, toast() gives null and the caller's
        // assertEquals fails.
        StubEnv.waitFor(() -> StubEnv.toast() != null);
        return StubEnv.toast();
    }

    /** Job 6: app/reg with a new email stores the user id and country, shows the success dialog, RESULT_OK on confirm; log-out then works. */
    @Test
    public void registerShowsSuccessAndReturnsOk() throws Exception {
        RegisterEmailActivity a = open(0);
        // The nanoTime suffix makes the address new on each run, so the stub server does not
        // refuse it as an existing account.
        String email = "new" + System.nanoTime() + "@example.com";
        ((EditText) a.findViewById(R.id.user_name)).setText(email);
        ((EditText) a.findViewById(R.id.yzm_code)).setText("pass1234");
        ((EditText) a.findViewById(R.id.psw)).setText("pass1234");
        a.findViewById(R.id.rl1).performClick();
        // Registration completes asynchronously, so the test polls until a MessageDialog2 is among
        // the shown dialogs before it reads the saved user.
        assertTrue(StubEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MessageDialog2)));
        assertEquals(email, AppContext.Companion.getInstance().getUser().getUserId());
        assertEquals(86, AppContext.Companion.getInstance().getUser().getCountryCode());
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MessageDialog2).findFirst().get();
        // Up to this point the screen must still be open: only the confirm press sets RESULT_OK
        // and finishes it.
        assertFalse(a.isFinishing());
        // clickText searches the dialog's whole view tree for a view whose label is the localized
        // sure string.
        clickText(dialog.getWindow().getDecorView(), a.getString(R.string.sure));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // A login screen built after registration must show the china label in countryTV, which
        // matches the country stored above.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(a.getString(R.string.china), ((TextView) login.findViewById(R.id.countryTV)).getText().toString());
        // logout(true) must leave the saved user in place with the registered email as its id.
        AppContext.Companion.getInstance().logout(true);
        assertEquals(email, AppContext.Companion.getInstance().getUser().getUserId());
    }

    /** Register input checks in order (email, password, repeat, match) and a refused app/reg. */
    @Test
    public void registerInputChecks() throws Exception {
        RegisterEmailActivity a = open(0);
        // Each call breaks a valid form in one field, and the expected toasts show the order of
        // the checks: an empty email is reported even though both password fields are filled.
        assertEquals(a.getString(R.string.input_email), submit(a, "", "a", "a"));
        assertEquals(a.getString(R.string.input_password), submit(a, "x@example.com", "", "a"));
        // An empty repeat field gives the same input_password message as an empty password.
        assertEquals(a.getString(R.string.input_password), submit(a, "x@example.com", "a", ""));
        assertEquals(a.getString(R.string.input_two_password_different), submit(a, "x@example.com", "a", "b"));
        // StubEnv.EMAIL is already registered, so the request reaches the stub server and the
        // server's refusal text is shown as the toast.
        assertEquals("account exists", submit(a, StubEnv.EMAIL, "a", "a"));
        assertFalse(a.isFinishing());
    }

    /** Job 7: flag 1 hides the password rows, checks the email, posts app/reset, RESULT_OK. */
    @Test
    public void resetPasswordReturnsOk() throws Exception {
        RegisterEmailActivity a = open(1);
        // In reset mode the password rows are GONE; submit still fills them, and the empty values
        // do not block the reset.
        assertEquals(View.GONE, a.findViewById(R.id.passwordRL1).getVisibility());
        assertEquals(a.getString(R.string.input_email), submit(a, "", "", ""));
        assertEquals("account not found", submit(a, "nobody@example.com", "", ""));
        assertEquals(a.getString(R.string.reset_success), submit(a, StubEnv.EMAIL, "", ""));
        // The screen finishes some time after the success toast, so the test polls isFinishing
        // before it reads the result code.
        assertTrue(StubEnv.waitFor(a::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /**
     * Depth-first walk that clicks every TextView whose text equals the given string, not just the
     * first; a Button counts because it extends TextView. If nothing matches, nothing is clicked.
     */
    static void clickText(View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            v.performClick();
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) v).getChildAt(i), text);
            }
        }
    }
}
