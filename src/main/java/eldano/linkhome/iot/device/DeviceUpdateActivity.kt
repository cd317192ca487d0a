/*
 * Loads the passed device's title into a text field and, on the save button, trims the input,
 * writes it into the device and sends the device to the platform on a worker thread. The screen
 * closes with RESULT_OK only when handleApiResult reports success; on failure it stays open and
 * handleApiResult shows the error.
 */
package eldano.linkhome.iot.device

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Edits the name of the "device" passed in; RESULT_OK once the platform has saved it.
 */
class DeviceUpdateActivity : AppNavigationActivity() {

    private var device: Device? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.edit_device))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_update)
        // The cast needs the "device" extra to be present and to be a Device.
        device = intent.getSerializableExtra("device") as Device
        findViewById<EditText>(R.id.et1).setText(device!!.title)
        findViewById<TextView>(R.id.tv1).setOnClickListener { save() }
    }

    private fun save() {
        val title = findViewById<EditText>(R.id.et1).text.toString().trim()
        // Input of only spaces is trimmed to empty, so it gets the toast and nothing is sent.
        if (title.isEmpty()) {
            showToast(getString(R.string.device_name_input))
            return
        }
        // The title is set on the held object before the request, so it already carries the new
        // name whatever the platform answers.
        device!!.title = title
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).updateDevice(device)
            if (handleApiResult(result)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
