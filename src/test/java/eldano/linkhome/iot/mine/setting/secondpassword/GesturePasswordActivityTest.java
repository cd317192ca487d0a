/*
 * Tests the gesture second-password flow. draw() enters a pattern by clicking the pad's labelled
 * points one character at a time and then the confirm button. The test sets a gesture in mode 0,
 * enters it on the screen that asks for it, and clears it in mode 1.
 */
package eldano.linkhome.iot.mine.setting.secondpassword;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.iot.login.secondpassword.SecondPasswordActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GesturePasswordActivityTest {

    /** Taps the numbered points of the pad, then the confirm button. */
    private static void draw(Activity a, String pattern) throws Exception {
        // The pad is a group of rows whose children are TextViews labelled with the point numbers.
        ViewGroup pad = a.findViewById(R.id.ll1);
        for (char c : pattern.toCharArray()) {
            for (int r = 0; r < pad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) pad.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    // A character with no matching label is skipped silently, so a pattern can
                    // only use labels the pad shows.
                    if (((TextView) row.getChildAt(i)).getText().toString().equals(String.valueOf(c))) {
                        row.getChildAt(i).performClick();
                    }
                }
            }
        }
        a.findViewById(R.id.tv3).performClick();
        StubEnv.waitFor(() -> true);
    }

    private static GesturePasswordActivity open(int type) {
        return Robolectric.buildActivity(GesturePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GesturePasswordActivity.class).putExtra("type", type)).setup().get();
    }

    /** Job 8: set (type 0), ask at start (SecondPasswordActivity), change (type 1) and clear. */
    @Test
    public void setAskAndClearSecondPassword() throws Exception {
        StubEnv.login();
        GesturePasswordActivity set = open(0);
        draw(set, "12");
        // A two-point pattern is refused as too short.
        assertEquals(set.getString(R.string.gesture_too_short), StubEnv.toast());
        draw(set, "1235");
        // The second entry must repeat the first. 1236 after 1235 gives the mismatch toast.
        draw(set, "1236");
        assertEquals(set.getString(R.string.gesture_mismatch), StubEnv.toast());
        draw(set, "1235");
        draw(set, "1235");
        // Two equal entries finish with RESULT_OK and store the pattern on the user.
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertEquals("1235", AppContext.Companion.getInstance().getUser().getTwoLevel());

        SecondPasswordActivity ask = Robolectric.buildActivity(SecondPasswordActivity.class).setup().get();
        draw(ask, "1236");
        // A wrong pattern gives a toast and leaves the screen open.
        assertEquals(ask.getString(R.string.gesture_wrong), StubEnv.toast());
        assertFalse(ask.isFinishing());
        draw(ask, "1235");
        // The right pattern goes on to the main screen.
        assertEquals(MainActivity.class, StubEnv.nextActivity(ask));

        GesturePasswordActivity change = open(1);
        // In mode 1 the clear button stays hidden until the current pattern has been entered.
        assertEquals(View.GONE, change.findViewById(R.id.tv4).getVisibility());
        draw(change, "9876");
        assertEquals(change.getString(R.string.gesture_wrong), StubEnv.toast());
        draw(change, "1235");
        // Clearing finishes with RESULT_OK and leaves the user with no stored gesture.
        change.findViewById(R.id.tv4).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertNull(AppContext.Companion.getInstance().getUser().getTwoLevel());
    }
}
