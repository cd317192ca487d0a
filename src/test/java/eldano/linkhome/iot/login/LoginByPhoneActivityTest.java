/*
 * Follows the phone login path from the email screen. phoneLoginID on LoginActivity starts
 * LoginByPhoneActivity, which hides that same view and gives the account field a phone input type.
 * Pressing login with no number shows the input_account toast, and a wrong password shows a
 * refusal toast. The right password saves the user with password "phone1234", country code 86 and
 * a token starting with "token-", then opens MainActivity.
 */
package eldano.linkhome.iot.login;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.mine.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginByPhoneActivityTest {

    /** Job 3: opened from the email login screen; phone number and password, refused login toast, then a good login saves the user and opens Main. */
    @Test
    public void phoneLoginSavesUserAndOpensMain() throws Exception {
        StubEnv.start();
        // The saved user is cleared so the user read at the end comes from this login.
        AppContext.Companion.getInstance().saveUser(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.phoneLoginID).performClick();
        Intent phoneScreen = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginByPhoneActivity.class.getName(), phoneScreen.getComponent().getClassName());
        // The captured intent builds the phone screen, so any extras the email screen adds are
        // present.
        LoginByPhoneActivity a = Robolectric.buildActivity(LoginByPhoneActivity.class, phoneScreen).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.phoneLoginID).getVisibility());
        EditText phone = a.findViewById(R.id.user_name);
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getInputType());
        // Login with an empty number gives the input_account toast.
        a.findViewById(R.id.loginBtn).performClick();
        assertTrue(StubEnv.waitFor(() -> a.getString(R.string.input_account).equals(StubEnv.toast())));
        phone.setText("13700000000");
        ((EditText) a.findViewById(R.id.psw)).setText("bad");
        a.findViewById(R.id.loginBtn).performClick();
        // On this screen the refusal arrives as a toast of login_fail plus " wrong account or
        // password".
        String refused = a.getString(R.string.login_fail) + " wrong account or password";
        assertTrue(StubEnv.waitFor(() -> refused.equals(StubEnv.toast())));

        ((EditText) a.findViewById(R.id.psw)).setText("phone1234");
        a.findViewById(R.id.loginBtn).performClick();
        assertTrue(StubEnv.waitFor(() -> StubEnv.nextActivity(a) == MainActivity.class));
        User user = AppContext.Companion.getInstance().getUser();
        assertEquals("phone1234", user.getPassword());
        // Country code 86 is saved although no country is picked in this test.
        assertEquals(86, user.getCountryCode());
        assertTrue(user.getToken().startsWith("token-"));
    }
}
