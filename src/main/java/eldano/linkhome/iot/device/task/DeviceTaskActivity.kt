package eldano.linkhome.iot.device.task

import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

/**
 * The daily timer task of one node ("device", optional "nodeId"): an on time, an off time
 * ("HH:mm") and whether the timer runs. RESULT_OK once the platform has saved it.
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
        val openText = findViewById<TextView>(R.id.tv1)
        val closeText = findViewById<TextView>(R.id.tv2)
        openText.setOnClickListener { pickTime(openText) }
        closeText.setOnClickListener { pickTime(closeText) }
        findViewById<TextView>(R.id.tv3).setOnClickListener { save() }

        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).getDeviceTask(device!!._id, nodeId)
            // A node without a task keeps the layout's default times.
            if (checkResult(result) && result.data != null) {
                val task = JSONObject(result.data)
                runOnUiThread {
                    openText.text = task.optString("open", openText.text.toString())
                    closeText.text = task.optString("close", closeText.text.toString())
                    findViewById<CheckBox>(R.id.cb1).isChecked = task.optBoolean("enable")
                }
            }
        }
    }

    private fun pickTime(view: TextView) {
        val time = view.text.split(":")
        TimePickerDialog(this, { _, hour, minute ->
            view.text = String.format("%02d:%02d", hour, minute)
        }, time[0].toInt(), time[1].toInt(), true).show()
    }

    private fun save() {
        val task = JSONObject()
        task.put("deviceId", device!!._id)
        task.put("nodeId", nodeId)
        task.put("open", findViewById<TextView>(R.id.tv1).text.toString())
        task.put("close", findViewById<TextView>(R.id.tv2).text.toString())
        task.put("enable", findViewById<CheckBox>(R.id.cb1).isChecked)
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).setDeviceTask(task.toString())
            if (checkResult(result)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
