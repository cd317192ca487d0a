/*
 * Shows the current house's rooms in a pull-to-refresh list and the selected room's devices in an
 * expandable list, and sends on/off commands to device nodes through DeviceController. Server
 * calls run as TaskExecutor tasks and post numbered messages that handleMessage applies to the
 * views: 1 for rooms, 0x10001 and 2 for devices, and 0x22b for connection state. loadRooms selects
 * the first room and then calls refreshDevices. When no house is set it goes through initHouse
 * first. Push callbacks change the cached devices in place and then ask for a redraw, and child
 * screens started with request codes 101 and 105 reload rooms or devices on an OK result.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Message
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.IRefreshListView
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.DeviceAddActivity
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.iot.room.EditRoomActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.linkhome.model.Room
import eldano.linkhome.pair.push.ConnectionListener
import eldano.linkhome.pair.push.DeviceCallback
import eldano.sinde.baselibrary.listener.ItemClickListener
import eldano.sinde.baselibrary.listener.ThrottledClickListener
import eldano.sinde.baselibrary.base.ConfirmDialog
import eldano.sinde.baselibrary.base.components.BaseListAdapter
import eldano.sinde.baselibrary.base.components.ExpandableChildAdapter
import eldano.sinde.baselibrary.base.components.ISwipeRefreshLayout
import eldano.sinde.baselibrary.base.components.ListItemView
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.TaskExecutor

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Serializable
import java.net.Socket
import java.util.Calendar

import org.json.JSONObject

/**
 * onCreateView registers this fragment with DeviceController both as the device callback and as
 * the connection listener, so push events and connection changes only arrive after the view has
 * been created.
 */
class HomeFragment : IHomeFragment(), ConnectionListener, DeviceCallback {

    /**
     * Room whose devices are shown. It is null until loadRooms finds a room and goes back to null
     * when the house has none. RoomAdapter shades this room's row, or row 0 while it is null.
     */
    var selectedRoom: Room? = null
    /**
     * Cached devices of the selected room. refreshDevices and loadRooms replace the whole list,
     * while the push callbacks edit its items in place. handleMessage passes this field to
     * DeviceMutilAdapter; it does not use msg.obj.
     */
    private var devices: List<Device>? = null
    private var lastClickTime: Long = 0
    /**
     * Reloads rooms only when the pull came from the room list lv1, so any other RefreshListView
     * given this listener does nothing.
     */
    private val refreshListener = object : RefreshListView.OnRefreshListener {
        override fun onRefresh(lv: RefreshListView) {
            if (lv == view?.findViewById<IRefreshListView>(R.id.lv1)) {
                loadRooms()
            }
        }
    }

    /**
     * Finds the device by id when one is given, otherwise by shortNum. The event is dropped if
     * devices is not loaded yet or no device matches. Only online == 1 marks the device online, so
     * any other value, such as 0 or 2, marks it offline. The redraw goes through message 0x10001
     * instead of touching views from this callback.
     */
    override fun onDeviceOnline(id: String?, shortNum: Int, online: Int) {
        val list = devices ?: return
        val target = if (id == null) {
            list.firstOrNull { it.shortNum == shortNum }
        } else {
            list.firstOrNull { it._id!!.contentEquals(id) }
        } ?: return
        target.online = online == 1
        sendEmptyMessage(0x10001)
    }

    /**
     * Finds the device the same way as onDeviceOnline. nodeId is compared as its decimal string
     * against each child's nodeId, so node 3 matches a child whose nodeId is "3".
     */
    override fun onDeviceStatus(id: String?, shortNum: Int, status: Int, nodeId: Int, nodeStatus: Int) {
        val list = devices ?: return
        val device = if (id != null) {
            list.firstOrNull { it._id!!.contentEquals(id) }
        } else {
            list.firstOrNull { it.shortNum == shortNum }
        } ?: return

        // status is stored as the device's own status before any child is touched. Devices without
        // children still get a redraw.
        device.status = status
        val children = device.children
        if (children == null || children.isEmpty()) {
            sendEmptyMessage(0x10001)
            return
        }
        // A device with exactly one child always updates that child. It takes nodeStatus when the
        // node matches; otherwise the device-level status is copied to it, which keeps single-node
        // devices in step with their own status.
        if (children.size == 1) {
            if (children[0].nodeId!!.contentEquals(nodeId.toString())) {
                children[0].status = nodeStatus
            } else {
                children[0].status = status
            }
        } else {
            // With several children only the matching node changes. An unmatched nodeId leaves
            // every child as it was, but the list is still redrawn below.
            val child = children.firstOrNull { it.nodeId!!.contentEquals(nodeId.toString()) }
            if (child != null) {
                child.status = nodeStatus
            }
        }
        sendEmptyMessage(0x10001)
    }

    /**
     * Wires up the room list, the device list and the swipe layout, starts the first room load,
     * and sets the connection notice. The inflater parameter is shadowed by one built from the
     * activity.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflater = LayoutInflater.from(activity)
        val noticeView: TextView
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        view.findViewById<IRefreshListView>(R.id.lv1).setDivider(resources.getDrawable(R.color.app_style1_line))
        view.findViewById<IRefreshListView>(R.id.lv1).setOnRefreshListener(refreshListener)

        view.findViewById<ExpandableListView>(R.id.eplv1).setGroupIndicator(null)

        // A swipe on the device area reloads only the devices of selectedRoom, or all rooms when
        // no room is selected yet.
        view.findViewById<ISwipeRefreshLayout>(R.id.sw1).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshDevices()

            }
        })

        // loadRooms runs as a background task, so its messages can reach handleMessage after this
        // method has returned the view.
        loadRooms()
        DeviceController.getInstance(activity).setDeviceCallback(this)

        // The notice bar starts visible only while DeviceController reports no connection. After
        // that, onConnectionChanged keeps it current through message 0x22b.
        if (DeviceController.getInstance(activity).isConnected) {
            noticeView = view.findViewById(R.id.hNoticeTV)
            noticeView.setVisibility(View.GONE)
        } else {
            noticeView = view.findViewById(R.id.hNoticeTV)
            noticeView.setVisibility(View.VISIBLE)
        }

        DeviceController.getInstance(activity).setConnectionOperationListener(this)
        view.findViewById<IRefreshListView>(R.id.lv1).setOnItemClickListener(object : ItemClickListener() {
            override fun onListItemClick(vg: AdapterView<*>, v: View?, position: Int, id: Long) {
                // Positions below count - 1 are rooms. The add row that RoomAdapter appends opens
                // EditRoomActivity with request 101, and an OK result reloads the rooms.
                if (position < vg.count - 1) {
                    // Selecting a room loads its devices and redraws the room list, which moves
                    // the shading in RoomAdapter to this row.
                    val selectRoomItem: Room = vg.getItemAtPosition(position) as Room
                    selectedRoom = selectRoomItem
                    refreshDevices()
                    val rootView: View = this@HomeFragment.view!!
                    val lv = rootView.findViewById<IRefreshListView>(R.id.lv1)
                    val adapter: ListAdapter? = lv.adapter
                    (adapter as RoomAdapter).notifyDataSetChanged()
                } else {
                    val intent = Intent()
                    intent.setClass(baseActivity, EditRoomActivity::class.java)
                    startActivityForResult(intent, 101)
                }
            }
        })

        // Tapping a node row toggles that node: status 1 sends 0, and any other status, including
        // 2, sends 1. An offline device only shows a toast. Every path returns false, so the click
        // is reported as not handled.
        view.findViewById<ExpandableListView>(R.id.eplv1).setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(parent: ExpandableListView, childView: View?, groupPos: Int, childPos: Int, id: Long): Boolean {

                val adp: ExpandableListAdapter = parent.expandableListAdapter
                val adapter: DeviceMutilAdapter = adp as DeviceMutilAdapter
                val deviceChild: DeviceChild = adapter.getChild(groupPos, childPos) as DeviceChild
                val deviceItem: Device = adapter.getGroup(groupPos) as Device

                if (deviceItem.online) {
                    // When the row is wrapped in a ListItemView, the holder is the tag of its
                    // inner itemView, which IHolder set when that view was created.
                    val view = if (childView is ListItemView) childView.itemView else childView!!
                    val holder: DeviceMutilAdapter.IHolder = view.tag as DeviceMutilAdapter.IHolder
                    val pb: ProgressBar? = holder.progressBar

                    // 类型为 2 且已经打开时不再发送
                    if (deviceItem.type == 2 && deviceChild.status == 1) {
                        return false
                    }
                    // The spinner stays visible until this row is bound again, because
                    // getChildView hides it on every bind, for example after onDeviceStatus
                    // triggers 0x10001.
                    pb?.setVisibility(View.VISIBLE)
                    // nodeId must be a decimal string because it is parsed with toInt. The
                    // command's result is not read here, and the new state comes back through
                    // onDeviceStatus.
                    TaskExecutor.getInstance().execute {
                        when (deviceChild.status) {
                            1 -> {
                                // 关闭设备
                                DeviceController.getInstance(activity).control(deviceItem.type, deviceItem.shortNum, deviceChild.nodeId!!.toInt(), 0)
                            }
                            else -> {
                                // 打开设备
                                DeviceController.getInstance(activity).control(deviceItem.type, deviceItem.shortNum, deviceChild.nodeId!!.toInt(), 1)
                            }
                        }
                    }

                    lastClickTime = System.currentTimeMillis()
                    LogUtil.debug(this@HomeFragment.javaClass, "id:" + deviceItem._id)
                    return false
                }
                Toast.makeText(activity, getString(R.string.device_is_outline), Toast.LENGTH_LONG).show()
                return false
            }
        })

        // The iv2 icon starts the hotspot Wi-Fi exchange in sendWifiConfig.
        view.findViewById<ImageView>(R.id.iv2).setOnClickListener {
            sendWifiConfig()
        }
        // The greeting follows the AM/PM half of the device clock. Any time before noon shows
        // morning, and anything from noon on shows good_afternoon, so 13:05 gives good_afternoon.
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTimeInMillis(System.currentTimeMillis())
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            view.findViewById<TextView>(R.id.tv1).setText(getString(R.string.morning))
        } else {
            view.findViewById<TextView>(R.id.tv1).setText(getString(R.string.good_afternoon))
        }

        // These screen metrics are only logged. swdp is the width in pixels divided by density, so
        // 1080 px at density 3.0 logs 360.
        val w = resources.displayMetrics.widthPixels
        val h = resources.displayMetrics.heightPixels
        val d = resources.displayMetrics.density
        val dp = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density
        val xdpi = resources.displayMetrics.xdpi
        val ydpi = resources.displayMetrics.ydpi
        LogUtil.debug(javaClass, "width:" + w + ",height:" + h + ",density:" + d + ",swdp:" + dp + ", xdpi:" + xdpi + ",ydpi:" + ydpi)


        // Logs the dp_1 dimension converted from pixels back to dp.
        val dimension = resources.getDimension(R.dimen.dp_1)
        LogUtil.debug(javaClass, "1dp=" + dimension / resources.displayMetrics.density)

        return view
    }


    /**
     * Applies results from the background tasks to the views and ignores every message once the
     * view is gone. The room adapter is rebuilt on each message 1, but the device adapter is
     * created once and reused after that. Every message, handled or not, is also passed to the
     * superclass.
     */
    override fun handleMessage(msg: Message?): Boolean {
        when (msg?.what) {
            0x1 -> if (view != null) {
                // msg.obj is the room list from loadRooms. The new RoomAdapter adds its add row
                // after the last room, and refreshing stops on the room list.
                view!!.findViewById<IRefreshListView>(R.id.lv1).setAdapter(RoomAdapter(activity, msg!!.obj as List<Room>))
                view!!.findViewById<IRefreshListView>(R.id.lv1).setRefreshing(false)
            }
            // 0x2 comes when the house has no rooms and shows the emptied device list.
            0x10001, 0x2 -> if (view != null) {
                view!!.findViewById<ISwipeRefreshLayout>(R.id.sw1).setRefreshing(false)
                if (view!!.findViewById<ExpandableListView>(R.id.eplv1).expandableListAdapter != null) {
                    val listView = view!!.findViewById<ExpandableListView>(R.id.eplv1)
                    val adp: ExpandableListAdapter = listView.expandableListAdapter
                    val adapter: DeviceMutilAdapter = adp as DeviceMutilAdapter
                    // Reuses the existing adapter by swapping its list. Only the first 0x10001 or
                    // 0x2 creates a DeviceMutilAdapter.
                    adapter.updateDevices(devices!!)
                    adapter.notifyDataSetChanged()
                } else {
                    // The first time through, the adapter is built on the fragment's current
                    // devices list.
                    val adapter = DeviceMutilAdapter(activity, devices)
                    view!!.findViewById<ExpandableListView>(R.id.eplv1).setAdapter(adapter)
                }
                (view!!.findViewById<ExpandableListView>(R.id.eplv1).expandableListAdapter as DeviceMutilAdapter).expandAll()
            }
            // 0x22b carries no data. The notice bar is toggled from DeviceController's live
            // connection flag when the message is handled.
            0x22b -> if (view != null) {
                if (DeviceController.getInstance(activity).isConnected) {
                    val noticeView: TextView? = view!!.findViewById(R.id.hNoticeTV)
                    noticeView?.setVisibility(View.GONE)
                } else {
                    val noticeView: TextView? = view!!.findViewById(R.id.hNoticeTV)
                    noticeView?.setVisibility(View.VISIBLE)
                }
            }
        }
        return super.handleMessage(msg)
    }

    /**
     * Reloads rooms only when the fragment is attached to an activity and Wi-Fi is connected;
     * otherwise it does nothing.
     */
    override fun refreshIfConnected() {
        val activity = activity
        if (activity != null && NetworkUtils.isWifiConnected(activity)) loadRooms()
    }

    /**
     * A connection change rechecks the connection and updates the notice bar.
     */
    override fun onConnectionChanged(code: Int, msg: String?) {
        sendEmptyMessage(0x22b)
    }

    /**
     * With a room selected, it fetches that room's devices for the current house as a background
     * task. On a result that handleApiResult accepts, it stores the devices, using an empty list
     * when data is null, and posts 0x10001. A rejected result keeps the old list and sends
     * nothing. With no room selected it falls back to loadRooms, which picks one.
     */
    override fun refreshDevices() {
        if (selectedRoom != null) {
            TaskExecutor.getInstance().execute {
                val result = DeviceController.getInstance(activity).getDevices(AppContext.getInstance().currentHouse?._id, selectedRoom?._id)
                if (handleApiResult(result)) {
                    devices = result.data?:ArrayList<Device>()
                    sendMessage(obtainMessage(0x10001, result.data))
                }
            }
        } else {
            loadRooms()
        }
    }

    /**
     * Fetches the current house's rooms, posts them as message 1, sets houseId on each room,
     * selects the first room and then calls refreshDevices. When no house is set, it goes through
     * initHouse instead. A rejected result sends nothing, so the room list keeps whatever it
     * showed.
     */
    fun loadRooms() {
        TaskExecutor.getInstance().execute {
            val house = AppContext.getInstance().currentHouse
            if (house != null) {
                val result = DeviceController.getInstance(activity).getRooms(house._id)
                if (handleApiResult(result)) {
                    sendMessage(obtainMessage(1, result.data))
                    if (result.data.size > 0) {
                        for (r in result.data) {
                            r.houseId = house._id
                        }
                        // The selection is reset to the first room on every reload, so adding,
                        // editing or deleting a room moves the selection back to the top.
                        selectedRoom = result.data[0]
                        refreshDevices()
                    } else {
                        // With no rooms the selection and the device list are cleared, and message
                        // 2 redraws the list as 0x10001 does.
                        selectedRoom = null
                        devices = ArrayList()
                        sendMessage(obtainMessage(2, devices))
                    }
                }
            } else {
                initHouse()
            }
        }
    }

    /**
     * When no house is current, it fetches the houses, makes the first one current and calls
     * loadRooms again. An empty house list or a rejected result stops the chain, so both lists
     * stay empty. If a house was set in the meantime, it goes straight to loadRooms.
     */
    private fun initHouse() {
        if (AppContext.getInstance().currentHouse == null) {
            TaskExecutor.getInstance().execute {
                val hResult = DeviceController.getInstance(activity).getHouses()
                if (handleApiResult(hResult)) {
                    if (hResult.data.size > 0) {
                        AppContext.getInstance().setHouse(hResult.data[0])
                        loadRooms()
                    }
                }
            }
        } else {
            loadRooms()
        }
    }

    // 通过设备热点发送 Wi-Fi 配置,依次发送 state 0、1、0
    private fun sendWifiConfig() {
        TaskExecutor.getInstance().execute {
            var conn: Socket? = null
            try {
                // The device's hotspot address and port come from the settings file; the phone must
                // be joined to that hotspot. Any I/O failure is only printed. Each step reads the
                // device's reply line and the lines already arrived, not up to end of stream.
                conn = Socket(DeviceController.getInstance(activity).apHost, DeviceController.getInstance(activity).apPort)
                val os = conn!!.getOutputStream()
                // One JSON object is used for all three writes. Each put of state replaces the
                // previous value, so the three messages differ only in state.
                var config = JSONObject()
                config.put("ssid", NetworkUtils.getSsid(activity))
                config.put("state", 0)
                config.put("psw", "12345678")
                // Kotlin's toByteArray encodes as UTF-8. No line break or other delimiter is
                // written after the JSON.
                os.write(config.toString().toByteArray())
                os.flush()
                var inputStream = conn!!.getInputStream()
                var isr = InputStreamReader(inputStream)
                var br = BufferedReader(isr)
                var sb: StringBuffer? = StringBuffer()
                // The first readLine waits for the device's reply. sb joins the lines without
                // separators.
                var line: String? = br.readLine()
                while (line != null) {
                    sb!!.append(line)
                    line = if (br.ready()) br.readLine() else null
                }
                LogUtil.debug(javaClass, "read line:" + sb)

                // The second step sends state 1 and collects the reply in the cleared buffer the
                // same way.
                config.put("state", 1)
                os.write(config.toString().toByteArray())
                os.flush()
                inputStream = conn!!.getInputStream()
                isr = InputStreamReader(inputStream)
                br = BufferedReader(isr)
                sb!!.delete(0, sb!!.length)
                line = br.readLine()
                while (line != null) {
                    sb!!.append(line)
                    line = if (br.ready()) br.readLine() else null
                }
                LogUtil.debug(javaClass, "read line2:" + sb)

                // The third step sends state 0 again, which ends the exchange in the same state it
                // started with.
                config.put("state", 0)
                os.write(config.toString().toByteArray())
                os.flush()
                inputStream = conn!!.getInputStream()
                isr = InputStreamReader(inputStream)
                br = BufferedReader(isr)
                sb!!.delete(0, sb!!.length)
                line = br.readLine()
                while (line != null) {
                    sb!!.append(line)
                    line = if (br.ready()) br.readLine() else null
                }
                LogUtil.debug(javaClass, "read line3:" + sb)

                // Both directions are shut down before the streams and the socket are closed, and
                // conn is cleared after a normal close.
                conn!!.shutdownOutput()
                conn!!.shutdownInput()
                os.close()
                br.close()
                isr.close()
                inputStream.close()
                conn!!.close()
                conn = null
            } catch (e: Exception) {
                e.printStackTrace()
                // conn is still null only when the Socket constructor itself failed; in that case
                // there is nothing to close.
                conn?.close()
            }
        }

    }

    /**
     * Only OK results act. 101, from room add or edit, reloads the rooms. 105, from device
     * details, move or add, reloads the devices. Other request codes and cancelled results are
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 101) {
                loadRooms()
            } else if (requestCode == 105) {
                refreshDevices()
            }
        }
    }

    /**
     * Lists the rooms followed by one add row. getCount reports the size plus 1, and
     * getItemViewType gives 0 for rooms and 1 for the last position, so 3 rooms give 4 rows with
     * the add row at position 3.
     */
    private inner class RoomAdapter(ctx: Context, data: List<Room>) : BaseListAdapter<Any>(ctx, data) {
        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val type = getItemViewType(position)
            // Because getViewTypeCount is 2, a recycled view is only reused for the same type.
            // view.tag is read as a ViewHolder below, so the ViewHolder constructor must set that
            // tag.
            val view: View = convertView ?: if (type == 0) {
                val v = inflater.inflate(R.layout.adapter_home_room, null)
                ViewHolder(v)
                v
            } else {
                val v = inflater.inflate(R.layout.adapter_add_new, null)
                ViewHolder(v)
                v
            }
            val holder = view.tag as ViewHolder
            if (type == 0) {
                val room = getItem(position) as Room
                holder.text1?.setText(room.title)
                // A room row is shaded when it equals selectedRoom, or when nothing is selected
                // and it is row 0. The match uses Room's equality.
                view.setBackgroundResource(if (((selectedRoom == null && position == 0) || selectedRoom == room)) R.color.half_black_22 else R.color.transparent)
            } else {
                // The add icon also opens EditRoomActivity with 101, so both the row click and the
                // icon lead to a room reload on an OK result.
                holder.image1?.setOnClickListener(object : ThrottledClickListener() {
                    override fun onViewClick(v: View) {
                        val intent = Intent(baseActivity, EditRoomActivity::class.java)
                        startActivityForResult(intent, 101)
                    }
                })
            }
            return view
        }

        /**
         * Room rows get delete at index 0 and edit at index 1, in the order onItemChanged expects.
         * The add row gets no actions.
         */
        override fun getRightTexts(groupPosition: Int, childPosition: Int): Array<String>? {
            return if (getItemViewType(childPosition) == 0) {
                arrayOf(getString(R.string.delete), getString(R.string.edit))
            } else null
        }

        /**
         * childPosition indexes the room list. Index 0 asks for confirmation and deletes the room
         * using the houseId that loadRooms set, then reloads the rooms. Index 1 opens the room for
         * editing. Other indexes do nothing.
         */
        override fun onItemChanged(groupPosition: Int, childPosition: Int, index: Int) {
            val room = getItem(childPosition) as Room
            if (index == 0) {
                val dialog = ConfirmDialog(activity)
                dialog.setMessage(getString(R.string.delete_room))
                dialog.setNegativeButton(getString(R.string.cancel), null)
                dialog.setPositiveButton(getString(R.string.sure), View.OnClickListener {
                    TaskExecutor.getInstance().execute {
                        val result = DeviceController.getInstance(activity).deleteRoom(room.houseId, room._id)
                        if (handleApiResult(result)) {
                            loadRooms()
                        }
                    }
                    dialog.dismiss()
                })
                dialog.show()
            } else if (index == 1) {
                val intent = Intent(baseActivity, EditRoomActivity::class.java)
                intent.putExtra("room", room as Serializable)
                startActivityForResult(intent, 101)
            }
        }

        override fun getViewTypeCount(): Int {
            return 2
        }

        /**
         * Positions from 0 to the room count minus 1 are rooms; the one extra position that
         * getCount adds is the add row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position < super.getCount()) 0 else 1
        }

        override fun getCount(): Int {
            return super.getCount() + 1
        }

    }

    /**
     * Shows one group per device plus a trailing add group, with a device's nodes as child rows
     * when the app is in multi mode. The adapter keeps its own list reference, which handleMessage
     * swaps through updateDevices. Because of that swap, a delete here edits the same list object
     * the fragment holds.
     */
    private inner class DeviceMutilAdapter(context: Context, devices: List<Device>?) : ExpandableChildAdapter(context) {
        private var devices: List<Device>? = devices
        override fun getGradientColors(groupPosition: Int, childPosition: Int): IntArray {
            return intArrayOf(Color.GRAY, Color.RED)
        }

        override fun getDividerColor(): Int {
            return resources.getColor(R.color.app_style1_line)
        }

        override fun getMenuItems(groupPosition: Int, childPosition: Int): Array<String>? {
            // Only the device header itself, childPosition -1, gets move at index 0 and delete at
            // index 1, matching onGroupAction. Node rows and the add group get no menu.
            if (getGroupType(groupPosition) == 0 && childPosition == -1) {
                return arrayOf(getString(R.string.move), getString(R.string.delete))
            }
            return null
        }

        override fun getGroupTypeCount(): Int {
            return 2
        }

        override fun getGroupType(groupPosition: Int): Int {
            // The group at index devices.size is the add group, type 1. Every lower index is a
            // device, type 0. With 4 devices, group 4 is the add group.
            return if (devices!!.size == groupPosition) {
                1
            } else {
                0
            }
        }

        /**
         * After confirmation, the device is deleted as a background task. On an accepted result, a
         * posted runnable removes it from this adapter's list in place and redraws. A rejected
         * result leaves the list as it was.
         */
        private fun deleteDevice(deviceItem: Device) {
            val dialog = ConfirmDialog(activity)
            dialog.setMessage(getString(R.string.delete_device))
            dialog.setNegativeButton(getString(R.string.cancel), null)
            dialog.setPositiveButton(getString(R.string.sure), View.OnClickListener {
                TaskExecutor.getInstance().execute {
                    val result = DeviceController.getInstance(activity).deleteDevice(deviceItem._id)
                    if (handleApiResult(result)) {
                        post(Runnable {
                            var newList = devices as MutableList<Device>
                            newList.remove(deviceItem)
                            devices = newList
                            notifyDataSetChanged()
                        })
                    }
                }
                dialog.dismiss()
            })
            dialog.show()
        }

        /**
         * Index 0 moves the device, but only while it is online, by opening DeviceMoveActivity
         * with 105. Offline devices get the host activity's offline notice instead. Any other
         * index deletes the device.
         */
        override fun onGroupAction(groupPosition: Int, childPosition: Int, index: Int) {
            val device = getGroup(groupPosition) as Device
            if (index == 0) {
                if (!device.online) {
                    (baseActivity as AppNavigationActivity).showDeviceOffline()
                } else {
                    val intent = Intent(activity, DeviceMoveActivity::class.java)
                    intent.putExtra("device", device as Serializable)
                    startActivityForResult(intent, 105)
                }
            } else {
                deleteDevice(device)
            }
        }

        /**
         * Node rows appear only in multi mode, and only for device groups with multis above 1
         * whose type is not 14, 15 or 16. For example, multis 3 with type 2 gives 3 rows, while
         * the same device with type 15 gives none. getChild indexes children by position, so
         * children must hold at least multis entries.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            if (AppContext.getInstance().isMulti() && getGroupType(groupPosition) == 0) {
                val item = devices!![groupPosition]
                if (item.multis > 1 && item.type != 14 && item.type != 15
                        && item.type != 16) {
                    return item.multis
                }
            }
            return 0
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return childPosition.toLong()
        }

        /**
         * Children come from the device's own children list, not from multis, which only sets how
         * many rows are asked for.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return devices!![groupPosition].children!!.get(childPosition)
        }

        override fun getGroup(groupPosition: Int): Any {
            return devices!![groupPosition]
        }

        override fun getGroupCount(): Int {
            // One more group than there are devices, for the add group.
            return devices!!.size + 1
        }

        /**
         * Binds a node row. It first hides the spinner that a tap may have shown. While the device
         * is online, the icon follows the node status: 0 is closed, 1 is open and 2 is unknown. An
         * offline device always shows the unknown icon. Any other status leaves the recycled
         * view's previous icon in place.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
            val view: View = convertView
                    ?: LayoutInflater.from(context).inflate(R.layout.adapter_device_child_list, null)
            if (convertView == null) {
                IHolder(view)
            }
            val holder = view?.tag as IHolder
            holder?.progressBar?.setVisibility(View.GONE)
            val child: DeviceChild = devices!![groupPosition].children!![childPosition]
            val item = getGroup(groupPosition) as Device

            if (item.online) {
                if (child.status == 0) {
                    if (holder?.icon != null) {
                        holder?.icon!!.setImageResource(R.mipmap.img_chazuo_close)
                    }
                } else if (child?.status == 1) {
                    if (holder?.icon != null) {
                        holder?.icon!!.setImageResource(R.mipmap.img_chazuo_open)
                    }
                } else if (child?.status == 2) { // unknow
                    if (holder?.icon != null) {
                        holder?.icon!!.setImageResource(R.mipmap.img_chazuo_unknow)
                    }
                }
            } else {
                holder?.icon?.setImageResource(R.mipmap.img_chazuo_unknow)
            }
            holder?.title?.setText(child.title)
            return view
        }

        /**
         * A device header shows its title and icons through setDeviceImages. Only a device with
         * exactly one child gets tap-to-toggle on its container; devices with other child counts
         * toggle through their node rows. The add group opens DeviceAddActivity.
         */
        override fun getGroupItemView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
            val type = getGroupType(groupPosition)
            val view: View = convertView ?: if (type == 0) {
                val v = LayoutInflater.from(context).inflate(R.layout.adapter_home_device, null)
                IHolder(v)
                v
            } else {
                val v = LayoutInflater.from(context).inflate(R.layout.adapter_add_new, null)
                IHolder(v)
                v
            }
            val holder = view?.tag as IHolder
            if (type == 0) {
                val item = getGroup(groupPosition) as Device
                holder.title?.setText(item.title)
                setDeviceImages(item, holder.icon!!, holder.timerIcon!!, holder.onlineIcon!!)

                if (item.children.size == 1) {
                    holder.container?.setEnabled(true)
                    holder.progressBar?.setVisibility(View.GONE)

                    if (!item.online) {
                        holder.container?.setOnClickListener(null)
                    } else {
                        // online is checked again inside the click because onDeviceOnline can
                        // change it after this row was bound.
                        holder.container?.setOnClickListener(object : ThrottledClickListener(100) {
                            override fun onViewClick(v: View) {
                                if (item.online) {
                                    if (item.hasChildren()) {
                                        // The new state is the opposite of the device's own
                                        // status: 1 sends 0 and anything else sends 1. A device
                                        // without children is addressed as node 0.
                                        DeviceController.getInstance(activity).control(item.type, item.shortNum, item.children.get(0).nodeId!!.toInt(),
                                                (if (item.status == 1) 0 else 1))
                                    } else {
                                        DeviceController.getInstance(activity).control(item.type, item.shortNum,
                                                0, (if (item.status == 1) 0 else 1))
                                    }
                                    // The spinner shows until the next redraw binds this row again
                                    // and hides it.
                                    holder.progressBar?.setVisibility(View.VISIBLE)
                                }
                            }
                        })
                    }
                } else {
                    holder.progressBar?.setVisibility(View.GONE)
                    holder.container?.setOnClickListener(null)
                    // A null listener still leaves the icon clickable; the tap must reach the row.
                    holder.container?.setClickable(false)
                }
            } else {
                // Passes type 1 and the selected room, which can be null, to DeviceAddActivity.
                // Request 105 reloads the devices on an OK result.
                view!!.setOnClickListener {
                    val intent = Intent()
                    intent.setClass(baseActivity, DeviceAddActivity::class.java)
                    intent.putExtra("type", 1)
                    intent.putExtra("room", selectedRoom as Serializable?)
                    startActivityForResult(intent, 105)
                }
            }
            return view
        }

        /**
         * Only swaps the list reference. The caller must still call notifyDataSetChanged, as
         * handleMessage does.
         */
        fun updateDevices(newDevices: List<Device>) {
            devices = newDevices
        }

        /**
         * Expands groups 0 through groupCount minus 2, leaving out the add group, so 4 devices
         * expand groups 0 to 3. It reaches the list through the fragment's view, so it needs that
         * view to exist.
         */
        fun expandAll() {
            for (i in 0 until groupCount - 1) {
                view!!.findViewById<ExpandableListView>(R.id.eplv1).expandGroup(i)
            }
        }


        /**
         * An online device opens its detail screen with request 105. Type 16 opens
         * BarbecuesActivity instead of DeviceInfo2Activity. An offline device shows the host
         * activity's offline notice instead.
         */
        override fun onGroupClick(groupPosition: Int, v: View) {
            val deviceItem = devices!![groupPosition]
            if (deviceItem.online) {
                val intent = Intent(activity, DeviceInfo2Activity::class.java)
                if (deviceItem.type == 16) {
                    intent.setClass(activity, BarbecuesActivity::class.java)
                }
                intent.putExtra("device", deviceItem as Serializable)
                startActivityForResult(intent, 105)

            } else {
                val activity = baseActivity as AppNavigationActivity
                activity.showDeviceOffline()
            }
        }

        /**
         * On creation the holder tags the view with itself, so binders can read it back from
         * view.tag on recycled views. Every field is nullable because a layout may not contain
         * every id.
         */
        inner class IHolder(v: View) {
            val title: TextView?
            val icon: ImageView?
            val onlineIcon: ImageView?
            val timerIcon: ImageView?
            val container: LinearLayout?
            val progressBar: ProgressBar?

            init {
                v.tag = this
                title = v.findViewById(com.t2tmall.iot.R.id.tv1)
                icon = v.findViewById(com.t2tmall.iot.R.id.iv1)
                onlineIcon = v.findViewById(com.t2tmall.iot.R.id.iv2)
                timerIcon = v.findViewById(R.id.iv3)
                container = v.findViewById(R.id.ll1)
                progressBar = v.findViewById(R.id.pb1)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object
}
