package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

/**
 * A timer for one probe ("device", "nodeId"): after the minutes typed, a local alarm fires
 * GrillLocalAlarmReceiver, which opens the timer alarm (type 3) with the note. The note is kept
 * as the probe's TimerAlarmModel row, where GrillAlarmDialog reads it, and the timer goes to the
 * platform as the probe's dTime and dNote, from which BarbecuesActivity lights the timer icon.
 */
class EditTimerActivity : AppNavigationActivity() {

    private var device: Device? = null
    private var nodeId: String? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.grill_timer_alarm))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_timer)
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")
        findViewById<TextView>(R.id.tv1).setOnClickListener { save() }
    }

    private fun save() {
        val minutes = findViewById<EditText>(R.id.et1).text.toString().toIntOrNull()
        if (minutes == null || minutes <= 0) {
            showToast(getString(R.string.timer_minutes_input))
            return
        }
        val note = findViewById<EditText>(R.id.et2).text.toString()
        val shortNum = device!!.shortNum

        val intent = Intent(this, GrillLocalAlarmReceiver::class.java)
        intent.action = action
        intent.putExtra("type", 3)
        intent.putExtra("nodeId", nodeId)
        intent.putExtra("remark", note)
        intent.putExtra("shortNumber", shortNum)
        intent.putExtra("deviceType", device!!.type)
        // GrillAlarmDialog cancels the alarm with the same request code, action and receiver.
        val pi = PendingIntent.getBroadcast(this, 1777 + nodeId!!.toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val time = System.currentTimeMillis() + minutes * 60000L
        am.set(AlarmManager.RTC_WAKEUP, time, pi)

        // One row per probe: the earlier timer's note is replaced.
        val db = AppContext.getInstance().database()
        db.execute("delete from TimerAlarmModel where shortNum = ? and nodeId = ?", shortNum, nodeId)
        db.insert(TimerAlarmModel(shortNum, nodeId!!.toInt(), note))

        // The platform keeps dTime as UTC+8 wall-clock milliseconds.
        val json = JSONObject().put("shortNum", shortNum).put("nodeId", nodeId)
            .put("dTime", time + 3600 * 8 * 1000L).put("dNote", note)
        TaskExecutor.getInstance().execute {
            if (handleApiResult(DeviceController.getInstance(this).saveSettings(json.toString()))) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        /**
         * The action of the local timer alarm's broadcast.
         */
        const val action = "eldano.linkhome.iot.grill.TIMER_ALARM"
    }
}
