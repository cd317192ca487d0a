/*
 * Shows an edit menu for the device passed in the "device" extra, built from a fixed list of Model
 * rows in which rows with a blank title act as group separators. MenuAdapter renders those rows
 * with two view types. onItemClick maps each row's function code to another screen or to the
 * delete dialog. The move, edit and timer screens are started for a result, and a RESULT_OK reply
 * refetches the device through TaskExecutor and passes RESULT_OK up to the caller. A successful
 * delete reports back with a "deleted" extra and closes the screen.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import com.t2tmall.iot.R

import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.device.ContactUsActivity
import eldano.linkhome.iot.device.DeviceInfoMoreActivity
import eldano.sinde.baselibrary.base.BaseListAdapter
import eldano.linkhome.iot.device.firmware.DeviceUpdateActivity
import eldano.linkhome.iot.device.task.DeviceTaskActivity
import eldano.linkhome.iot.room.DeviceMoveActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.TaskExecutor

class DeviceEditActivity : AppNavigationActivity() {
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null
    /**
     * Set once from the launching intent and replaced by reloadDevice after a successful fetch;
     * every launched screen receives the current value under the same "device" key.
     */
    private var device: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_edit)

        // listView is only read with !! after this call, so it has to be non-null by this point.
        ActivityUtils.init(this)

        device = intent.getSerializableExtra("device") as Device

        // List order is display order; the four GROUP_SEPARATOR rows split the menu into info,
        // timer, the move/edit/delete/firmware actions, and contact.
        val menuList = ArrayList<Model>()
        menuList.add(Model("", GROUP_SEPARATOR))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.device_info), FUNCTION_INFO))
        menuList.add(Model("", GROUP_SEPARATOR))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.timer_task), FUNCTION_TIMER))
        menuList.add(Model("", GROUP_SEPARATOR))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.move_device), FUNCTION_MOVE))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.edit_device), FUNCTION_EDIT))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.delete_device), FUNCTION_DELETE))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.update_firmware), FUNCTION_UPDATE_FIRMWARE))
        menuList.add(Model("", GROUP_SEPARATOR))
        menuList.add(Model(getString(eldano.linkhome.iot.R.string.contact_us), FUNCTION_CONTACT_US))

        listView!!.adapter = MenuAdapter(this, menuList)
    }

    @OnItemClick(ids = [R.id.lv1])
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The adapter holds only Model rows, so the cast matches; separator rows carry function
        // -1, match no branch, and tapping one does nothing.
        val item = parent.getItemAtPosition(position) as Model
        if (item.function == FUNCTION_MOVE) {
            val intent = Intent(this, DeviceMoveActivity::class.java)
            intent.putExtra("device", device)
            startActivityForResult(intent, 101)
        } else if (item.function == FUNCTION_EDIT) {
            // Fully qualified because the imported DeviceUpdateActivity is the firmware screen
            // with the same simple name; this one edits the device and answers under request code
            // 100.
            val intent = Intent(this, eldano.linkhome.iot.device.DeviceUpdateActivity::class.java)
            intent.putExtra("device", device)
            startActivityForResult(intent, 100)
        } else if (item.function == FUNCTION_DELETE) {
            showDeleteDialog()
        } else if (item.function == FUNCTION_UPDATE_FIRMWARE) {
            val intent = Intent(this, DeviceUpdateActivity::class.java)
            intent.putExtra("device", device)
            // Started without a result, so returning from firmware update never reloads the device
            // here.
            startActivity(intent)
        } else if (item.function == FUNCTION_TIMER) {
            // The timer screen targets the first child node of the device.
            val deviceNode = device!!.children[0]
            jumpToTimer(deviceNode.nodeId)
        } else if (item.function == FUNCTION_CONTACT_US) {
            val intent = Intent(this, ContactUsActivity::class.java)
            intent.putExtra("device", device)
            startActivity(intent)
        } else if (item.function == FUNCTION_INFO) {
            val intent = Intent(this, DeviceInfoMoreActivity::class.java)
            intent.putExtra("device", device)
            startActivity(intent)
        }
    }

    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(eldano.linkhome.iot.R.string.notice)
        builder.setMessage(eldano.linkhome.iot.R.string.delete_device)
        // The confirming action sits on the negative button; the delete request then runs through
        // TaskExecutor rather than inside the click handler.
        builder.setNegativeButton(eldano.linkhome.iot.R.string.sure) { _, _ ->
            TaskExecutor.getInstance()
                    .execute(Runnable {
                        val controller = DeviceController.getInstance(this)
                        val result = controller.deleteDevice(device?._id)
                        if (handleApiResult(result)) {
                            // RESULT_OK plus deleted=true lets the caller tell a deletion from the
                            // plain RESULT_OK set after an edit or move; when handleApiResult
                            // rejects the result, the screen stays open.
                            setResult(Activity.RESULT_OK, Intent().putExtra("deleted", true))
                            finish()
                        }
                    })
        }.setNeutralButton(eldano.linkhome.iot.R.string.cancel, null)
        builder.create().show()
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(eldano.linkhome.iot.R.string.edit_device))
    }

    /**
     * Requests 100 (edit, timer) and 101 (move) with RESULT_OK reload the device. RESULT_OK is
     * passed up so the caller also knows the device changed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100 || requestCode == 101) {
                setResult(Activity.RESULT_OK)
                reloadDevice()
            }
        }
    }

    private fun reloadDevice() {
        // With no device held there is no id to fetch, so nothing is requested.
        if (device != null) {
            TaskExecutor.getInstance()
                    .execute(Runnable {
                        val controller = DeviceController.getInstance(this)
                        val result = controller.fetchDevice(device?._id)
                        if (handleApiResult(result)) {
                            // Only the field is replaced; the menu shows titles and no device
                            // data, so nothing is redrawn, and the next launched screen gets the
                            // fresh copy.
                            device = result.data
                        }
                    })
        }
    }

    /**
     * function holds one of the companion codes; an empty title marks a separator row.
     */
    private inner class Model(val title: String, val function: Int)

    private inner class MenuAdapter(context: Context?, data: List<Model>) : BaseListAdapter<Model, Any>(context, data) {
        /**
         * Separator rows inflate layout_empty_row and reuse a recycled view as it is, since
         * ListView recycles only within a view type; title rows take their view from the base
         * adapter.
         */
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            val type = getItemViewType(position)
            if (type == TYPE_EMPTY) {
                if (view == null) {
                    view = inflater.inflate(eldano.linkhome.iot.R.layout.layout_empty_row, null)
                }
            } else {
                view = super.getItemView(position, view, parent)
            }
            // mPHolder is read only after super.getItemView has run for this row, which is what
            // the title text goes into.
            if (type == TYPE_ITEM) {
                val item = getItem(position)
                mPHolder.tv1.setText(item.title)
            }
            return view!!
        }

        override fun getItemViewType(position: Int): Int {
            // Example: position 0 is a separator, so it returns TYPE_EMPTY (1); position 1,
            // device_info, returns TYPE_ITEM (0).
            val item = items[position]
            // rows without a title are separators
            return if (item.title.equals("", ignoreCase = true)) {
                TYPE_EMPTY
            } else {
                TYPE_ITEM
            }

        }

        /**
         * Must cover both values getItemViewType returns, 0 and 1, because ListView keeps one
         * recycle pool per type index below this count.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }
    }

    /**
     * An offline device still opens the timer screen after the notice.
     */
    private fun jumpToTimer(nodeId: String?) {
        if (!device!!.online) {
            showDeviceOffline()
        }

        val intent = Intent(this@DeviceEditActivity, DeviceTaskActivity::class.java)
        intent.putExtra("device", device)
        // When nodeId is null the extra is left out, so the task screen receives only the device.
        if (nodeId != null)
            intent.putExtra("nodeId", nodeId)
        startActivityForResult(intent, 100)
    }

    /**
     * The function codes are matched in onItemClick, and the separator value -1 must differ from
     * every one of them; the TYPE_ values are adapter view types and must stay below
     * getViewTypeCount.
     */
    companion object {

        private val GROUP_SEPARATOR = -1
        private val FUNCTION_MOVE = 0
        private val FUNCTION_EDIT = 1
        private val FUNCTION_DELETE = 2
        private val FUNCTION_UPDATE_FIRMWARE = 3
        private val FUNCTION_TIMER = 4
        private val FUNCTION_CONTACT_US = 5
        private val FUNCTION_INFO = 6
        private val TYPE_ITEM = 0
        private val TYPE_EMPTY = 1
    }
}
