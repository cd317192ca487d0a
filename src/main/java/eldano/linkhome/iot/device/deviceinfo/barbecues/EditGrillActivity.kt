/*
 * Shows a settings screen for one grill device as a single ListView built from a fixed list of
 * GrillItem rows. onCreate reads the device from the launching intent, builds the rows and
 * attaches GrillAdapter, which inflates one of five layouts per row type and binds the segmented
 * control and the switches. Row clicks are routed by each item's action code to a timer dialog,
 * the delete dialog or other activities. The temperature-unit change and device deletion run as
 * API calls on TaskExecutor. On success the screen sets RESULT_OK for its caller, and loadDevice
 * re-fetches the device into the shared device field.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.ContactUsActivity
import eldano.linkhome.iot.device.DeviceInfoMoreActivity
import eldano.linkhome.iot.device.DeviceUpdateActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.STSegmentedControl
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

class EditGrillActivity : AppNavigationActivity() {

    /**
     * Set from the intent in onCreate and replaced by loadDevice after a successful fetch. Click
     * handlers and the unit listener read it, and most use !!.
     */
    private var device: Device? = null
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Starts at 1 and keeps that value only when the device has no multiProps. Unit 0 is what
     * turns the segmented row's status to true.
     */
    private var temperatureUnit: Int = 1

    /**
     * type picks the row layout (0 to 4) and action picks what a click or switch change does, with
     * -1 meaning none. status and subTitle are var because the row listeners and the timer dialog
     * update them in place.
     */
    class GrillItem(var type: Int, var action: Int, var iconRes: Int, var title: String, var subTitle: String?, var status: Boolean) {
    }

    inner class GrillAdapter(private val activity: EditGrillActivity, private val items: ArrayList<GrillItem>) : BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Row types must stay in the range 0 to 4 so that ListView recycles each convertView only
         * into a row of the same type, and so of the same layout.
         */
        override fun getViewTypeCount(): Int {
            return 5
        }

        /**
         * Looks up only the child views that the layout for viewType contains. Type 3 gets just
         * the title, so the other fields stay null for those rows.
         */
        private inner class ViewHolder(private val viewType: Int, private val rootView: View) {
            var iconView: ImageView? = null
            var titleView: TextView? = null
            var subTitleView: TextView? = null
            var segmentedControl: STSegmentedControl? = null
            var switchView: STSwitch? = null

            init {
                titleView = rootView.findViewById(com.t2tmall.iot.R.id.tv1)
                if (viewType == 0) {
                    iconView = rootView.findViewById(com.t2tmall.iot.R.id.iv1)
                    subTitleView = rootView.findViewById(com.t2tmall.iot.R.id.tv2)
                } else if (viewType == 1) {
                    iconView = rootView.findViewById(com.t2tmall.iot.R.id.iv1)
                    segmentedControl = rootView.findViewById(R.id.rg1)
                } else if (viewType == 2) {
                    iconView = rootView.findViewById(com.t2tmall.iot.R.id.iv1)
                    switchView = rootView.findViewById(com.t2tmall.iot.R.id.sw1)
                } else if (viewType == 4) {
                    iconView = rootView.findViewById(com.t2tmall.iot.R.id.iv1)
                    subTitleView = rootView.findViewById(com.t2tmall.iot.R.id.tv2)
                }
                // Storing the holder as the view's tag lets getView drop the constructor result
                // and fetch the holder back from the tag.
                rootView.tag = this
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item: GrillItem = items[position]
            val viewType: Int = getItemViewType(position)
            // A non-null convertView already has a holder in its tag from an earlier inflate. Only
            // a fresh inflate runs the when block, and any type outside 0 to 4 throws there.
            val convertView: View = convertView ?: run {
                val style: Int = when (viewType) {
                    0 -> R.layout.adapter_edit_grill_head
                    1 -> R.layout.adapter_grill_style1
                    2 -> R.layout.adapter_grill_style2
                    3 -> R.layout.adapter_grill_style3
                    4 -> R.layout.adapter_grill_style4
                    else -> throw NullPointerException()
                }
                val view: View = LayoutInflater.from(activity).inflate(style, null)
                ViewHolder(viewType, view)
                view
            }

            val holder: ViewHolder = convertView.tag as ViewHolder
            holder.titleView!!.text = item.title

            // Type 3 rows show only a title, so they skip the icon and control binding below.
            if (viewType == 3) return convertView

            holder.iconView!!.setImageResource(item.iconRes)

            if (viewType == 1) {
                // Index 1 stands for status true, which onCreate sets when the unit is 0. Index 0
                // therefore means unit 1.
                holder.segmentedControl!!.setSelectIndex(if (item.status) 1 else 0)
                // The listener is replaced on every bind, so a recycled row always acts on its
                // current item and holder.
                holder.segmentedControl!!.setOnCheckedListener { group: RadioGroup, checkedId: Int ->
                    TaskExecutor.getInstance().execute {
                        val json: JSONObject = JSONObject()
                        // Maps the chosen index to the unit code. For example, checkedId 0 sends
                        // unit 1 and checkedId 1 sends unit 0.
                        json.put("unit", if (checkedId == 0) 1 else 0)
                        json.put("shortNum", device!!.shortNum)
                        val result: ApiResult<String> = DeviceController.getInstance(this@EditGrillActivity).saveSettings(json.toString())
                        if (handleApiResult(result) == true) {
                            // The item is updated only after a successful save, so a failed save
                            // leaves the row's stored status unchanged.
                            item.status = checkedId != 0
                            setResult(Activity.RESULT_OK)
                            loadDevice()
                        } else {
                            // saving failed, restore the previous selection
                            runOnMainThread {
                                holder.segmentedControl!!.setSelectIndex(if (checkedId == 0) 1 else 0)
                            }
                        }
                    }
                }
            } else if (viewType == 2) {
                holder.switchView!!.setState(item.status)
                holder.switchView!!.setOnChangeListener(object : STSwitch.OnChangeListener {
                    override fun onChange(view: View?, state: Boolean): Boolean {
                        // Updates the in-memory item, then writes the new state to the AppContext
                        // flag chosen by the action code. Actions 9, 10 and 11 match the three
                        // switch rows built in onCreate.
                        item.status = state
                        if (item.action == 9) {
                            AppContext.getInstance().isConnectedNotice = state
                        } else if (item.action == 10) {
                            AppContext.getInstance().isRingtoneOn = state
                        } else if (item.action == 11) {
                            AppContext.getInstance().isVibrationOn = state
                        }
                        return false
                    }
                })
            } else if (viewType == 0 || viewType == 4) {
                // Type 4 rows start with an empty subtitle. The timer row's subtitle is filled in
                // later by the timer dialog.
                holder.subTitleView!!.text = item.subTitle
            }
            return convertView
        }
    }

    /**
     * Asks for confirmation before deleting the device. The confirm action sits on the negative
     * button, and the neutral button's null listener only closes the dialog.
     */
    private fun showDeleteDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.notice)
        builder.setMessage(R.string.delete_device)
        builder.setNegativeButton(R.string.sure, DialogInterface.OnClickListener { _, _ ->
            TaskExecutor.getInstance().execute {
                // The delete runs off the main thread. Only a successful result marks RESULT_OK
                // and closes the screen, so the caller sees that the device changed.
                val result: ApiResult<String> = DeviceController.getInstance(this@EditGrillActivity).deleteDevice(device?._id)
                if (handleApiResult(result) == true) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }

            }
        }).setNeutralButton(R.string.cancel, null)
        builder.create().show()
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.edit))
    }

    /**
     * Does nothing when there is no device. Otherwise it fetches the device by its _id and
     * replaces the field only on success. The list rows are not rebuilt from the new data.
     */
    private fun loadDevice() {
        if (device == null) return
        TaskExecutor.getInstance().execute {
            var result: ApiResult<Device> = DeviceController.getInstance(this@EditGrillActivity).fetchDevice(device?._id)
            if (handleApiResult(result) == true) {
                device = result.data
            }
        }
    }

    /**
     * Looks up each id once and reuses the cached view after that. A lookup that found nothing is
     * stored as null, so it is tried again on the next call.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 100, which action 5 starts, is handled. A successful return passes
        // RESULT_OK on to this screen's caller and reloads the device. Request 101 from the move
        // screen is ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK)
            loadDevice()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_grill)

        // The intent must carry a Device under "device". Every later device!! depends on this cast
        // succeeding.
        device = intent.getSerializableExtra("device") as Device
        if (device!!.multiProps != null) {
            // When multiProps exists, "unit" must be present as an Int for this cast to succeed.
            temperatureUnit = device!!.multiProps!!.get("unit") as Int
        }

        // The order here is the order on screen. Each row's first argument matches a type in the
        // adapter's when, and its second argument matches a case in onItemClick.
        val items: ArrayList<GrillItem> = ArrayList()
        items.add(GrillItem(0, -1, R.mipmap.ic_launcher, resources.getString(R.string.app_name), resources.getString(R.string.grill_fireware_version) + (device!!.firmware
                ?: ""), false))
        // Type 3 rows with an empty title act as section spacers, and the ones with text act as
        // section notes.
        items.add(GrillItem(3, -1, -1, "", null, false))
        // With unit 0, status becomes true and the segmented control opens on index 1.
        items.add(GrillItem(1, -1, R.mipmap.img_grill_edit_temperature_unit, resources.getString(R.string.grill_temperature_unit), null, temperatureUnit == 0))
        items.add(GrillItem(2, 9, R.mipmap.img_grill_edit_connected, resources.getString(R.string.grill_connected_notice), null, AppContext.getInstance().isConnectedNotice))
        items.add(GrillItem(3, -1, -1, resources.getString(R.string.grill_edit_notice1), null, false))
        items.add(GrillItem(4, 2, R.mipmap.img_grill_edit_triggered, resources.getString(R.string.grill_triggered_alarm), "", false))
        items.add(GrillItem(4, 1, R.mipmap.img_grill_timer_alarm, resources.getString(R.string.alarm_delay_title), "", false))
        items.add(GrillItem(3, -1, -1, resources.getString(R.string.grill_edit_notice2), null, false))
        items.add(GrillItem(2, 10, R.mipmap.img_grill_edit_ringtone, resources.getString(R.string.grill_alarm_ringtone), null, AppContext.getInstance().isRingtoneOn))
        items.add(GrillItem(2, 11, R.mipmap.img_grill_edit_vibration, resources.getString(R.string.grill_alarm_vibration), null, AppContext.getInstance().isVibrationOn))
        items.add(GrillItem(3, -1, -1, resources.getString(R.string.grill_edit_notice3), null, false))
        items.add(GrillItem(4, 3, R.mipmap.img_grill_edit_device_info, resources.getString(R.string.device_info), "", false))
        items.add(GrillItem(4, 4, R.mipmap.img_grill_edit_edit, resources.getString(R.string.move_device), "", false))
        items.add(GrillItem(4, 5, R.mipmap.img_grill_edit_delete, resources.getString(R.string.edit_device), "", false))
        items.add(GrillItem(4, 6, R.mipmap.img_grill_edit_delete, resources.getString(R.string.delete_device), "", false))
        items.add(GrillItem(4, 7, R.mipmap.img_grill_edit_fireware, resources.getString(R.string.update_firmware), "", false))
        items.add(GrillItem(3, -1, -1, "", null, false))
        items.add(GrillItem(4, 8, R.mipmap.img_grill_edit_contact, resources.getString(R.string.contact_us), "", false))
        items.add(GrillItem(3, -1, -1, "", null, false))

        (findCachedView(R.id.lv1) as ListView).adapter = GrillAdapter(this, items)
        (findCachedView(R.id.lv1) as ListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Rows with action -1, and the switch rows with actions 9 to 11, fall to the else
                // branch, so clicking them does nothing.
                val item: GrillItem = parent!!.getItemAtPosition(position) as GrillItem

                // Every branch that reaches startActivity at the end assigns this first. The other
                // branches return before it is read.
                lateinit var intent: Intent
                when (item.action) {
                    1 -> {
                        val timerDialog: TimerDialog = TimerDialog(this@EditGrillActivity)
                        timerDialog.setTimerListener(object : TimerDialog.TimerListener {
                            override fun onTimeSelected(time: Int) {
                                // The dialog gives minutes, and 0 clears the subtitle. For
                                // example, 15 shows "15" plus the minute string and stores an
                                // alarmDelay of 900 seconds.
                                item.subTitle = if (time == 0) "" else time.toString() + " " + resources.getString(R.string.grill_minute)
                                AppContext.getInstance().alarmDelay = time * 60
                                val listView: ListView = findCachedView(R.id.lv1) as ListView
                                (listView.adapter as GrillAdapter).notifyDataSetChanged()
                            }
                        })
                        // Actions 1, 4, 5 and 6 return early, either to show a dialog or to start
                        // an activity for a result. Actions 2, 3, 7 and 8 fall through to the
                        // plain startActivity below.
                        timerDialog.show()
                        return
                    }
                    2 -> {
                        intent = Intent(this@EditGrillActivity, GrillMessageActivity::class.java)
                        intent.putExtra("shortNum", device!!.shortNum)
                    }
                    3 -> {
                        intent = Intent(this@EditGrillActivity, DeviceInfoMoreActivity::class.java)
                        intent.putExtra("device", device)
                    }
                    4 -> {
                        intent = Intent(this@EditGrillActivity, DeviceMoveActivity::class.java)
                        intent.putExtra("device", device)
                        this@EditGrillActivity.startActivityForResult(intent, 101)
                        return
                    }
                    5 -> {
                        intent = Intent(this@EditGrillActivity, DeviceUpdateActivity::class.java)
                        intent.putExtra("device", device)
                        // Request code 100 is the one onActivityResult checks before it reloads
                        // the device.
                        this@EditGrillActivity.startActivityForResult(intent, 100)
                        return
                    }
                    6 -> {
                        showDeleteDialog()
                        return
                    }
                    7 -> {
                        // This is the DeviceUpdateActivity from the firmware package, a different
                        // class from the one imported and used for action 5. It is started without
                        // a request code, so nothing is reloaded when it returns.
                        intent = Intent(this@EditGrillActivity, eldano.linkhome.iot.device.firmware.DeviceUpdateActivity::class.java)
                        intent.putExtra("device", device)
                    }
                    8 -> {
                        intent = Intent(this@EditGrillActivity, ContactUsActivity::class.java)
                        intent.putExtra("device", device)
                    }
                    else -> return
                }

                // Starts the activity chosen for actions 2, 3, 7 and 8. No result is awaited for
                // these.
                this@EditGrillActivity.startActivity(intent)
            }

        })
    }
}
