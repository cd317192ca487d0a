/*
 * Shows a read-only list of details for one device, passed in as the Serializable "device" intent
 * extra. onCreate builds an ordered list of Model rows and hands it to DeviceInfoAdapter. The rows
 * are spacer rows with empty titles, then device type, timezone, the MAC when present, and
 * firmware version. The adapter uses each row's title to decide whether it draws a spacer or a
 * title/value row.
 */
package eldano.linkhome.iot.device

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.BaseListAdapter
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById

class DeviceInfoMoreActivity : AppNavigationActivity() {
    protected override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.device_info))
    }

    @FindById(id = com.t2tmall.iot.R.id.lv1) private var listView: ListView? = null
    private var device: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info_more)
        ActivityUtils.init(this)
        // A missing extra, or one of another type, makes this cast throw, so the screen needs the
        // extra to be set.
        device = intent.getSerializableExtra("device") as Device
        val list: MutableList<Model> = ArrayList()
        // An empty title makes this a spacer row in the adapter, which separates the groups of
        // info rows.
        list.add(Model("", -1, ""))
        run {
            val title = getString(R.string.device_type)
            val value: String?
            value = if (device!!.type == 0x10) {
                getString(R.string.meat_thermometer)
            } else {
                device!!.typeName
            }
            val model = Model(title, -1, value)
            list.add(model)
        }
        list.add(Model("", -1, ""))
        run {
            val title = getString(R.string.device_timezone)
            val value = device!!.timezone
            val model = Model(title, 4, value)
            list.add(model)
        }
        // The MAC row is added only when mac is non-null, so the number of rows depends on the
        // device.
        if (device?.mac != null) {
            val title = getString(R.string.device_mac)
            val value = device!!.mac
            val model = Model(title, 0, value)
            list.add(model)
        }
        list.add(Model("", -1, ""))
        run {
            val title = getString(R.string.device_firmware_version)
            val value: String?
            value = if (TextUtils.isEmpty(device!!.firmware)) {
                getString(R.string.unknown)
            } else {
                device!!.firmware
            }
            val model = Model(title, -1, value)
            list.add(model)
        }
        listView!!.adapter = DeviceInfoAdapter(this, list)
    }

    /**
     * A row's title is its only link to how it is drawn: an empty title means a spacer.
     */
    private class Model(private val title: String, private val function: Int, private val value: String?) {
        fun getTitle(): String {
            return title
        }

        fun getValue(): String? {
            return value
        }

    }

    private open class DeviceInfoAdapter(c: Context?, data: List<Model>) : BaseListAdapter<Model, Any>(c, data) {
        /**
         * Spacer rows inflate the empty-row layout only when there is no view to reuse. Info rows
         * go through the base adapter first and then have their title and value set, with iv1
         * hidden.
         */
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            val type = getItemViewType(position)
            if (type == 1) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.layout_empty_row, null)
                }
            } else {
                convertView = super.getItemView(position, convertView, parent)
            }
            if (type == 2) {
                val model = getItem(position)
                mPHolder.tv1.setText(model.getTitle())
                mPHolder.tv2.setText(model.getValue())
                mPHolder.iv1.setVisibility(View.GONE)
            }
            return convertView!!
        }

        /**
         * getItemViewType returns only 1 or 2, and each view type must be below this count, so 3
         * keeps type 2 valid.
         */
        override fun getViewTypeCount(): Int = 3

        // Rows with an empty title are spacer rows (type 1); all others are info rows (type 2).
        override fun getItemViewType(position: Int): Int {
            val model = items[position]
            return if (model.getTitle().equals("", ignoreCase = true)) {
                1
            } else 2
        }

    }
}
