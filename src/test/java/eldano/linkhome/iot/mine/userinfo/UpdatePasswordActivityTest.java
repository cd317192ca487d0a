/*
 * Tests the change-password screen. The first test registers and logs in a fresh account through
 * the stub server, then checks the show/hide toggle, the input checks in order, a wrong old
 * password refused by the server, and a success that stores the new password. The second test
 * gives the user a third-party password value and checks that the old-password row is hidden.
 */
package eldano.linkhome.iot.mine.userinfo;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.mine.model.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest {

    private static boolean hidden(EditText e) {
        // Masks out the variation bits and compares them with the password variation. Example:
        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD is 0x81, and masking it with 0xff0 leaves
        // 0x80, which counts as hidden.
        return (e.getInputType() & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }

    /** Job 10: show/hide toggle, checks, app/changePwd with the old password, new password stored. */
    @Test
    public void changePasswordStoresNewOne() throws Exception {
        StubEnv.start();
        // A per-run address keeps registration from hitting an account that already exists.
        String email = "pwd" + System.nanoTime() + "@example.com";
        AppContext ctx = AppContext.Companion.getInstance();
        // Clearing the saved user means the register and login requests are made with no session.
        ctx.saveUser(null);
        ctx.request(eldano.linkhome.iot.ApiPaths.Companion.getApiUrl("app/reg"), new org.json.JSONObject()
                .put("email", email).put("password", "old1234").put("password2", "old1234").toString(), String.class, true, null, null, null);
        Object[] login = new Object[1];
        // The login callback stores the user in a one-element array, because a lambda can only
        // write through a reference it captured.
        ctx.request(eldano.linkhome.iot.ApiPaths.Companion.getApiUrl("app/login"), new org.json.JSONObject()
                .put("email", email).put("password", "old1234").toString(), User.class, true, null, (u, url) -> { login[0] = u; return kotlin.Unit.INSTANCE; }, null);
        User user = (User) login[0];
        // The stored user is given the known old password, which the later checks compare against.
        user.setPassword("old1234");
        ctx.saveUser(user);

        UpdatePasswordActivity a = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        StubEnv.waitFor(() -> true);
        EditText old = a.findViewById(R.id.et1), fresh = a.findViewById(R.id.et2);
        // A normal account shows the old-password row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.oldPasswordLL1).getVisibility());
        boolean wasHidden = hidden(fresh);
        // Whichever way it starts, the new-password field is a text field. The toggle only changes
        // its variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, fresh.getInputType() & InputType.TYPE_MASK_CLASS);
        // One toggle flips the new field, and the old field follows it.
        a.findViewById(R.id.rl1).performClick();
        StubEnv.waitFor(() -> true);
        assertEquals(!wasHidden, hidden(fresh));
        assertEquals(hidden(fresh), hidden(old));

        // The checks run in order: a missing old password first, then a missing new one.
        a.findViewById(R.id.tv3).performClick();
        StubEnv.waitFor(() -> StubEnv.toast() != null);
        assertEquals(a.getString(R.string.input_old_password), StubEnv.toast());
        old.setText("old1234");
        a.findViewById(R.id.tv3).performClick();
        StubEnv.waitFor(() -> a.getString(R.string.input_new_password).equals(StubEnv.toast()));
        assertEquals(a.getString(R.string.input_new_password), StubEnv.toast());
        fresh.setText("new1234");
        old.setText("wrong");
        a.findViewById(R.id.tv3).performClick();
        // A wrong old password passes the local checks and is refused by the server, whose message
        // is shown.
        assertTrue(StubEnv.waitFor(() -> "Error: old password wrong".equals(StubEnv.toast())));
        old.setText("old1234");
        a.findViewById(R.id.tv3).performClick();
        assertTrue(StubEnv.waitFor(a::isFinishing));
        // On success the screen finishes, and the new password is stored on the user.
        assertEquals("new1234", ctx.getUser().getPassword());
    }

    /** A third-party account has no old password: its row is hidden and only the new one is asked. */
    @Test
    public void thirdPartyUserHasNoOldPasswordRow() throws Exception {
        User user = StubEnv.login();
        // A password in this form marks the account as a third-party one.
        user.setPassword("thirdPlatform,Wechat");
        AppContext.Companion.getInstance().saveUser(user);
        UpdatePasswordActivity a = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        StubEnv.waitFor(() -> true);
        assertEquals(View.GONE, a.findViewById(R.id.oldPasswordLL1).getVisibility());
        // Only the new password is asked for. With it empty, the screen stays open.
        a.findViewById(R.id.tv3).performClick();
        StubEnv.waitFor(() -> StubEnv.toast() != null);
        assertEquals(a.getString(R.string.input_new_password), StubEnv.toast());
        assertFalse(a.isFinishing());
    }
}
