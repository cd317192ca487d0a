/*
 * Checks the grill alarm history screen. It lists only the messages stored for the short number
 * passed in the intent, most recent first. Calling the adapter's onItemChanged removes a row both
 * from the list and from the MessageModel table.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.sinde.baselibrary.db.DbHelper;
import eldano.sinde.baselibrary.db.DbQuery;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GrillMessageActivityTest {

    @Test
    public void historyListsGrillAlarmsAndSwipeDeletes() throws Exception {
        StubEnv.start();
        DbHelper db = AppContext.Companion.getInstance().database();
        // Clearing earlier rows for 4661 keeps messages left in the shared database by other tests
        // from changing the counts.
        db.execute("delete from MessageModel where shortNum = ?", 4661);
        db.insert(new MessageModel(4661, 2, "1", "hot", 1000L, 0));
        db.insert(new MessageModel(4661, 3, "2", "flip", 2000L, 0));
        // This row belongs to short number 4660 and must be left out, so the list shows 2 of the 3
        // inserted rows.
        db.insert(new MessageModel(4660, 2, "1", "other", 3000L, 0));
        GrillMessageActivity a = Robolectric.buildActivity(GrillMessageActivity.class,
                new Intent().putExtra("shortNum", 4661)).setup().get();
        ListView lv = a.findViewById(R.id.lv1);
        GrillMessageActivity.MessageAdapter adapter = (GrillMessageActivity.MessageAdapter) lv.getAdapter();
        assertEquals(2, adapter.getCount());
        // The "flip" row, inserted with 2000L, comes ahead of "hot" with 1000L, which pins the
        // newer-first order.
        assertEquals("flip", ((MessageModel) adapter.getItem(0)).getMsg());
        // onItemChanged for position 0 deletes that message. One row must remain in the adapter
        // and one in the table for 4661.
        adapter.onItemChanged(0, 0, 0);
        assertEquals(1, adapter.getCount());
        assertEquals(1, db.query(DbQuery.from(MessageModel.class).where("shortNum", "=", 4661)).size());
    }
}
