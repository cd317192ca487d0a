package eldano.linkhome.iot.login;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void emailLoginSavesUserAndOpensMain() throws Exception {
        StubEnv.start();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.user_name)).setText(StubEnv.EMAIL);
        ((EditText) a.findViewById(R.id.psw)).setText(StubEnv.PASSWORD);
        a.findViewById(R.id.loginBtn).performClick();
        assertTrue(StubEnv.waitFor(() -> AppContext.Companion.getInstance().getUser() != null
                && "demo-token".equals(AppContext.Companion.getInstance().getUser().getToken())));
        assertTrue(StubEnv.waitFor(() -> StubEnv.nextActivity(a) == MainActivity.class));
    }
}
