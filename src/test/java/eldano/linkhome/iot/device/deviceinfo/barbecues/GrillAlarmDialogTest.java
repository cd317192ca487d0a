/*
 * Exercises the dialog a grill raises for temperature and timer alarms. A temperature alarm (type
 * 2) must show the title, the temperature text and the preset name, store a MessageModel row, and
 * vibrate and hold a sound pool while both settings are on. Its dismiss button cancels a pending
 * local alarm and reports the alarm into the node's properties on the platform. Further dialogs
 * check four more cases: a device event closes one, vibration off leaves no vibrator, the history
 * button opens the message screen with an immutable broadcast PendingIntent registered, and an
 * untouched dialog closes itself after a minute.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.sinde.baselibrary.db.DbQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrillAlarmDialogTest {

    /**
     * Builds the extras of an alarm intent. Only type and nodeId vary between cases. Short number
     * 4661, the temperature fields and preset "Beef" stay fixed so the displayed text can be
     * checked exactly.
     */
    static Intent alarm(int type, String nodeId) {
        return new Intent().putExtra("type", type).putExtra("nodeId", nodeId).putExtra("shortNumber", 4661)
                .putExtra("deviceType", 16).putExtra("temperature", 226).putExtra("unit", 0)
                .putExtra("presetName", "Beef").putExtra("fNo", 1).putExtra("fType", 0);
    }

    @Test
    public void temperatureAlarmRingsStoresAndDismisses() throws Exception {
        // A logged-in session is needed because dismissing reports the alarm to the platform,
        // where the later poll on multiProps reads it back.
        StubEnv.login();
        AppContext ctx = AppContext.Companion.getInstance();
        ctx.setVibrationOn(true);
        ctx.setRingtoneOn(true);
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A broadcast alarm with request code 1778, aimed at GrillLocalAlarmReceiver with the
        // timer action, is scheduled in advance. The dismiss click must leave no scheduled alarms.
        Intent local = new Intent(app, GrillLocalAlarmReceiver.class).setAction(EditTimerActivity.action);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(app, 1778, local,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        GrillAlarmDialog d = Robolectric.buildActivity(GrillAlarmDialog.class, alarm(2, "1")).setup().get();
        assertEquals(d.getString(R.string.grill_temperature_alarm), ((TextView) d.findViewById(R.id.tv1)).getText().toString());
        assertEquals("63°", ((TextView) d.findViewById(R.id.tv5)).getText().toString());
        assertEquals("Beef", ((TextView) d.findViewById(R.id.tv4)).getText().toString());
        // Rows are filtered by short number and by type 2, so only temperature alarm messages for
        // this grill count.
        List<MessageModel> rows = ctx.database().query(DbQuery.from(MessageModel.class).where("shortNum", "=", 4661).and("type", "=", 2));
        assertFalse(rows.isEmpty());
        assertTrue(shadowOf((Vibrator) d.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNotNull(d.getSoundPool());

        d.findViewById(R.id.tv7).performClick();
        assertTrue(d.isFinishing());
        // An empty list shows the dismiss click cancelled the 1778 alarm set above.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // The report reaches the platform asynchronously, so node "1"'s property map is polled
        // until it holds an alarmReported key.
        assertTrue(StubEnv.waitFor(() -> {
            return ((Map<?, ?>) BarbecuesActivityTest.fetch().multiProps.get("1")).containsKey("alarmReported");
        }));

        GrillAlarmDialog dropped = Robolectric.buildActivity(GrillAlarmDialog.class, alarm(2, "1")).setup().get();
        // A second dialog for the same alarm must close when a device event for short number 4661
        // arrives. The looper is idled so the event's main-thread work runs before the check.
        dropped.onDeviceEvent("d2", 4661, 2, 9, new int[]{2, 300, 1, 200});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dropped.isFinishing());

        ctx.setVibrationOn(false);
        // With vibration switched off, the timer dialog (type 3) never obtains a vibrator.
        GrillAlarmDialog timer = Robolectric.buildActivity(GrillAlarmDialog.class, alarm(3, "2")).setup().get();
        assertEquals(null, timer.getVibrator());
        timer.findViewById(R.id.tv8).performClick(); // to the history, cancelling the local alarm
        assertEquals(GrillMessageActivity.class, StubEnv.nextActivity(timer));
        // FLAG_NO_CREATE only looks up an existing PendingIntent. A non-null result shows that a
        // broadcast with request code 1779 and an intent equal to local is registered after the
        // history click.
        PendingIntent made = PendingIntent.getBroadcast(app, 1779, new Intent(local), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertTrue(made != null && shadowOf(made).isImmutable()); // targetSdk 31+ refuses a PendingIntent without a mutability flag

        GrillAlarmDialog idle = Robolectric.buildActivity(GrillAlarmDialog.class, alarm(3, "3")).setup().get();
        // idleFor advances the looper clock 61 seconds with no input, just past one minute, so the
        // dialog must have finished on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(idle.isFinishing());
    }
}
