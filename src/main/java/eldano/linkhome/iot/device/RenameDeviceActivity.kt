/*
 * Names a freshly bound device and registers it with the platform. The text field starts with the
 * device's current title; on confirm the trimmed name replaces it, message 65538 is posted with
 * the loading text, and registration runs on a worker thread. Message 65543 is sent once the
 * request returns, whether it succeeded or not; only on success does the devicesChangedAction
 * broadcast go out and MainActivity come back to the top.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Names the bound Device ("device", with its room already set; "agent" when scanned) and
 * registers it with the platform. On success the device lists are refreshed and the app returns
 * to MainActivity, which closes the binding screens.
 */
class RenameDeviceActivity : AppNavigationActivity() {

    private var device: Device? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.device_name_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rename_device)
        device = intent.getSerializableExtra("device") as Device
        // An agent from a scan replaces the one the serialized device carried; without the "agent"
        // extra the device keeps its own value.
        val agent = intent.getStringExtra("agent")
        if (agent != null) {
            device!!.agent = agent
        }
        findViewById<EditText>(R.id.et1).setText(device!!.title)
        findViewById<TextView>(R.id.tv1).setOnClickListener { register() }
    }

    private fun register() {
        val title = findViewById<EditText>(R.id.et1).text.toString().trim()
        // Text of only spaces is empty after trimming, so the user gets a toast and no request is
        // made.
        if (title.isEmpty()) {
            showToast(getString(R.string.device_name_input))
            return
        }
        device!!.title = title
        sendMessage(obtainMessage(65538, getString(R.string.loading)))
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).registerDevice(device)
            sendEmptyMessage(65543)
            if (handleApiResult(result)) {
                // Sent before MainActivity is started again, so receivers of devicesChangedAction
                // learn of the new device.
                sendBroadcast(Intent(MainActivity.devicesChangedAction))
                val intent = Intent(this, MainActivity::class.java)
                // MainActivity.onNewIntent refreshes the shown tab.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            }
        }
    }
}
