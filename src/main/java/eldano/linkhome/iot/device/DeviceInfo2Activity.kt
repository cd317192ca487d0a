/*
 * Shows one device passed under "device" through a PatLightActivity presenter on the
 * activity_pat_light layout, and keeps it current from three sources: DeviceCallback pushes for
 * online state and status, change notifications from AppApplication's device notifier, and fetches
 * through DeviceController. Each source updates the shared device field and then posts message
 * 0x10001. The handler for that message picks the open or closed background, rebinds the presenter
 * and resets the title. The edit button opens DeviceEditActivity; an OK result from it either
 * finishes this screen or reloads the device.
 */
package eldano.linkhome.iot.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.DeviceChangeListener
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.deviceinfo.DeviceEditActivity
import eldano.linkhome.iot.device.deviceinfo.DeviceInfoViewHolder
import eldano.linkhome.iot.device.deviceinfo.PatLightActivity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.push.DeviceCallback
import eldano.linkhome.pair.push.MqttPushManager
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

class DeviceInfo2Activity : AppNavigationActivity(), DeviceCallback {

    /**
     * Push callbacks change this object in place, and reloadDevice replaces it whole.
     * handleMessage reads it with !!, so it must be set before the first 0x10001 message.
     */
    var device: Device? = null

    private var presenter: DeviceInfoViewHolder? = null

    /**
     * Only a change triggers a reload; an added device is ignored here.
     */
    private val listener = object : DeviceChangeListener {
        override fun onDeviceAdded() {}

        override fun onDeviceChanged() = reloadDevice()
    }

    /**
     * Every type shows through the one presenter, PatLightActivity.
     */
    private fun bindPresenterDevice() = presenter!!.bind(device!!)

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)

        // The cast throws if the "device" extra is missing or has another type.
        device = intent.getSerializableExtra("device") as Device
        navigationView.setTitle(device!!.title)

        navigationView.setRightButton(getString(R.string.t2t_edit), null)
        navigationView.setBackgroundResource(R.color.transparent)
    }

    override fun onDeviceOnline(deviceId: String?, shortNum: Int, state: Int) {

        // Matches by id when the push carries one, otherwise by shortNum. For example, a null
        // deviceId with shortNum 7 matches a device whose shortNum is 7.
        val isThisDevice = if (null != deviceId) device != null && device?._id!!.contentEquals(deviceId) else shortNum == device?.shortNum
        if (isThisDevice) {
            // A state of 1 counts as online; any other value counts as offline.
            device!!.online = state == 1
            sendEmptyMessage(0x10001)
        }
    }

    override fun onDeviceStatus(
        deviceId: String?,
        shortNum: Int,
        deviceStatus: Int,
        childNodeId: Int,
        childStatus: Int
    ) {

        val isThisDevice = if (null != deviceId) device?._id!!.contentEquals(deviceId) else shortNum == device?.shortNum
        if (isThisDevice) {

            // update device
            device?.status = deviceStatus

            val children = device?.children
            if (null != children && children.size > 0)
                // With one child, if that child's nodeId differs from childNodeId as a string
                // (e.g. "2" against 3), the child takes deviceStatus; otherwise it takes
                // childStatus. With several children, only the child whose nodeId equals that
                // string gets childStatus, and no match changes nothing.
                if (children.size == 1) {

                    val nodeId = children[0].nodeId!!
                    if (nodeId != childNodeId.toString()) children[0].status =
                        deviceStatus else children[0].status = childStatus

                } else
                    children.firstOrNull { it.nodeId.contentEquals(childNodeId.toString()) }?.status = childStatus

            presenter?.logTimeDistance(deviceId, shortNum, deviceStatus, childNodeId, childStatus)
            sendEmptyMessage(0x10001)
        }
    }

    override fun handleMessage(msg: Message): Boolean {

        when (msg.what) {

            0x10001 -> {

                // Open only when the device is online and at least one child has status 1; a
                // device with no children always shows the closed background.
                val isOpen = device!!.online && device!!.children.any { it.status == 1 }
                backgroundImageView?.setImageResource(
                    if (isOpen) R.mipmap.img_device_info_open_bg else R.mipmap.img_device_info_close_bg
                )

                bindPresenterDevice()
                navigationView.setTitle(device!!.title)
            }
        }

        return super.handleMessage(msg)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()

        // An offline device cannot be edited; the offline notice is shown instead of opening the
        // edit screen.
        if (!device!!.online) {
            showDeviceOffline()
            return
        }

        val intent = Intent(this, DeviceEditActivity::class.java)
        intent.putExtra("device", device)
        startActivityForResult(intent, 0x66)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        device = intent.getSerializableExtra("device") as Device

        // Lights (13, 18, 19) and the other types share the layout and presenter.
        setContentView(R.layout.activity_pat_light)
        // The presenter is built on contentView right after setContentView, so it sees the
        // inflated layout.
        presenter = PatLightActivity(this, contentView)

        AppApplication.getDeviceNotifier().addListener(listener)
        DeviceController.getInstance(this).setDeviceCallback(this)

        // init device view
        sendEmptyMessage(0x10001)

        // The message posted just above renders the intent's copy at once; this fetch then
        // replaces it with fresh data.
        reloadDevice()
    }

    fun reloadDevice() {

        // Does nothing while device is null.
        if (null != device)
            TaskExecutor.getInstance().execute(Runnable {

                val result = DeviceController.getInstance(this@DeviceInfo2Activity).fetchDevice(this@DeviceInfo2Activity.device?._id)
                if (this@DeviceInfo2Activity.handleApiResult(result)) {

                    // Replaces the whole object, so any push updates applied to the old copy
                    // during the fetch are lost in favour of the fetched data.
                    this@DeviceInfo2Activity.device = result.data
                    sendEmptyMessage(0x10001)
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (Activity.RESULT_OK == resultCode) {

            // Passes OK on to this screen's caller, so it also learns that the device was edited
            // or deleted.
            setResult(Activity.RESULT_OK)

            when {
                // A delete from the menu closes this screen; any other result only reloads.
                data?.getBooleanExtra("deleted", false) == true -> finish()
                else -> reloadDevice()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listeners that onCreate added.
        AppApplication.getDeviceNotifier().removeListener(listener)
        MqttPushManager.getInstance(this).removeDeviceListener(this)
    }
}
