/*
 * Checks DbHelper's query builder against a database file in the app's files directory. Two model
 * classes are registered before any insert. Then filtering, ordering, limit, restarting
 * conditions, an empty result and a raw delete with bound arguments are each checked.
 */
package eldano.sinde.baselibrary.db;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import eldano.linkhome.iot.device.deviceinfo.barbecues.TemperatureModel;
import eldano.linkhome.iot.device.deviceinfo.barbecues.TimerAlarmModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    @Test
    public void grillQueriesFilterOrderAndLimit() {
        DbHelper db = new DbHelper(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t/db.db").getPath());
        db.register(TemperatureModel.class);
        db.register(TimerAlarmModel.class);
        db.insert(new TemperatureModel(4661, 1, 200L, 150));
        db.insert(new TemperatureModel(4661, 1, 100L, 140));
        db.insert(new TemperatureModel(4661, 2, 300L, 160));
        db.insert(new TemperatureModel(4660, 1, 400L, 170));

        // Only the first two inserts have node 1 and short number 4661.
        List<TemperatureModel> rows = db.query(DbQuery.from(TemperatureModel.class)
                .where("nodeId", "=", 1).and("shortNum", "=", 4661).orderBy("time", false));
        assertEquals(2, rows.size());
        // orderBy with false is expected to sort ascending, so the row with time 100 comes first.
        assertEquals(Long.valueOf(100), rows.get(0).getTime());
        // With true, the row with time 400 comes first, and its value is 170.
        TemperatureModel newest = db.queryFirst(DbQuery.from(TemperatureModel.class).orderBy("time", true));
        assertEquals(Integer.valueOf(170), newest.getValue());
        // The times 200, 300 and 400 match; a limit of 5 cuts none of them.
        assertEquals(3, db.query(DbQuery.from(TemperatureModel.class).where("time", ">=", 200L).limit(5)).size());
        // a second where starts the conditions again
        assertEquals(1, db.query(DbQuery.from(TemperatureModel.class).where("shortNum", "=", 4661).where("shortNum", "=", 4660)).size());
        assertNull(db.queryFirst(DbQuery.from(TemperatureModel.class).where("nodeId", "=", 9)));

        db.insert(new TimerAlarmModel(4661, 2, "flip"));
        // The node is bound as the text "2", and the test still expects the row stored with node 2
        // to be deleted.
        db.execute("delete from TimerAlarmModel where shortNum = ? and nodeId = ?", 4661, "2");
        assertNull(db.queryFirst(DbQuery.from(TimerAlarmModel.class).where("nodeId", "=", 2)));
    }
}
