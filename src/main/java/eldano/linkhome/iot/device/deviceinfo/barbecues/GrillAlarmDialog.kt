/*
 * Shows a full-screen alarm when a grill probe's temperature or timer alarm fires, taking every
 * detail from the launching intent's extras. onCreate picks one of three layouts by type (4, 3 for
 * timer, anything else for temperature), saves a MessageModel history row unless type is 4, and
 * starts vibration and sound according to the app settings. The tv7 and tv8 buttons, a 60-second
 * timeout and a falling-temperature device event all stop the alert and finish. Both buttons also
 * cancel the local AlarmManager broadcast and the device-side alarm, and tv8 then opens the
 * history screen. The listener registered in onCreate is removed in onRelease.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.SoundPool
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.R
import eldano.linkhome.pair.push.DeviceEventListener
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.db.DbQuery
import eldano.sinde.baselibrary.utility.DateUtil
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

class GrillAlarmDialog : BaseActivity(), DeviceEventListener {

    /**
     * Non-null only when vibration is enabled; every dismissal path cancels it through a null-safe
     * call.
     */
    var vibrator : Vibrator? = null
        private set
    var soundPool: SoundPool? = null
        private set
    /**
     * Read with toInt() to build the PendingIntent request code and for the remote cancel, so it
     * must hold a number when either button is pressed.
     */
    var nodeId : String? = null
        private set
    var type = 1
        private set
    /**
     * Raw temperature code: converted for display in onCreate and compared directly against raw
     * probe values in onDeviceEvent.
     */
    private var temperature = 0
    /**
     * 0 selects codeToCelsius for display; any other value selects codeToFahrenheit.
     */
    private var unit = 0
    private var presetName : String? = null
    var deviceType = 1
        private set
    var shortNumber = 1
        private set
    /**
     * The initial 0 is replaced in onCreate, where a missing extra gives 1.
     */
    var fType = 0
        private set
    var fNo = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_grill_alarm)

        DeviceController.getInstance(this).addDeviceEventListener(this)

        contentView.background = resources.getDrawable(R.color.transparent)
        nodeId = intent.getStringExtra("nodeId")
        // A var because the type 3 and temperature branches replace the remark before it is saved
        // and shown.
        var msg = intent.getStringExtra("remark")

        type = intent.getIntExtra("type", 1)
        deviceType = intent.getIntExtra("deviceType", 1)
        shortNumber = intent.getIntExtra("shortNumber", 1)
        temperature = intent.getIntExtra("temperature", 0)
        unit = intent.getIntExtra("unit", 0)
        fType = intent.getIntExtra("fType", 1)
        fNo = intent.getIntExtra("fNo", 1)
        presetName = intent.getStringExtra("presetName")

        // Type 4 shows tv9, hides the tv8 history button, saves no history row, and only sets
        // RESULT_OK when tv7 is pressed.
        if (type == 4) {
            findViewById<TextView>(R.id.tv9).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv8).visibility = View.GONE
        } else if (type == 3) {
            findViewById<TextView>(R.id.tv9).visibility = View.GONE
            (AppContext.getInstance().database().queryFirst(DbQuery.from(TimerAlarmModel::class.java).where("nodeId", "=", nodeId))?.run {
                msg = this.msg
            })

            findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_grill_timer_alarm)

            findViewById<TextView>(R.id.tv1).text = resources.getString(R.string.grill_timer_alarm)
        } else {
            findViewById<TextView>(R.id.tv9).visibility = View.GONE
            findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_grill_temperature_alarm)
            findViewById<TextView>(R.id.tv1).text = resources.getString(R.string.grill_temperature_alarm)
            // Temperature alarms always show this fixed text and ignore the remark extra.
            msg = resources.getString(R.string.grill_temperature_reached_set_value)
            findViewById<TextView>(R.id.tv4).text = presetName
            findViewById<TextView>(R.id.tv5).text = "${if (unit == 0) {
                BarbecuesActivity.codeToCelsius(temperature)
            } else {
                BarbecuesActivity.codeToFahrenheit(temperature)
            }}°"
        }

        // This row is what GrillMessageActivity later lists for the same shortNumber.
        if (type != 4) AppContext.getInstance().database().insert(MessageModel(shortNumber, type, nodeId, msg, System.currentTimeMillis(), 0))

        if (nodeId != null) {
            findViewById<TextView>(R.id.tv3).text = nodeId
        }
        if (msg != null) {
            findViewById<TextView>(R.id.tv6).text = msg
        }
        findViewById<TextView>(R.id.tv2).text = DateUtil.format(System.currentTimeMillis(), "HH:mm")

        if (AppContext.getInstance().isVibrationOn) {
            vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Off 1000 ms, on 1000 ms, off 2000 ms, on 50 ms; repeat index 0 loops the whole
            // pattern until cancel().
            val pattern = longArrayOf(1000, 1000, 2000, 50) // 停止 开启 停止 开启
            vibrator!!.vibrate(pattern, 0)
        }


        if (AppContext.getInstance().isRingtoneOn) {
            soundPool = LogUtil.playSound(application,R.raw.interva, -1)
        }


        findViewById<TextView>(R.id.tv7).setOnClickListener {
            vibrator?.cancel()
            soundPool?.release()
            if (type != 4) {
                // 烧烤报警 没响应，取消本地闹钟
                val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java)
                intent.action = EditTimerActivity.action
                intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                // Example: nodeId "3" gives request code 1780.
                val requestCode = 1777 + nodeId!!.toInt()
                val pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
                am.cancel(pi)
                cancelAlarmRemote()
                // Timer alarms (type 3) cancel but do not report status; every other non-4 type
                // does both.
                if (type != 3) {
                    reportAlarmStatus()
                }
            } else {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }

        // Cancels the local and remote alarm whatever the type, then opens the history for this
        // shortNumber.
        findViewById<TextView>(R.id.tv8).setOnClickListener {
            vibrator?.cancel()
            soundPool?.release()

            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(AppApplication.getInstance(), GrillLocalAlarmReceiver::class.java)
            intent.action = EditTimerActivity.action
            intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            val requestCode = 1777 + nodeId!!.toInt()
            val pi = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE)
            am.cancel(pi)
            cancelAlarmRemote()
            if (type != 4) {
                reportAlarmStatus()
            }
            val historyIntent = Intent(this, GrillMessageActivity::class.java)
            historyIntent.putExtra("shortNum", shortNumber)
            startActivity(historyIntent)
            finish()
        }


        // After 60,000 ms the alert stops and the activity finishes, without cancelling any alarm
        // or reporting status.
        rootView.postDelayed({
            if(!isFinishing){
                vibrator?.cancel()
                soundPool?.release()
                finish()
            }
        }, 60000L)
    }

    /**
     * Runs on a TaskExecutor thread so the device call stays off the main thread; it passes the
     * current type.
     */
    private fun cancelAlarmRemote() {
        TaskExecutor.getInstance().execute {
            DeviceController.getInstance(this).cancelAlarm(deviceType, shortNumber, nodeId!!.toInt(), type)
        }
    }

    private fun reportAlarmStatus() {
        // The loading message is sent before the request is queued, so it appears while the
        // background send runs.
        sendMessage(obtainMessage(65538, resources.getString(R.string.loading)))
        TaskExecutor.getInstance().execute {
            val json = JSONObject()
            json.put("shortNum", shortNumber)
            json.put("nodeId", nodeId)
            json.put("fNo", fNo)
            json.put("fType", fType)
            DeviceController.getInstance(this).sendRequest(json.toString())
        }
    }

    /**
     * Stops any alert still playing and unregisters the listener added in onCreate.
     */
    override fun onRelease(): Boolean {
        vibrator?.cancel()
        soundPool?.release()
        DeviceController.getInstance(this).removeDeviceEventListener(this)
        return super.onRelease()
    }


    /**
     * For event 9 on this grill, args holds count pairs of (probe, value). Example: count 2, args
     * [1, 300, 2, 250], nodeId "2", type 2, temperature 260: probe 2 reads 250 < 260, so the
     * dialog closes.
     */
    override fun onDeviceEvent(uuid: String?, shortNum: Int, count: Int, event: Int, args: IntArray?) {
        if (!isFinishing && event == 9 && shortNum == shortNumber) {
            for (i in 0 until count) {
                val probe = args!![i * 2]
                val value = args[i * 2 + 1]

                if (nodeId == null) {
                    continue
                }

                if (nodeId!!.toInt() == probe && type == 2 && value < temperature) {
                    // The callback may arrive off the main thread, so stopping the alert and
                    // finishing are posted to it.
                    runOnMainThread {
                        vibrator?.cancel()
                        soundPool?.release()
                        finish()
                    }
                    // The first matching probe is enough; the remaining pairs are skipped.
                    break
                }
            }
        }
    }
}
