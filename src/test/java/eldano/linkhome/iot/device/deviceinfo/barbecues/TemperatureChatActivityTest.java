/*
 * Checks the grill temperature chart screen. Its fragment must show the device's preset name and
 * two temperature values, and the chart must plot node 1 with three time labels and the series 20,
 * 25 and 30. Readings are inserted first, and the table is checked afterwards for how many node 1
 * rows remain. The chart's style is read through reflection on STChatView's private style field.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.sinde.baselibrary.chat.ChatStyle;
import eldano.sinde.baselibrary.chat.STChatView;
import eldano.sinde.baselibrary.db.DbHelper;
import eldano.sinde.baselibrary.db.DbQuery;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TemperatureChatActivityTest {

    @Test
    public void chartShowsPresetAndLast25Minutes() throws Exception {
        eldano.linkhome.model.Device d = BarbecuesActivityTest.grill();
        DbHelper db = AppContext.Companion.getInstance().database();
        // Earlier readings for 4661 are cleared. Then four readings are inserted for node 1 and
        // one for node 2, at 8000 to 10000 ms.
        db.execute("delete from TemperatureModel where shortNum = ?", 4661);
        db.insert(new TemperatureModel(4661, 1, 8000L, 120));
        db.insert(new TemperatureModel(4661, 1, 9000L, 140));
        db.insert(new TemperatureModel(4661, 1, 9500L, 150));
        db.insert(new TemperatureModel(4661, 1, 10000L, 160));
        db.insert(new TemperatureModel(4661, 2, 10000L, 160));
        TemperatureChatActivity a = Robolectric.buildActivity(TemperatureChatActivity.class,
                new Intent().putExtra("device", d)).setup().get();
        // The fragment is looked up by container id 1, so the activity must place it there.
        TemperatureChatFragment f = (TemperatureChatFragment) a.getFragmentManager().findFragmentById(1);
        assertEquals("Beef", ((TextView) f.getView().findViewById(R.id.tv1)).getText().toString());
        assertEquals("25°", ((TextView) f.getView().findViewById(R.id.tv2)).getText().toString());
        assertEquals("63°", ((TextView) f.getView().findViewById(R.id.tv4)).getText().toString());
        Field field = STChatView.class.getDeclaredField("style");
        field.setAccessible(true);
        ChatStyle style = (ChatStyle) field.get(f.getView().findViewById(R.id.chatView));
        // Of the four node 1 readings, only three feed the chart: three x labels and the series
        // [20, 25, 30] under key "1".
        assertEquals(3, style.xLabels.size());
        assertEquals("02:46", style.xLabels.get(2));
        assertEquals(java.util.Arrays.asList(20, 25, 30), style.ySeries.get("1"));
        // The query covers node 1 readings of every short number, and it must find three rows
        // after the screen opens.
        List<TemperatureModel> left = db.query(DbQuery.from(TemperatureModel.class).where("nodeId", "=", 1));
        assertEquals(3, left.size());
    }
}
