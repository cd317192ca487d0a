package eldano.linkhome.iot.device.firmware

import android.os.Bundle
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.linkhome.pair.push.PairProgressListener
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Shows the firmware version of the "device" passed in and asks the platform to update it. The
 * outcome arrives later from the device as an upgrade push.
 */
class DeviceUpdateActivity : AppNavigationActivity(), PairProgressListener {

    private var device: Device? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.update_firmware))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_firmware_update)
        device = intent.getSerializableExtra("device") as Device
        findViewById<TextView>(R.id.tv1).text =
            getString(R.string.device_firmware_version) + ": " + (device!!.firmware ?: getString(R.string.unknown))
        findViewById<TextView>(R.id.tv2).setOnClickListener { upgrade() }
        DeviceController.getInstance(this).addPairProgressListener(this)
    }

    private fun upgrade() {
        sendMessage(createMessage(65538, getString(R.string.firmware_updating)))
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).upgradeFirmware(device!!._id)
            // An accepted request keeps the loading dialog until onUpgradeResult.
            if (!checkResult(result)) {
                sendEmptyMessage(65543)
            }
        }
    }

    override fun onUpgradeResult(deviceId: String?, success: Boolean) {
        if (deviceId == device?._id) {
            sendEmptyMessage(65543)
            sendMessage(createMessage(65539, getString(if (success) R.string.firmware_update_success else R.string.firmware_update_failed)))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceController.getInstance(this).removePairProgressListener(this)
    }
}
