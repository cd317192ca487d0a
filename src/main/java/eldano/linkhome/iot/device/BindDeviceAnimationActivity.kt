package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Pairing progress. Hands the "ssid", "password" and "bssid" extras to the device and returns
 * RESULT_OK with the device's "mac", -4 when pairing fails, or -3 when the user leaves first.
 */
class BindDeviceAnimationActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.add_device))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_device_animation)
        // Any way out before the pairing ends counts as cancelled.
        setResult(-3)
        val ssid = intent.getStringExtra("ssid")
        val password = intent.getStringExtra("password")
        val bssid = intent.getStringExtra("bssid")
        findViewById<TextView>(R.id.tv1).text = getString(R.string.pairing_device, ssid)
        findViewById<TextView>(R.id.tv2).setOnClickListener { finish() }

        TaskExecutor.getInstance().execute {
            // Blocks until the device reports its MAC or the pairing times out.
            val result = DeviceController.getInstance(this).pair(ssid, password, bssid)
            runOnMainThread {
                if (!isFinishing) {
                    if (result.success) {
                        setResult(RESULT_OK, Intent().putExtra("mac", result.data))
                    } else {
                        setResult(-4)
                    }
                    finish()
                }
            }
        }
    }
}
