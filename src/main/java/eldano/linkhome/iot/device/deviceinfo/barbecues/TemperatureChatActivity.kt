package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView

/**
 * The temperature curves of the grill "device": one TemperatureChatFragment per probe that has
 * settings, stacked in a scrolling list.
 */
class TemperatureChatActivity : AppNavigationActivity() {

    private var device: Device? = null

    fun currentDevice(): Device? = device

    /**
     * 0 shows Celsius, anything else Fahrenheit, as the device's "unit" setting.
     */
    fun temperatureUnit(): Int = device?.multiProps?.get("unit") as? Int ?: 0

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.temperature_chart))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        device = intent.getSerializableExtra("device") as Device
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperature_chat)
        val list = findViewById<LinearLayout>(R.id.ll1)
        val transaction = fragmentManager.beginTransaction()
        for (node in device!!.children) {
            if (device!!.multiProps?.get(node.nodeId) !is Map<*, *>) {
                continue
            }
            val probe = node.nodeId!!.toInt()
            // The probe number is the frame id, so fragments restored after a restart find their frame.
            val frame = FrameLayout(this)
            frame.id = probe
            list.addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (240 * resources.displayMetrics.density).toInt()))
            if (savedInstanceState == null) {
                transaction.add(probe, TemperatureChatFragment.newInstance(probe, device!!.shortNum))
            }
        }
        transaction.commit()
    }
}
