/*
 * The same DeviceController.deviceTask call both reads and writes the task. A null third argument
 * reads it, on opening. The JSON built in save writes it: time, action and enabled. The time lives
 * as text in tv1 and is edited with a 24-hour TimePickerDialog.
 */
package eldano.linkhome.iot.device.task

import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

/**
 * The daily timer task of one node ("device", optional "nodeId"): at a time ("HH:mm") it switches
 * the node on or off, while enabled. RESULT_OK once the platform has saved it.
 */
class DeviceTaskActivity : AppNavigationActivity() {

    private var device: Device? = null
    private var nodeId: String? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.timer_task))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_task)
        device = intent.getSerializableExtra("device") as Device
        nodeId = intent.getStringExtra("nodeId")
        val timeText = findViewById<TextView>(R.id.tv1)
        timeText.setOnClickListener {
            // tv1 must hold "HH:mm"; the two parts seed the picker, so "07:30" opens it at 7 and
            // 30.
            val time = timeText.text.split(":")
            // The chosen time is written back zero-padded, so 7 and 5 become "07:05".
            TimePickerDialog(this, { _, hour, minute ->
                timeText.text = String.format("%02d:%02d", hour, minute)
            }, time[0].toInt(), time[1].toInt(), true).show()
        }
        findViewById<TextView>(R.id.tv3).setOnClickListener { save() }

        // A null task only reads the stored one; a node without one keeps the layout's defaults.
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).deviceTask(device!!._id, nodeId, null)
            // Null data means no stored task, and the form keeps its defaults.
            if (handleApiResult(result) && result.data != null) {
                val task = JSONObject(result.data)
                runOnMainThread {
                    // Missing keys fall back: time keeps the current text, action defaults to 1
                    // (rb1), and enabled defaults to false.
                    timeText.text = task.optString("time", timeText.text.toString())
                    findViewById<RadioGroup>(R.id.rg1).check(if (task.optInt("action", 1) == 1) R.id.rb1 else R.id.rb2)
                    findViewById<CheckBox>(R.id.cb1).isChecked = task.optBoolean("enabled")
                }
            }
        }
    }

    private fun save() {
        val task = JSONObject()
        task.put("time", findViewById<TextView>(R.id.tv1).text.toString())
        // Any selection other than rb1 saves action 0.
        task.put("action", if (findViewById<RadioGroup>(R.id.rg1).checkedRadioButtonId == R.id.rb1) 1 else 0)
        task.put("enabled", findViewById<CheckBox>(R.id.cb1).isChecked)
        TaskExecutor.getInstance().execute {
            // nodeId is null when the intent had no "nodeId" extra.
            val result = DeviceController.getInstance(this).deviceTask(device!!._id, nodeId, task.toString())
            if (handleApiResult(result)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
