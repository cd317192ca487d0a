/*
 * Signs in, fetches device d1 from the platform and opens the contact screen for it. Tapping the
 * third row of the type list starts the detail screen for QQ. The detail lists the channels it
 * loads for that type. Tapping a row copies the number to the clipboard and shows the copy toast.
 */
package eldano.linkhome.iot.device;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eldano.linkhome.DeviceController;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.linkhome.model.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    /** Job 25: a channel type opens its detail with the agent's channels from app/appSupport; a tap copies one. */
    @Test
    public void channelOfAgentCopied() throws Exception {
        StubEnv.login();
        Device device = DeviceController.getInstance(RuntimeEnvironment.getApplication()).fetchDevice("d1").data;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactUsActivity.class).putExtra("device", device);
        ContactUsActivity a = Robolectric.buildActivity(ContactUsActivity.class, intent).setup().get();
        ListView types = a.findViewById(R.id.lv1);
        // performItemClick takes a row view, position 2 and id 2; the row view is built fresh from
        // the adapter rather than taken from the list.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2);
        Intent detailIntent = shadowOf(a).getNextStartedActivity();
        assertEquals("QQ", detailIntent.getStringExtra("type"));

        ContactUsDetailActivity d = Robolectric.buildActivity(ContactUsDetailActivity.class, detailIntent).setup().get();
        ListView list = d.findViewById(R.id.lv1);
        // The detail's adapter is set by a background load, so the test polls until the adapter
        // exists and holds exactly one row.
        assertTrue(StubEnv.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the qq label and the number joined by a colon, while the clipboard gets
        // the number alone.
        assertEquals(d.getString(R.string.qq) + ":800012345", ((TextView) row.findViewById(R.id.tv2)).getText().toString());
        row.performClick();
        StubEnv.waitFor(() -> true);
        ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("800012345", clipboard.getText().toString());
        assertEquals(d.getString(R.string.copy_success), StubEnv.toast());
    }
}
