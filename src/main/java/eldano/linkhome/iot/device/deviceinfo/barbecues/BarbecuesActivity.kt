/*
 * Shows one grill thermometer device: its name, link status, battery level and one list row per
 * probe with the probe's temperature, cooking preset and alarm state. The device comes in as a
 * serializable intent extra and is fetched again from DeviceController on a background executor
 * each time the screen resumes or a child screen returns. Push callbacks change the in-memory
 * device (its online flag and each probe's current reading) and post MSG_RELOAD_ITEMS.
 * handleMessage then rebuilds the items list from device.multiProps, sorts it with NodeComparator
 * and installs a new BarbecuesAdapter. Temperatures are kept as device codes and are turned into
 * Celsius or Fahrenheit only for display, through the companion converters.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.linkhome.pair.push.ConnectionListener
import eldano.linkhome.pair.push.DeviceCallback
import eldano.linkhome.pair.push.DeviceEventListener
import eldano.linkhome.pair.push.MqttPushManager
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.BatteryView
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.TaskExecutor

class BarbecuesActivity : AppNavigationActivity(), ConnectionListener,
    DeviceCallback, DeviceEventListener {
    /**
     * The device on screen. reloadDevice replaces it and push events change it in place, and the
     * adapter reads it on every bind, so rows always reflect its latest online flag and
     * multiProps.
     */
    private var device: Device? = null
    /**
     * Starts as true, so the connection notice stays hidden until onConnectionChanged reports a
     * state other than 1.
     */
    private var connected: Boolean = true
    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        // Throws if the base class passes no view. The layout's own backLL row calls navigateBack
        // instead of the standard navigation bar.
        view!!.visibility = View.GONE
    }

    /**
     * Converts between degrees and the device's temperature code, which stores Celsius in
     * half-degree steps offset by 100 (code = celsius * 2 + 100). Both decoders use integer
     * division, so their results truncate toward zero.
     */
    companion object BarbecueConverter {
        /**
         * What identifier for the reload message, which is posted by push events, reloadDevice and
         * onCreate and handled in handleMessage.
         */
        private const val MSG_RELOAD_ITEMS = 0x10001

        /**
         * 将烧烤编码转换为华氏温度
         * @param code 设备温度码，华氏
         * @return 华氏温度
         */
        fun codeToFahrenheit(code: Int): Int{
            // Computes (code - 100) / 2 Celsius times 9/5 plus 32 in one expression. Code 300
            // gives 200 * 18 / 20 + 32 = 212, and code 101 gives 0 + 32 = 32 because the half
            // degree is dropped.
            return (code - 100) * 18 / 20 + 32
        }

        /**
         * 将编码转换为摄氏温度
         * @param code 设备温度码，摄氏
         * @return 摄氏温度
         */
        fun codeToCelsius(code: Int): Int{
            // Code 300 and code 301 both give 100, because the odd half step is lost.
            return (code - 100) / 2
        }

        /**
         * 摄氏温度转换为代码
         * @param celsius 摄氏温度(整数级)
         * @return 设备温度码（摄氏）
         */
        fun celsiusToCode(celsius: Int) = celsius * 2 + 100

        /**
         * 华氏温度转换为代码
         * @param fahrenheit 华氏温度(整数级)
         * @return 设备温度码（华氏）
         */
        fun fahrenheitToCode(fahrenheit: Int): Int {
            // Inverse of codeToFahrenheit: 212 gives 180 * 20 / 18 + 100 = 300. Other values
            // truncate; for example, 100 gives 1360 / 18 = 75, plus 100 = 175, which decodes back
            // to 99.
            return (fahrenheit - 32) * 20 / 18 + 100
        }
    }


    /**
     * One probe row, built in handleMessage from the node's tag map. maxValue, minValue and
     * currentValue hold raw device codes, and the adapter treats a currentValue of 0 as having no
     * reading. alarmTime is compared against System.currentTimeMillis.
     */
    inner class Item(
        var alarmTime: Long = -1L,
        /**
         * 1=大牛
         2=小牛
         3=烧羊
         4=烧猪
         5=烤鸡
         6=火鸡
         7=烤鱼
         8=烤汉堡
         9=美式烧烤
         10=热烟
         11=冷烟
         1000～2000 = 自定义烹饪（高限）
         其他 = 自定义烹饪（高限低限）
         * */
        val functionNo: Int,
        val nodeId: Int,
        /**
         * 自定义类型 0：自定义烹饪高位，1：自定义烹饪高限低限
         */
        val functionType: Int,
        /**
         * 温度上限值
         */
        val maxValue: Int,
        val presetName: String?,
        /**
         * 温度下限值
         */
        val minValue: Int,
        /**
         * 当前温度值
         */
        val currentValue: Int,
        /**
         * 温度单位 0-摄氏度 1-华氏度
         */
        val unit: Int,
        val note: String = ""
    )

    /**
     * Ignores reports for other devices by matching shortNum, and treats an online value of 1 as
     * online. Going offline opens the alarm dialog with type 4 and no node; an OK result from that
     * dialog closes this screen. No reload is posted here, so the status text and the grey rows
     * change only on the next MSG_RELOAD_ITEMS.
     */
    override fun onDeviceOnline(sn: String?, shortNum: Int, online: Int) {
        if (device != null && shortNum == device?.shortNum) {
            device!!.online = (online == 1)
            if (!device!!.online)
                openAlarmDialog(device!!, 4, "", "")
        }
    }

    override fun onDeviceEvent(sn: String?, shortNum: Int, count: Int, type: Int, value: Int) {

    }

    /**
     * Type 9 events carry count (tag, value) pairs flattened into data, so data needs at least 2 *
     * count entries. For count 2, data [1, 300, 2, 250] sets tag "1" to code 300 and tag "2" to
     * code 250. Each value is written under "curr", one reload is posted after all pairs, and
     * other event types are ignored.
     */
    override fun onDeviceEvent(sn: String?, shortNum: Int, count: Int, type: Int, data: IntArray?) {
        if (device != null && shortNum == device?.shortNum) {
            if (type == 9) {
                for (i in 0 until count) {
                    val tagCode = data!![i * 2]
                    val value = data[i * 2 + 1]
                    val multiProps = device?.multiProps
                    if (multiProps != null) {
                        @Suppress("UNCHECKED_CAST")
                        val map = multiProps[tagCode.toString()] as MutableMap<String, Any>
                        map["curr"] = value
                    }
                }
                sendEmptyMessage(MSG_RELOAD_ITEMS)
            }
        }
    }

    /**
     * Backing list for the rows. The adapter gets this same instance, and handleMessage clears and
     * refills it on every reload.
     */
    private val items: ArrayList<Item> = ArrayList()

    /**
     * Orders rows for the list. It never returns 0 and answers -1 only in the three cases below.
     * For example, c1 on node 2 with reading 0 against c2 on node 1 with reading 150 falls through
     * to else, so node 1 comes first.
     */
    class NodeComparator : Comparator<Item> {
        override fun compare(o1: Item, o2: Item): Int {
            return compareItems(o1, o2)
        }

        private fun compareItems(c1: Item, c2: Item): Int {
            return when {
                // Probes with a reading first, each group in nodeId order.
                c1.nodeId < c2.nodeId && c1.currentValue > 0 -> -1
                c1.nodeId < c2.nodeId && c1.currentValue == 0 && c2.currentValue == 0 -> -1
                c1.currentValue > 0 && c2.currentValue == 0 -> -1
                else -> 1
            }
        }
    }

    private fun sortItems() {
        LogUtil.sort(items, NodeComparator())
    }

    /**
     * Only MSG_RELOAD_ITEMS is acted on, and every message is still passed to super. When
     * multiProps is null, only the name and status are refreshed and the cleared list is not bound
     * again.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg!!.what) {
            MSG_RELOAD_ITEMS -> {
                // Cleared first, so repeated reloads never duplicate rows.
                items.clear()
                findViewById<TextView>(R.id.nameTV).text = device?.title
                findViewById<TextView>(R.id.statusTV).text =
                        resources.getString(if (device!!.online) R.string.grill_connected else R.string.grill_disconnected)
                val multiProps = device!!.multiProps
                if (multiProps != null) {
                    // unit is 0 for Celsius and 1 for Fahrenheit, and one value is applied to
                    // every probe row.
                    val unit = multiProps["unit"] as Int
                    val power = multiProps["power"] as Int
                    val charging = multiProps["charging"] as Int
                    findViewById<TextView>(R.id.electricityTV).text = "$power%"

                    findViewById<BatteryView>(R.id.batteryView).setBattery(power)
                    if (charging == 1) {
                        findViewById<BatteryView>(R.id.batteryView).startCharging()
                    } else {
                        findViewById<BatteryView>(R.id.batteryView).stopCharging()
                    }
                    // A row is made only for a node listed in device.children that also has a tag
                    // map in multiProps under its nodeId. Nodes without one are skipped.
                    for (node in device!!.children) {
                        @Suppress("UNCHECKED_CAST")
                        val tags = multiProps[node.nodeId] as? Map<String, Any>
                        if (tags != null) {
                            @Suppress("NAME_SHADOWING")
                            val dTime = when (val dTime = tags["dTime"]) {
                                is Long -> {
                                    dTime
                                }
                                is Int -> {
                                    dTime.toLong()
                                }
                                else -> {
                                    0L
                                }
                            }
                            val fNo = tags["fNo"] as Int
                            val fType = tags["fType"] as Int
                            val fMax = tags["fMax"] as Int
                            val fMin = tags["fMin"] as Int
                            val curr = tags["curr"] as Int
                            val fName = tags["fName"] as? String
                            // nodeId must be a numeric string, since parseInt throws otherwise.
                            // The adapter indexes its six-entry color and image arrays with nodeId
                            // - 1, so probes are numbered 1 to 6.
                            val probe = Integer.parseInt(node.nodeId)
                            // Arguments are positional, in Item's constructor order: alarmTime,
                            // functionNo, nodeId, functionType, maxValue, presetName, minValue,
                            // currentValue, unit.
                            items.add(Item(dTime, fNo, probe, fType, fMax, fName, fMin, curr, unit))
                        }
                    }
                    sortItems()

                    // A new adapter is set on every reload, so the list redraws from the freshly
                    // sorted items without a change notification.
                    findViewById<ListView>(R.id.lv1).adapter = BarbecuesAdapter(this, items)
                }
            }
        }
        return super.handleMessage(msg)
    }

    /**
     * Binds rows to two layouts: view type 0 for rows with functionNo 0, and type 1 for rows with
     * a preset. Type 1 rows also show the preset's icon, name and temperature range.
     */
    inner class BarbecuesAdapter(
        private val activity: BarbecuesActivity,
        private val data: List<Item>
    ) : BaseAdapter() {
        /**
         * Indexed by nodeId - 1: probe 1 uses the first color and image, and probe 6 the last.
         */
        private val colorIds = intArrayOf(
            R.color.color_grill_bg1, R.color.color_grill_bg2, R.color.color_grill_bg3,
            R.color.color_grill_bg4, R.color.color_grill_bg5, R.color.color_grill_bg6
        )
        private val imageIds = intArrayOf(
            R.mipmap.img_grill_item_bg1, R.mipmap.img_grill_item_bg2, R.mipmap.img_grill_item_bg3,
            R.mipmap.img_grill_item_bg4, R.mipmap.img_grill_item_bg5, R.mipmap.img_grill_item_bg6
        )

        override fun getItem(position: Int): Any {
            return getItemAt(position)
        }

        fun getItemAt(position: Int): Item {
            return data[position]
        }

        override fun getCount(): Int {
            return data.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Has to agree with getViewTypeCount and with the layout choice in getView, because a
            // recycled convertView is passed back only for rows of its own type.
            return if (data[position].functionNo == 0) 0 else 1
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val itemViewType = getItemViewType(position)
            // A new view gets its Holder in also, and Holder's init stores itself in view.tag,
            // which the next line reads. Type 0 inflates adapter_barbecues_type1 and type 1
            // inflates adapter_barbecues_type0.
            val view: View = convertView
                ?: LayoutInflater.from(activity)
                    .inflate(
                        if (itemViewType == 0) R.layout.adapter_barbecues_type1 else R.layout.adapter_barbecues_type0,
                        null
                    )
                        .also { Holder(it, itemViewType) }
            val holder = view.tag as Holder
            // Reads the activity's items list, which is the same list passed in as data.
            val item = activity.items[position]

            // Decodes a code by the row's unit: 0 gives Celsius and any other unit gives
            // Fahrenheit.
            fun convert(value: Int): Int {
                return if (item.unit == 0) BarbecueConverter.codeToCelsius(value) else BarbecueConverter.codeToFahrenheit(
                    value
                )
            }
            holder.tipText!!.text = item.nodeId.toString()
            holder.tipText!!.setTextColor(
                activity.resources.getColor(colorIds[item.nodeId - 1])
            )
            holder.backgroundIcon!!.setImageResource(
                imageIds[item.nodeId - 1]
            )
            // A row without a reading, or any row while the device is offline, gets the grey
            // background and a grey probe number. This overrides the per-probe colors set just
            // above.
            if (item.currentValue == 0 || !activity.device!!.online) {
                holder.backgroundIcon!!.setImageResource(R.mipmap.img_grill_item_bg7)
                holder.tipText!!.setTextColor(Color.argb(255, 191, 191, 191))
            }

            bindTemperature(item.functionNo, holder, item.currentValue, item.unit == 0)

            if (itemViewType == 1) {
                // functionType 0 shows only the upper limit, and any other value shows "min -
                // max". In Celsius, fMin 200 and fMax 300 show "50 - 100".
                holder.typeSubText!!.text = if (item.functionType == 0) (convert(item.maxValue)).toString()
                                            else (convert(item.minValue)).toString() + " - " + (convert(item.maxValue)).toString()
                holder.typeText!!.text = item.presetName
                holder.icon!!.setImageResource(
                    getTypeIcon(
                        item.functionNo
                    )
                )
                holder.temperatureIcon!!.setImageResource(R.mipmap.img_grill_temperature_alarm_selected)
            } else {
                holder.temperatureIcon!!.setImageResource(R.mipmap.img_grill_temperature_alarm)
            }

            val current = System.currentTimeMillis()
            // The timer icon is lit only when alarmTime is more than eight hours after now. With
            // alarmTime = now + 9 h the difference is 1 h > 0, while now + 7 h or the default 0
            // stay unlit.
            if (item.alarmTime - current - (3600 * 8 * 1000) > 0) {
                holder.alarmIcon!!.setImageResource(R.mipmap.img_grill_timer_alarm_selected)
            } else {
                holder.alarmIcon!!.setImageResource(R.mipmap.img_grill_timer_alarm)
            }

            // A tap does nothing on a row without a reading or while the device is offline.
            // Request 106 comes back through onActivityResult, which calls reloadDevice.
            holder.alarmLayout!!.setOnClickListener {
                if (item.currentValue != 0 && activity.device!!.online) {
                    val intent = Intent(activity, EditTimerActivity::class.java)
                    intent.putExtra("device", activity.device)
                    intent.putExtra("nodeId", item.nodeId.toString())
                    activity.startActivityForResult(intent, 106)
                }
            }

            // Uses the same guard as the timer row, and request 105 also leads to reloadDevice on
            // return.
            holder.temperatureLayout!!.setOnClickListener {
                if (item.currentValue != 0 && activity.device!!.online) {
                    val intent = Intent(activity, SelectTemperatureAlarmActivity::class.java)
                    intent.putExtra("device", activity.device)
                    intent.putExtra("nodeId", item.nodeId.toString())
                    activity.startActivityForResult(intent, 105)
                }
            }
            return view
        }

        /**
         * Shows the temperature as three digit images. A code of 0 is kept as 0 rather than
         * decoded, since decoding it would give -50 Celsius. Code 300 is 100 in Celsius, giving
         * digits 1, 0, 0, and 212 in Fahrenheit, giving 2, 1, 2.
         */
        private fun bindTemperature(type: Int, holder: Holder, temperature: Int, celsius: Boolean) {
            @Suppress("NAME_SHADOWING")
            val temperature = if (temperature == 0) 0 else {
                if (celsius)
                     BarbecueConverter.codeToCelsius(temperature)
                else
                    BarbecueConverter.codeToFahrenheit(temperature)
            }
            // Only three digits are shown: 1004 would give a hundreds value of 10, which
            // getDigitImage draws as 0. Negative results give negative digits, which are also
            // drawn as 0.
            val hundreds = temperature / 100
            val tens = (temperature % 100) / 10
            val ones = temperature % 10
            holder.temperatureIcon1!!.setImageResource(getDigitImage(ones))
            holder.temperatureIcon2!!.setImageResource(getDigitImage(tens))
            holder.temperatureIcon3!!.setImageResource(getDigitImage(hundreds))
            holder.temperatureTypeIcon!!.setImageResource(if (celsius) R.mipmap.img_grill_temperature_c else R.mipmap.img_grill_temperature_f)
        }

        /**
         * Probes 1 to 11 use fixed preset icons. Any other number is a custom preset: 1000 to 2000
         * inclusive means upper limit only, and everything else means upper and lower limits.
         */
        private fun getTypeIcon(type: Int): Int {
            return when (type) {
                1 -> {
                    R.mipmap.img_grill_daniu
                }
                2 -> {
                    R.mipmap.img_grill_xiaoniu
                }
                3 -> {
                    R.mipmap.img_grill_yang
                }
                4 -> {
                    R.mipmap.img_grill_zhu
                }
                5 -> {
                    R.mipmap.img_grill_ji
                }
                6 -> {
                    R.mipmap.img_grill_huoji
                }
                7 -> {
                    R.mipmap.img_grill_yu
                }
                8 -> {
                    R.mipmap.img_grill_hangbao
                }
                9 -> {
                    R.mipmap.img_grill_bbq
                }
                10 -> {
                    R.mipmap.img_grill_yan_hot
                }
                11 -> {
                    R.mipmap.img_grill_yan_cool
                }
                else -> {
                    if (1000 > type || 2000 < type) {
                        R.mipmap.img_grill_customer_high_and_low
                    } else {
                        R.mipmap.img_grill_customer_high
                    }
                }
            }
        }

        /**
         * Maps 1 to 9 to their digit images. Every other value, including negatives and values of
         * 10 or more, falls to the 0 image.
         */
        private fun getDigitImage(value: Int): Int {
            return when (value) {
                1 -> R.mipmap.img_grill_number_1
                2 -> R.mipmap.img_grill_number_2
                3 -> R.mipmap.img_grill_number_3
                4 -> R.mipmap.img_grill_number_4
                5 -> R.mipmap.img_grill_number_5
                6 -> R.mipmap.img_grill_number_6
                7 -> R.mipmap.img_grill_number_7
                8 -> R.mipmap.img_grill_number_8
                9 -> R.mipmap.img_grill_number_9
                else -> {
                    R.mipmap.img_grill_number_0
                }
            }
        }

        /**
         * Caches a row's child views. Fields that exist only in the type 1 layout are null for
         * type 0, and getView uses them only when itemViewType is 1.
         */
        inner class Holder(
            val view: View,
            val viewType: Int
        ) {
            val tipText: TextView? = view.findViewById(R.id.tipTV)
            val backgroundIcon: ImageView? = view.findViewById(R.id.backgroundIV)
            val icon: ImageView? = if(viewType == 1) view.findViewById(R.id.iconIV) else null
            val typeText: TextView? = if(viewType == 1) view.findViewById(R.id.typeTV) else null
            val typeSubText: TextView? = if(viewType == 1) view.findViewById(R.id.typeSubTV) else null
            val temperatureTypeIcon: ImageView? = view.findViewById(R.id.temperatureType)
            val temperatureIcon1: ImageView? = view.findViewById(R.id.temperatureIV1)
            val temperatureIcon2: ImageView? = view.findViewById(R.id.temperatureIV2)
            val temperatureIcon3: ImageView? = view.findViewById(R.id.temperatureIV3)
            val alarmLayout: LinearLayout? = view.findViewById(R.id.AlarmLL)
            val temperatureLayout: LinearLayout? = view.findViewById(R.id.temperatureLL)
            val alarmIcon: ImageView? = view.findViewById(R.id.alarmIV)
            val temperatureIcon: ImageView? = view.findViewById(R.id.temperatureIV)

            init {
                // Storing the holder on the view lets getView read it back from view.tag for both
                // new and recycled rows.
                view.tag = this
            }
        }

    }

    /**
     * The query runs on the background executor. The device is replaced, and a reload posted, only
     * when handleApiResult accepts the result.
     */
    fun reloadDevice() {
        if (device != null) {
            TaskExecutor.getInstance().execute {
                val controller = DeviceController.getInstance(this)
                val result = controller.fetchDevice(device?._id)
                // When accepted, result.data replaces the whole device, so readings applied in
                // place by events are overwritten by the fetched copy.
                if (handleApiResult(result)) {
                    device = result.data
                    sendEmptyMessage(MSG_RELOAD_ITEMS)
                }
            }
        }
    }

    /**
     * Opens GrillAlarmDialog for request 134. Type 1 sends the node's lower limit as "temperature"
     * and type 2 its upper limit, while other types send none. Unit and preset extras are added
     * only when multiProps and the node's map exist.
     */
    private fun openAlarmDialog(device: Device, type: Int, nodeId: String, remark: String) {
        val intent = Intent(this, GrillAlarmDialog::class.java)
        intent.putExtra("type", type)
        intent.putExtra("nodeId", nodeId)
        intent.putExtra("remark", remark)
        intent.putExtra("shortNumber", device.shortNum)
        intent.putExtra("deviceType", device.type)
        val multiProps = device.multiProps

        if(multiProps != null) {
            val unit = multiProps["unit"] as Int
            intent.putExtra("unit", unit)
            @Suppress("UNCHECKED_CAST")
            val map = multiProps[nodeId] as? Map<String, Any>
            if (map != null) {
                val fMax = map["fMax"] as Int
                val fMin = map["fMin"] as Int
                val fName = map["fName"] as? String
                val fNo = map["fNo"] as Int
                val fType = map["fType"] as Int
                if (type == 1)
                    intent.putExtra("temperature", fMin)
                else if (type == 2)
                    intent.putExtra("temperature", fMax)
                intent.putExtra("fNo", fNo)
                intent.putExtra("fType", fType)
                intent.putExtra("presetName", fName)
            }

        }

        startActivityForResult(intent, 134)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the alarm dialog closes the screen. Every other return, including
        // a cancelled dialog and requests 100, 105 and 106, calls reloadDevice.
        if (requestCode == 134 && resultCode == Activity.RESULT_OK) {
            finish()
        } else {
            reloadDevice()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barbecues)
        val controller = DeviceController.getInstance(this)
        controller.isAutoConnect = true
        // The caller must pass a Device extra; without one, this non-null cast throws.
        device = intent.getSerializableExtra("device") as Device
        findViewById<LinearLayout>(R.id.backLL).setOnClickListener { navigateBack() }
        findViewById<ImageView>(R.id.settingIV).setOnClickListener {
            val intent = Intent(this, EditGrillActivity::class.java)
            intent.putExtra("device", device)
            startActivityForResult(intent, 100)
        }

        findViewById<ImageView>(R.id.chatIV).setOnClickListener {
            val intent = Intent(this, TemperatureChatActivity::class.java)
            intent.putExtra("device", device)
            startActivity(intent)
        }

        // The charging animation starts before any data arrives, and the first reload stops it
        // unless multiProps reports charging as 1.
        findViewById<BatteryView>(R.id.batteryView).startCharging()

        // The first render uses the intent's copy of the device; onResume then fetches a new one.
        sendEmptyMessage(MSG_RELOAD_ITEMS)


        controller.setDeviceCallback(this)
        controller.addDeviceEventListener(this)
        controller.addConnectionListener(this)
    }

    override fun onConnectionChanged(state: Int, info: String?) {
        // State 1 counts as connected, and any other state shows noticeTV. runOnUiThread makes the
        // view change run on the main thread, whichever thread reports the state.
        connected = (state == 1)
        runOnUiThread {
            findViewById<TextView>(R.id.noticeTV).visibility =
                if (connected) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate, so the device is fetched again every time the screen
        // comes to the front.
        reloadDevice()
    }

    override fun onDestroy() {
        super.onDestroy()
        DeviceController.getInstance(this).removeDeviceEventListener(this)
        MqttPushManager.getInstance(this).removeDeviceListener(this)
        MqttPushManager.getInstance(this).removeConnectionListener(this)
    }

}
