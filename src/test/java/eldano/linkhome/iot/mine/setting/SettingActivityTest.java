/*
 * Tests the settings list and the email binding screen it opens. row() builds a fresh view for a
 * position, so it always reflects the adapter's current data, and clickText() searches a dialog's
 * view tree for a button by its text. The first test flips the wrap switch and returns from the
 * gesture screen. The second steps through the bind screen's checks and its server refusal, then
 * feeds the bound result back to the settings screen.
 */
package eldano.linkhome.iot.mine.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.iot.mine.setting.secondpassword.GesturePasswordActivity;
import eldano.sinde.baselibrary.base.LoadingDialog;
import eldano.sinde.baselibrary.base.MessageDialog2;
import eldano.sinde.baselibrary.base.components.STSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** The text of the row's second label (notice or subtitle). */
    private static String row(ListView list, int position) {
        // Passing no recycled view forces the adapter to bind a new row, independent of what the
        // list has laid out.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.tv2)).getText().toString();
    }

    private static void layout(View view) {
        // An exact 480 by 800 measure and layout makes the ListView create its child views.
        // Without them, getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Job 11: rows show the email state, gesture state and wrap switch (stored when flipped), and reload on return. */
    @Test
    public void rowsShowStateAndReloadOnReturn() throws Exception {
        User user = StubEnv.login();
        user.setEmail_verified(true);
        user.setWrapMutilDevices(true);
        AppContext.Companion.getInstance().saveUser(user);
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lv1);
        // Five rows, where row 1 shows the email state, row 3 the gesture state and row 4 holds
        // the switch.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.has_bind), row(list, 1));
        assertEquals(a.getString(R.string.closed), row(list, 3));
        assertTrue(list.getAdapter().getView(4, null, list).findViewById(R.id.sw1) instanceof STSwitch);
        // laid out again after a change, the rows go to the recycler by view type; the wrap switch is stored
        layout(list);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        layout(list);
        // The click goes to the switch in the laid-out child, the one whose listener stores the
        // flag, not to a detached view from getView.
        list.getChildAt(4).findViewById(R.id.sw1).performClick();
        assertFalse(AppContext.Companion.getInstance().getUser().getWrapMutilDevices());

        // With no gesture stored, the gesture row starts the gesture screen for a result with type
        // 0, the setting mode.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        ShadowActivity.IntentForResult gesture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(GesturePasswordActivity.class.getName(), gesture.intent.getComponent().getClassName());
        assertEquals(0, gesture.intent.getIntExtra("type", -1));
        // Stands in for what the gesture screen would have stored: a gesture set and the email no
        // longer verified.
        user.setTwoLevel("1235");
        user.setEmail_verified(false);
        AppContext.Companion.getInstance().saveUser(user);
        // Delivering the result makes the settings screen reload, so both rows now show the new
        // state.
        shadowOf(a).receiveResult(gesture.intent, Activity.RESULT_OK, null);
        assertEquals(a.getString(R.string.opened), row(list, 3));
        assertEquals(a.getString(R.string.has_bind_and_need_verification), row(list, 1));
        // Once a gesture is stored, the same row starts the screen with type 1 instead.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
    }

    /** Job 9: from Settings (no email) to BindEmailActivity; four checks, a refusal shown, app/bindEMail, unverified, dialog. */
    @Test
    public void bindEmailMarksUnverified() throws Exception {
        User user = StubEnv.login();
        // With no email on the user, the email row reads as unbound.
        user.setEmail(null);
        AppContext.Companion.getInstance().saveUser(user);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = s.findViewById(R.id.lv1);
        assertEquals(s.getString(R.string.unbind), row(list, 1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent bind = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(BindEmailActivity.class.getName(), bind.getComponent().getClassName());

        // The bind screen is built from the very intent the settings screen started.
        BindEmailActivity a = Robolectric.buildActivity(BindEmailActivity.class, bind).setup().get();
        // Each case holds email, password, repeated password and the toast expected. They are
        // checked in order: empty email, empty password, empty repeat, then two passwords that
        // differ.
        String[][] cases = {{"", "a", "a", a.getString(R.string.input_email_)}, {StubEnv.EMAIL, "", "a", a.getString(R.string.input_password_)},
                {StubEnv.EMAIL, "a", "", a.getString(R.string.input_password_again_)}, {StubEnv.EMAIL, "a", "b", a.getString(R.string.input_two_password_different)}};
        for (String[] c : cases) {
            ((EditText) a.findViewById(R.id.et1)).setText(c[0]);
            ((EditText) a.findViewById(R.id.et2)).setText(c[1]);
            ((EditText) a.findViewById(R.id.et3)).setText(c[2]);
            // Clearing the toasts lets the wait see only the toast from this click.
            ShadowToast.reset();
            a.findViewById(R.id.tv1).performClick();
            StubEnv.waitFor(() -> StubEnv.toast() != null);
            assertEquals(c[3], StubEnv.toast());
        }
        ((EditText) a.findViewById(R.id.et1)).setText("empty@example.com");
        ((EditText) a.findViewById(R.id.et2)).setText(StubEnv.PASSWORD);
        ((EditText) a.findViewById(R.id.et3)).setText(StubEnv.PASSWORD);
        ShadowToast.reset();
        a.findViewById(R.id.tv1).performClick();
        // The stub server refuses this address, and the screen shows its message as an error
        // toast.
        assertTrue(StubEnv.waitFor(() -> "Error: email already bound".equals(StubEnv.toast())));
        // No loading dialog is left showing after the failure.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        ((EditText) a.findViewById(R.id.et1)).setText(StubEnv.EMAIL);
        // Only the email is changed, and the accepted address brings up the message dialog.
        a.findViewById(R.id.tv1).performClick();
        assertTrue(StubEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof MessageDialog2)));
        User bound = AppContext.Companion.getInstance().getUser();
        assertEquals(StubEnv.EMAIL, bound.getEmail());
        // A newly bound email is stored as unverified.
        assertFalse(bound.getEmail_verified());
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MessageDialog2).findFirst().get();
        clickText(dialog.getWindow().getDecorView(), a.getString(R.string.sure));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The same intent is handed back as the result, and the email row then shows bound but
        // needing verification.
        shadowOf(s).receiveResult(bind, Activity.RESULT_OK, null);
        assertEquals(s.getString(R.string.has_bind_and_need_verification), row(list, 1));
    }

    /**
     * Depth first. It clicks every TextView whose text matches, not just the first one found.
     */
    private static void clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) clickText(((ViewGroup) v).getChildAt(i), text);
        }
    }
}
