/*
 * onCreate takes the device from the intent and shows its current firmware. Tapping tv2 runs
 * upgradeFirmware on a worker thread. On success the returned version is stored on the device
 * object and shown, with a toast, on the main thread.
 */
package eldano.linkhome.iot.device.firmware

import android.os.Bundle
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Shows the firmware version of the "device" passed in and updates it to the newest one.
 */
class DeviceUpdateActivity : AppNavigationActivity() {

    private var device: Device? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.update_firmware))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_update)
        device = intent.getSerializableExtra("device") as Device
        // A null firmware shows the "unknown" text instead.
        showVersion(device!!.firmware)
        findViewById<TextView>(R.id.tv2).setOnClickListener { upgrade() }
    }

    private fun showVersion(firmware: String?) {
        findViewById<TextView>(R.id.tv1).text =
            getString(R.string.device_firmware_version) + ": " + (firmware ?: getString(R.string.unknown))
    }

    private fun upgrade() {
        sendMessage(obtainMessage(65538, getString(R.string.firmware_updating)))
        TaskExecutor.getInstance().execute {
            // data is the version the device runs afterwards.
            val result = DeviceController.getInstance(this).upgradeFirmware(device!!._id)
            // Sent once the call returns, whether it succeeded or not, after the 65538 message
            // that carries the updating text.
            sendEmptyMessage(65543)
            if (handleApiResult(result)) {
                device!!.firmware = result.data
                // Views are touched only inside runOnMainThread, because this block runs on the
                // worker thread.
                runOnMainThread {
                    showVersion(result.data)
                    showToast(getString(R.string.firmware_update_success))
                }
            }
        }
    }
}
