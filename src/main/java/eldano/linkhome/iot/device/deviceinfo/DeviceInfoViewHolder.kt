/*
 * Serves as the base for holders that draw a device card on DeviceInfo2Activity, giving subclasses
 * the activity and root view plus @FindById-annotated name, text lines, timer icon and bottom bar.
 * bind stores the device and calls updateStatus. updateStatus recolours all four texts and tints
 * the bottom bar according to whether any child is on, and swaps the timer icon according to
 * hasTimer. Both methods are open for subclasses, and updateStatus needs device set by bind before
 * it runs.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.t2tmall.iot.R

import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.LogUtil

abstract class DeviceInfoViewHolder(protected val activity: DeviceInfo2Activity, protected val contentView: View) {

    @FindById(id = R.id.iv2)
    private var timerIcon: ImageView? = null
    @FindById(id = R.id.tv1)
    private var nameText: TextView? = null
    @FindById(id = R.id.tv2)
    private var secondText: TextView? = null
    @FindById(id = R.id.tv3)
    private var thirdText: TextView? = null
    @FindById(id = R.id.tv4)
    private var fourthText: TextView? = null
    @FindById(id = eldano.linkhome.iot.R.id.bottomLL)
    private var bottomLayout: LinearLayout? = null
    protected var device: Device? = null
    /**
     * Taken when the holder is constructed, so logTimeDistance measures from construction, not
     * from bind.
     */
    private var startTime: Long = System.currentTimeMillis()

    fun getString(resId: Int): String {
        return activity.getString(resId)
    }

    protected fun getColor(id: Int): Int {
        return activity.resources.getColor(id)
    }

    /**
     * Logs the tag with the milliseconds since construction; for example, built at 1000 and called
     * at 1250 logs 250.
     */
    open fun logTimeDistance(tag: String?, shortNum: Int, deviceStatus: Int, childNodeId: Int, childStatus: Int) {
        val endTime = System.currentTimeMillis()
        val distance = endTime - startTime
        LogUtil.info(javaClass, tag + " time distance:" + distance)
    }

    open fun updateStatus() {
        // Any child with status 1 counts as on: statuses [0,1,0] set hasOpened, while [0,0] or no
        // children leave it false.
        var hasOpened = false
        for (child in device!!.children) {
            if (child.status == 1) {
                hasOpened = true
            }
        }
        val textColorId: Int
        if (hasOpened) {
            textColorId = eldano.linkhome.iot.R.color.app_style1_device_info_opened_text_color
            // dim the bottom bar while any channel is on
            bottomLayout!!.setBackgroundColor(Color.argb(55, 0, 0, 0))
        } else {
            textColorId = eldano.linkhome.iot.R.color.app_style1_device_info_closed_text_color
            // Alpha 0 clears the tint fully, whereas the open state lays black at alpha 55 of 255,
            // roughly 22 percent, over the bar.
            bottomLayout!!.setBackgroundColor(Color.argb(0, 0, 0, 0))
        }
        nameText!!.setTextColor(getColor(textColorId))
        secondText!!.setTextColor(getColor(textColorId))
        thirdText!!.setTextColor(getColor(textColorId))
        fourthText!!.setTextColor(getColor(textColorId))

        // The icon follows only hasTimer, whatever the children's status.
        if (device!!.hasTimer) {
            timerIcon!!.setImageResource(eldano.linkhome.iot.R.mipmap.img_dingshi_open)
        } else {
            timerIcon!!.setImageResource(eldano.linkhome.iot.R.mipmap.img_dingshi_close)
        }
    }

    /**
     * May be called again with another device; it replaces the reference and refreshes the views
     * at once.
     */
    open fun bind(device: Device) {
        this.device = device
        updateStatus()
    }
}
