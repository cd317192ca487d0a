/*
 * Lets the user pick, edit or create a temperature alarm preset for one node of a device and send
 * the choice to the server. onCreate reads the device, node id, unit and the node's current preset
 * number from the Intent, wires the list and two buttons, then calls loadModels. loadModels
 * fetches presets on a TaskExecutor thread, preselects one and refills the shared models list on
 * the main thread. One model field holds the selection for list taps, the edit button and both
 * submits. A RESULT_OK from the edit or create screen triggers a reload.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.TaskExecutor

import org.json.JSONObject

class SelectTemperatureAlarmActivity : AppNavigationActivity() {

    /**
     * Comes from the launching Intent; its shortNum goes into both submit requests and its
     * multiProps supply unit and fNo.
     */
    private var device: Device? = null
    private var nodeId: String? = null
    /**
     * Preset number stored for this node; loadModels uses it to preselect a row only while model
     * is null.
     */
    private var fNo = 0
    /**
     * Current selection; null means nothing is chosen and both submits refuse to run.
     */
    private var model: Model? = null

    /**
     * 0 shows temperatures in Celsius and any other value shows Fahrenheit; it is also passed to
     * the edit and create screens.
     */
    private var unit = 0

    private val models = arrayListOf<Model>()

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.grill_temperature_alarm))
        view.setRightButton(null, BitmapFactory.decodeResource(resources, R.mipmap.img_grill_edit))
    }

    /**
     * With nothing selected the tap does nothing; otherwise the edit screen gets the model and
     * unit under request code 100.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()
        val model = this.model
        if (model != null) {
            val intent = Intent(this, TemperatureAlarmEditActivity::class.java)
            intent.putExtra("model", model)
            intent.putExtra("unit", unit)
            startActivityForResult(intent, 100)
        }
    }

    fun getModels() : ArrayList<Model> = models

    fun getDevice(): Device? = device

    fun getNodeId(): String? = nodeId

    fun getFNo(): Int = fNo

    fun setModel(model: Model?) {
        this.model = model
    }

    fun getModel(): Model? = model

    fun getUnit(): Int = unit

    /**
     * Fetching, filtering and preselection all run off the main thread, and only the final list
     * swap and adapter creation are posted back. If handleApiResult rejects the response, nothing
     * is refreshed and the current list stays on screen.
     */
    private fun loadModels() {
        TaskExecutor.getInstance().execute(object : Runnable {
            override fun run() {
                val response = DeviceController.getInstance(this@SelectTemperatureAlarmActivity).getTemperatureAlarms()
                if (handleApiResult(response)) {
                    val loaded = LogUtil.parseList(response.data, Model::class.java)
                    // The list is refilled in place on the main thread, so getModels keeps
                    // returning the same instance and the shown list never changes mid-draw.
                    val presets = arrayListOf<Model>()
                    loaded.forEach {
                        if (it.fType == 0) { // 只保留 fType 为 0 的模板
                            presets.add(it)
                        }
                    }

                    for (m in presets) {
                        // Matching by fNo keeps the selection across reloads, and with no
                        // selection it falls back to the node's fNo. The matched object replaces
                        // model, so model points into the new list. break leaves at most one row
                        // marked. Example: model null and fNo 3 marks the preset whose fNo is 3.
                        if ((getModel() != null && getModel()!!.fNo == m.fNo) || (getModel() == null && getFNo() == m.fNo)) {
                            m.selected = true
                            setModel(m)
                            break
                        }
                    }
                    // Appended after the loop, so it is never preselected and always sits last.
                    // Rows with fNo -1 use the add layout and open the create screen when tapped.
                    presets.add(Model(-1, 1, "", 1, 1, false))

                    runOnMainThread(object : Runnable {
                        override fun run() {
                            getModels().clear()
                            getModels().addAll(presets)
                            //刷新概览列表
                            val listView = findViewById<ListView>(R.id.lv1)
                            listView.adapter = ModelListAdapter(this@SelectTemperatureAlarmActivity, getModels())
                        }
                    })
                    return
                }
            }
        })
    }

    /**
     * Sends only fNo and fType with the device shortNum and nodeId. With no selection it posts
     * 0x10003 with the grill_no_preset text and makes no request.
     */
    private fun submitSelection() {
        if (getModel() == null) {
            sendMessage(obtainMessage(0x10003, resources.getString(R.string.grill_no_preset)))
            return
        }

        sendMessage(obtainMessage(0x10002, resources.getString(R.string.loading)))
        TaskExecutor.getInstance().execute(object : Runnable {
            override fun run() {
                val param = JSONObject()
                param.put("shortNum", getDevice()!!.shortNum)
                param.put("nodeId", getNodeId())
                param.put("fNo", getModel()!!.fNo)
                param.put("fType", getModel()!!.fType)
                val response = DeviceController.getInstance(this@SelectTemperatureAlarmActivity).setTemperatureAlarm(param.toString())
                // Sent once the call returns, whether or not it succeeded.
                sendEmptyMessage(0x10007)
                if (handleApiResult(response)) {
                    //设置烧烤配置成功
                    setResult(RESULT_OK)
                    // finish is reached only when handleApiResult passes, so the caller sees RESULT_OK
                    // only after the server accepted the change.
                    finish()
                }
            }
        })
    }

    /**
     * Same flow as submitSelection, but it also sends the selected Model's name, fMax and fMin
     * through updateTemperatureAlarm.
     */
    private fun submitEdited() {
        if (getModel() == null) {
            sendMessage(obtainMessage(0x10003, resources.getString(R.string.grill_no_preset)))
            return
        }

        sendMessage(obtainMessage(0x10002, resources.getString(R.string.loading)))
        TaskExecutor.getInstance().execute(object : Runnable {
            override fun run() {
                val param = JSONObject()
                param.put("shortNum", getDevice()!!.shortNum)
                param.put("nodeId", getNodeId())
                param.put("fNo", getModel()!!.fNo)
                param.put("fName", getModel()!!.name)
                param.put("fType", getModel()!!.fType)
                param.put("fMax", getModel()!!.fMax)
                param.put("fMin", getModel()!!.fMin)
                val response = DeviceController.getInstance(this@SelectTemperatureAlarmActivity).updateTemperatureAlarm(param.toString())
                sendEmptyMessage(0x10007)
                if (handleApiResult(response)) {
                    //设置烧烤配置成功
                    setResult(RESULT_OK)
                    finish()
                }
            }
        })
    }

    /**
     * Both request codes land here (100 from edit, 101 from create). Any RESULT_OK reloads, and
     * loadModels keeps the selection by fNo.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            loadModels()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_temperature_alarm)

        // The launching Intent must carry a Device under "device", or this cast throws.
        this.device = intent.getSerializableExtra("device") as Device
        this.nodeId = intent.getStringExtra("nodeId")
        // When multiProps exists, "unit" must hold an Int or the cast throws. Without multiProps,
        // unit stays 0 (Celsius).
        if (this.device!!.multiProps != null) {
            this.unit = this.device!!.multiProps["unit"] as Int
        }

        // Node settings are keyed by nodeId. Only a Map entry supplies fNo, and its "fNo" must be
        // an Int.
        val nodeProps = this.device!!.multiProps?.get(this.nodeId)
        if (nodeProps != null && nodeProps is Map<*, *>) {
            this.fNo = nodeProps["fNo"] as Int
        }

        val listView = findViewById<ListView>(R.id.lv1)
        listView.setOnItemClickListener { parent, view, position, id ->
            val model = parent.getItemAtPosition(position) as Model
            // The add row starts the create screen with type 0 and the unit under request code
            // 101.
            if (model.fNo== -1) {
                //添加模板
                val intent = Intent(this@SelectTemperatureAlarmActivity, TemperatureAlarmCreateActivity::class.java)
                intent.putExtra("type", 0)
                intent.putExtra("unit", this@SelectTemperatureAlarmActivity.unit)
                startActivityForResult(intent, 101)
            } else {
                // Clearing every flag before marking the tapped row keeps exactly one row
                // selected.
                setModel(model)
                for (m in getModels()) {
                    m.selected = false
                }
                getModel()!!.selected = true
                (findViewById<ListView>(R.id.lv1).adapter as ModelListAdapter).notifyDataSetChanged()
            }
        }

        findViewById<TextView>(R.id.tv2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) = submitSelection()
        })
        findViewById<TextView>(R.id.tv3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) = submitEdited()
        })

        // The adapter is attached only after the fetch succeeds, so the list is empty until then.
        loadModels()
    }

    /**
     * Reads unit from the enclosing activity on every getView, so a reload after a unit change
     * shows the new scale.
     */
    inner class ModelListAdapter constructor(private val activity: SelectTemperatureAlarmActivity, private val items: List<Model>) : BaseAdapter() {
        /**
         * Called with fNo. Values 1 to 11 map to fixed images, 1000 to 2000 inclusive to
         * img_grill_list_customer_high, and anything else to img_grill_list_customer_high_and_low.
         * Example: 1500 gives customer_high, while 12 or 2500 give customer_high_and_low.
         */
        private fun getIconRes(type: Int): Int {
            return when (type) {
                1 -> R.mipmap.img_grill_list_daniu
                2 -> R.mipmap.img_grill_list_xiaoniu
                3 -> R.mipmap.img_grill_list_yang
                4 -> R.mipmap.img_grill_list_zhu
                5 -> R.mipmap.img_grill_list_ji
                6 -> R.mipmap.img_grill_list_huoji
                7 -> R.mipmap.img_grill_list_yu
                8 -> R.mipmap.img_grill_list_hangbao
                9 -> R.mipmap.img_grill_list_bbq
                10 -> R.mipmap.img_grill_list_yan_hot
                11 -> R.mipmap.img_grill_list_yan_cool
                else -> if (1000 <= type && 2000 >= type) {
                    R.mipmap.img_grill_list_customer_high
                } else {
                    R.mipmap.img_grill_list_customer_high_and_low
                }
            }
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = position.toLong()

        // 视图类型为 1 和 2，数量需大于最大类型值
        override fun getViewTypeCount(): Int = 3

        /**
         * ListView only passes back a convertView of the same type, so getView can trust that a
         * recycled row matches viewType.
         */
        override fun getItemViewType(position: Int): Int {
            return if (items[position].fNo == -1) 2 else 1
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val viewType = getItemViewType(position)
            var itemView = convertView
            // The ViewHolder constructor stores itself in the tag, so the tag read below works for
            // both new and recycled rows.
            if (itemView == null) {
                val view = if (viewType == 1) {
                    LayoutInflater.from(activity).inflate(R.layout.adapter_grill_temperature_alarm, null)
                } else {
                    LayoutInflater.from(activity).inflate(R.layout.adapter_add_new, null)
                }
                ViewHolder(view, viewType)
                itemView = view
            }
            val holder = itemView!!.tag as ViewHolder

            val model = items[position]
            // The add row needs no binding.
            if (viewType == 1) {
                holder.checkImage!!.setImageResource(if (model.selected) R.mipmap.img_grill_list_checked else R.mipmap.img_grill_list_unchecked)
                holder.iconImage!!.setImageResource(this.getIconRes(model.fNo))
                holder.nameText!!.text = model.name

                with(holder.infoText!!) {
                    val builder = StringBuilder()
                    // fType 0 shows "Done" followed by the converted fMax, and other types show a
                    // min°~max° range. Example: fType 0 with unit 0 gives "Done " +
                    // codeToCelsius(fMax) + "°".
                    when (model.fType) {
                        0 -> {
                            builder.append("Done ")
                            val temperature = if (unit != 0) {
                                BarbecuesActivity.codeToFahrenheit(model.fMax)
                            } else {
                                BarbecuesActivity.codeToCelsius(model.fMax)
                            }
                            builder.append(temperature)
                        }
                        else -> {
                            val lower = if (unit == 0) {
                                BarbecuesActivity.codeToCelsius(model.fMin)
                            } else {
                                BarbecuesActivity.codeToFahrenheit(model.fMin)
                            }
                            builder.append(lower)
                            builder.append("°~")
                            val higher = if (unit != 0) {
                                BarbecuesActivity.codeToFahrenheit(model.fMax)
                            } else {
                                BarbecuesActivity.codeToCelsius(model.fMax)
                            }
                            builder.append(higher)
                        }
                    }
                    builder.append('°')
                    text = builder.toString()
                }
            }
            return itemView
        }

        inner class ViewHolder constructor(private val itemView: View, private val viewType: Int) {
            var checkImage: ImageView? = null
                private set
            var iconImage: ImageView? = null
                private set
            var nameText: TextView? = null
                private set
            var infoText: TextView? = null
                private set

            init {
                this.checkImage = itemView.findViewById<ImageView>(com.t2tmall.iot.R.id.iv1)
                // getView passes only 1 or 2, so these lookups run for both layouts. findViewById
                // returns null for ids the add layout lacks, and these fields are read only for
                // type 1 rows.
                if (viewType != -1) {
                    this.iconImage = itemView.findViewById<ImageView>(com.t2tmall.iot.R.id.iv2)
                    this.nameText = itemView.findViewById<TextView>(com.t2tmall.iot.R.id.tv1)
                    this.infoText = itemView.findViewById<TextView>(com.t2tmall.iot.R.id.tv2)
                }
                itemView.tag = this
            }
        }
    }
}
