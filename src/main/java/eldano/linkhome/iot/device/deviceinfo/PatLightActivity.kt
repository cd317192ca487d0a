package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.t2tmall.iot.R

import eldano.linkhome.DeviceController
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.DeviceChild
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.TaskExecutor
import eldano.sinde.baselibrary.utility.ViewUtil

/**
 * Presenter of the lights (types 13, 18 and 19), and of the other types, on activity_pat_light:
 * the light icon and name, the on/off text, and one row per channel. Tapping a row switches that channel, tapping the icon
 * switches every channel; the screen redraws when the device reports the new status.
 */
class PatLightActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoViewHolder(activity, contentView) {

    @FindById(id = R.id.iv1)
    private var lightIcon: ImageView? = null
    @FindById(id = R.id.tv1)
    private var titleText: TextView? = null
    @FindById(id = R.id.tv2)
    private var stateText: TextView? = null
    @FindById(id = R.id.lv1)
    private var channelList: ListView? = null

    init {
        // Also binds the fields declared in DeviceInfoViewHolder.
        ViewUtil.bind(this, contentView)
        lightIcon!!.setOnClickListener {
            val children = device!!.children
            val status = if (children.any { it.status == 1 }) 0 else 1
            children.forEach { switchChannel(it, status) }
        }
        channelList!!.setOnItemClickListener { _, _, position, _ ->
            val child = device!!.children[position]
            switchChannel(child, if (child.status == 1) 0 else 1)
        }
    }

    override fun updateStatus() {
        super.updateStatus()
        val device = device!!
        val opened = device.children.any { it.status == 1 }
        lightIcon!!.setImageResource(if (opened) eldano.linkhome.iot.R.mipmap.icon_mist_patlight else eldano.linkhome.iot.R.mipmap.icon_mist_patlight_off)
        titleText!!.text = device.title
        stateText!!.text = getString(if (opened) eldano.linkhome.iot.R.string.opened else eldano.linkhome.iot.R.string.closed)
        channelList!!.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, device.children.map {
            (it.title ?: it.nodeId) + "  " + getString(if (it.status == 1) eldano.linkhome.iot.R.string.opened else eldano.linkhome.iot.R.string.closed)
        })
    }

    /**
     * Switching needs the device online; otherwise the offline notice shows.
     */
    private fun switchChannel(child: DeviceChild, status: Int) {
        val device = device!!
        if (!device.online) {
            activity.showDeviceOffline()
            return
        }
        TaskExecutor.getInstance().execute {
            DeviceController.getInstance(activity).control(device.type, device.shortNum, child.nodeId!!.toInt(), status)
        }
    }
}
