/*
 * Checks the "mine" tab of the main screen. After a stubbed login it switches the tab bar to that
 * tab and reads the shown email. Its rows then open the settings and password screens, and the
 * logout row finishes the activity, clears the stored password and starts the login screen.
 */
package eldano.linkhome.iot.main;

import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.MainActivityTest;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.mine.setting.SettingActivity;
import eldano.linkhome.iot.mine.userinfo.UpdatePasswordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Test
    public void mineTabOpensSettingsAndPasswordAndLogsOut() throws Exception {
        StubEnv.login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab bar is used only after the main screen reports it has loaded.
        assertTrue(StubEnv.waitFor(() -> MainActivityTest.loaded(main)));
        ((RadioGroup) main.findViewById(R.id.tab_bar)).check(R.id.tab_button_my);
        // Idling lets the fragment change caused by checking the tab take effect before it is
        // looked up by tag.
        ShadowLooper.idleMainLooper();
        MineFragment mine = (MineFragment) main.getFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_button_my));
        assertEquals(StubEnv.EMAIL, ((TextView) mine.getView().findViewById(R.id.tv1)).getText().toString());

        mine.getView().findViewById(R.id.tv2).performClick();
        assertEquals(SettingActivity.class, StubEnv.nextActivity(main));
        mine.getView().findViewById(R.id.tv3).performClick();
        assertEquals(UpdatePasswordActivity.class, StubEnv.nextActivity(main));

        mine.getView().findViewById(R.id.tv4).performClick();
        // Logout finishes the main screen and leaves the stored user without a password.
        assertTrue(main.isFinishing());
        assertNull(AppContext.Companion.getInstance().getUser().getPassword());
        // The login intent is read from the application's shadow, not the activity's, because that
        // is where this start is recorded.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
