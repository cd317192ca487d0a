/*
 * Drives the grill timer screen from start to finish. Entering minutes and a note and pressing tv1
 * must do three things: schedule an RTC_WAKEUP alarm through AlarmManager, store the note as a
 * TimerAlarmModel row, and close the screen. The test then sends the captured PendingIntent
 * itself. The receiver it targets must start GrillAlarmDialog with type 3 and the same node id.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import eldano.linkhome.iot.AppContext;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.StubEnv;
import eldano.sinde.baselibrary.db.DbQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTimerActivityTest {

    @Test
    public void timerSetsLocalAlarmAndStoresNote() throws Exception {
        EditTimerActivity a = Robolectric.buildActivity(EditTimerActivity.class, new Intent()
                .putExtra("device", BarbecuesActivityTest.grill()).putExtra("nodeId", "2")).setup().get();
        ((EditText) a.findViewById(R.id.et1)).setText("5");
        ((EditText) a.findViewById(R.id.et2)).setText("flip");
        // now is read just before the click so the trigger time can be compared with it. The 5000
        // ms slack covers the time between this read and the scheduling.
        long now = System.currentTimeMillis();
        a.findViewById(R.id.tv1).performClick();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Typing "5" into et1 means five minutes: 5 × 60 × 1000 = 300000 ms after now.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 300000) < 5000);
        ShadowPendingIntent pi = shadowOf(alarm.operation);
        assertEquals(1779, pi.getRequestCode());
        assertEquals(EditTimerActivity.action, pi.getSavedIntent().getAction());
        assertEquals(GrillLocalAlarmReceiver.class.getName(), pi.getSavedIntent().getComponent().getClassName());
        // The row is looked up by the grill's short number 4661 and the node id "2" from the
        // intent, so both keys must match what the activity writes.
        TimerAlarmModel row = (TimerAlarmModel) AppContext.Companion.getInstance().database().queryFirst(
                DbQuery.from(TimerAlarmModel.class).where("shortNum", "=", 4661).and("nodeId", "=", "2"));
        assertEquals("flip", row.getMsg());
        // The screen may finish only after asynchronous work, so finishing is polled rather than
        // asserted at once.
        assertTrue(StubEnv.waitFor(a::isFinishing));

        // Sending the captured operation delivers the broadcast to GrillLocalAlarmReceiver without
        // waiting for real time. Idling the main looper lets the receiver run before the started
        // activity is read.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GrillAlarmDialog.class.getName(), dialog.getComponent().getClassName());
        // Type 3 is the value GrillAlarmDialogTest uses for timer alarms, while 2 is used there
        // for temperature alarms.
        assertEquals(3, dialog.getIntExtra("type", 0));
        assertEquals("2", dialog.getStringExtra("nodeId"));
    }
}
