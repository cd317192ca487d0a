/*
 * Hosts the app's main screen: a tab bar swaps four fragments, and the activity listens to
 * DeviceController for connection changes, online status and device events. onCreate sets the
 * session token, checks the saved timezone and app version, starts or requests location, loads the
 * device list in the background and then registers this activity as a listener. The cached
 * `devices` list links the fetch to the push callbacks: command 9 events write probe temperatures
 * into each matching device's multiProps and the database, and command 10 events refetch the
 * device and open GrillAlarmDialog. A broadcast receiver, registered in onCreate and unregistered
 * in onDestroy, refetches devices or re-inits open activities when the app announces a change.
 */
package eldano.linkhome.iot

import android.Manifest
import android.app.AlertDialog
import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.RadioGroup
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.device.deviceinfo.barbecues.GrillAlarmDialog
import eldano.linkhome.iot.device.deviceinfo.barbecues.TemperatureModel
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.iot.main.DevicesFragment
import eldano.linkhome.iot.main.HomeFragment
import eldano.linkhome.iot.main.IDevicesFragment
import eldano.linkhome.iot.main.IHomeFragment
import eldano.linkhome.iot.main.MineFragment
import eldano.linkhome.iot.main.SceneFragment
import eldano.linkhome.model.Device
import eldano.linkhome.pair.push.ConnectionListener
import eldano.linkhome.pair.push.DeviceCallback
import eldano.linkhome.pair.push.DeviceEventListener
import eldano.sinde.baselibrary.base.AbstractBaseActivity
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.utility.DateUtil
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.LocationHelper
import eldano.sinde.baselibrary.utility.LocationListener
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject
import java.util.Calendar

class MainActivity : AppNavigationActivity(), ConnectionListener, DeviceCallback, DeviceEventListener {

    /**
     * Radio id of the tab now shown; the starting value -1 matches no tab, so the first check of
     * the home tab in onCreate always switches fragments.
     */
    private var currentTab = -1
    /**
     * Stays null until the first successful fetchDevices; each push callback returns early while
     * it is null, so events that arrive before the fetch are dropped.
     */
    private var devices: List<Device>? = null

    /**
     * nodeId is sent as a string; showGrillAlarm later parses the open dialog's nodeId back to an
     * Int to compare it with a new alarm.
     */
    private fun launchGrillAlarm(type: Int, deviceType: Int, shortNumber: Int, nodeId: String, unit: Int, temperature: Int, fNo: Int, fType: Int, presetName: String, remark: String) {
        val intent = Intent(this@MainActivity, GrillAlarmDialog::class.java)
        intent.putExtra("type", type)
        intent.putExtra("nodeId", nodeId)
        intent.putExtra("remark", remark)
        intent.putExtra("shortNumber", shortNumber)
        intent.putExtra("deviceType", deviceType)
        intent.putExtra("unit", unit)
        intent.putExtra("temperature", temperature)
        intent.putExtra("fNo", fNo)
        intent.putExtra("fType", fType)
        intent.putExtra("presetName", presetName)
        this@MainActivity.startActivity(intent)
    }

    /**
     * Runs on TaskExecutor and refetches the device by _id so the alarm uses the latest probe
     * settings; if the request fails, the cached device is used instead.
     */
    private fun checkDeviceAlarm(device: Device, nodeId: Int, type: Int) {
        TaskExecutor.getInstance().execute(Runnable {
            val result = DeviceController.getInstance(this@MainActivity).fetchDevice(device._id)
            if(result.success) this@MainActivity.showGrillAlarm(result.data as Device, type, nodeId)
            else this@MainActivity.showGrillAlarm(device, type, nodeId)
        })
    }

    /**
     * The fragment tag is the tab id as a string, so an existing fragment for that tab is reused.
     * A new instance is built only when none is found, and an unknown id gives null.
     */
    private fun createTabFragment(tabId: Int): Fragment? {
        val tag: String = tabId.toString()
        var fragment: Fragment? = fragmentManager.findFragmentByTag(tag)
        if(fragment == null) {
            try {
                if(tabId == R.id.tab_button_devices) fragment = DevicesFragment()
                else if (tabId == R.id.tab_button_home) fragment = HomeFragment()
                else if (tabId == R.id.tab_button_my) return MineFragment()
                else if (tabId == R.id.tab_button_scene) fragment = SceneFragment()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return fragment
    }

    /**
     * Builds the alarm values from multiProps: "unit" sits at the top level and each probe's
     * settings sit under its node id. With multiProps
     * {"unit":0,"2":{"fType":1,"fNo":3,"fMin":50,"fMax":80}}, type 1 and nodeId 2 give temperature
     * 50 and fNo 3; any other type gives 80.
     */
    private fun showGrillAlarm(device: Device, type: Int, nodeId: Int) {
        val multiProps = device.multiProps
        var unit = 0
        var fNo = 1
        var fType = 1
        var temperature = 0
        var presetName = ""
        var remark = ""
        if (null != multiProps) {
            // The hard casts need "unit", "fType", "fNo" and the chosen fMin or fMax to be present
            // as Int, or the cast throws; fName and dNote are read only when they are non-null.
            unit = multiProps["unit"] as Int
            // per-probe settings are stored under the node id
            val probeProps = multiProps[nodeId.toString()] as? Map<*, *>
            if(probeProps != null) {
                fType = probeProps["fType"] as Int
                fNo = probeProps["fNo"] as Int
                if (probeProps["fName"] != null) presetName = probeProps["fName"] as String
                if (type == 1) temperature = probeProps["fMin"] as Int
                else temperature = probeProps["fMax"] as Int
                if (type == 3) {
                    if (probeProps["dNote"] != null) remark = probeProps["dNote"] as String
                } else if (type == 4) remark = this.getString(R.string.grill_disconnected)
            }
        }

        // The check and the launch run under this activity's monitor, so callers on different
        // threads do not interleave here.
        synchronized(this) {
            // only open a new alarm if the same one is not already on top
            val topActivity = AppApplication.getInstance().topActivity
            // A new alarm opens unless the top activity is a GrillAlarmDialog with the same
            // shortNumber, node id and type. Its nodeId must be a non-null numeric string for
            // parseInt.
            if (topActivity !is GrillAlarmDialog || topActivity.shortNumber != device.shortNum || Integer.parseInt(topActivity.nodeId!!) != nodeId || topActivity.type != type) {
                this@MainActivity.launchGrillAlarm(type, device.type, device.shortNum, nodeId.toString(), unit, temperature, fNo, fType, presetName, remark)
            }
        }
    }

    /**
     * The deletes run on TaskExecutor, off the calling thread.
     */
    private fun clearGrillData(shortNum: Int) {
        TaskExecutor.getInstance().execute(ClearGrillDataTask(shortNum))
    }

    /**
     * The cached list is replaced only when handleApiResult accepts the result; after a failure
     * the previous list, or null, stays.
     */
    private fun fetchDevices() {
        TaskExecutor.getInstance().execute(Runnable {
            val result = DeviceController.getInstance(this@MainActivity).getDevices(null, null)
            if(this@MainActivity.handleApiResult(result)) {
                this.devices = result.data
            }
        })
    }

    /**
     * Compares the user's saved timezone id with the device's current zone id, ignoring case. A
     * null or empty saved value skips the check; saved "Asia/Shanghai" against a device in
     * "Europe/Berlin" shows the dialog.
     */
    private fun checkTimezone() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        val tz = calendar.getTimeZone()
        val localZoneId = tz.id
        val timezone = AppContext.getInstance().user?.timezone
        if(!timezone.isNullOrEmpty() && !timezone.equals(localZoneId, true)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.notice)
                .setMessage(R.string.timezone_change_waring)
                .setNeutralButton(R.string.relogin) { _, _ ->
                    val user = AppContext.getInstance().user

                    // user was non-null when the dialog was built, because its timezone was read
                    // above.
                    user!!.password = null

                    // The cleared password is saved before the app quits, so the next start has no
                    // stored password.
                    AppContext.getInstance().saveUser(AppContext.getInstance().user)

                    AppContext.getInstance().setHouse(null)

                    // quit comes before opening LoginActivity, so the login screen starts after
                    // the open activities are closed.
                    AppApplication.getInstance().quit()

                    val intent = Intent(this, LoginActivity::class.java)

                    startActivity(intent)
                }

            // Cancel just closes the dialog and leaves the session as it is.
            builder.setNegativeButton(R.string.cancel, null)
            builder.create().show()
        }

    }

    /**
     * The request JSON sends the device's timezone id under the "locale" key, with the app
     * version, "Android" and the package name.
     */
    private fun checkAppVersion() {
        val calendar = Calendar.getInstance()
        val params = JSONObject()
        params.put("ver", DeviceUtils.getAppVersion(this@MainActivity))
        params.put("appType", "Android")
        params.put("locale", calendar.timeZone.id)
        params.put("packageName", this@MainActivity.packageName)
        TaskExecutor.getInstance().execute(Runnable {
            val result = DeviceController.getInstance(this@MainActivity).checkVersion(params.toString())
            if(this@MainActivity.handleApiResult(result)) {
                val versionInfo = LogUtil.fromJson(result.data as String, VersionInfo::class.java)
                if(versionInfo.hasUpdate) {
                    // This code runs on a TaskExecutor thread, so the dialog must be built and
                    // shown on the main thread.
                    this@MainActivity.runOnMainThread(Runnable {
                        val dialog = MessageDialog2(this@MainActivity)
                        dialog.setMessage(this@MainActivity.getString(R.string.find_new_version))
                        dialog.setPositiveButton(this@MainActivity.getString(R.string.update_now), View.OnClickListener {
                            dialog.dismiss()
                            val intent = Intent()
                            intent.action = "android.intent.action.VIEW"
                            val downloadUri = Uri.parse(versionInfo.downloadUrl)
                            intent.data = downloadUri
                            // If nothing can open the download link, a notice appears instead.
                            if(this@MainActivity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                                this.startActivity(intent)
                                return@OnClickListener
                            }

                            // Shows check_app_version_notice through handler message 65539, the
                            // same path handleBack uses for its text.
                            this@MainActivity.sendMessage(this@MainActivity.obtainMessage(65539, this@MainActivity.getString(R.string.check_app_version_notice)))
                        })
                        dialog.show()
                    })
                }
            }

        })
    }

    /**
     * Every fix is stored in AppContext. Updates stop once both coordinates, truncated to Int,
     * differ from -1; a latitude of -1.4 truncates to -1, so updates go on.
     */
    private fun startLocationUpdates() {
        val locationHelper = LocationHelper.getInstance(this@MainActivity)
        locationHelper.setLocationListener(object : LocationListener {
            override fun onLocationChanged(latitude: Double, longitude: Double, address: String?) {
                AppContext.getInstance().setLocation(latitude, longitude)
                if(latitude.toInt() != -1 && longitude.toInt() != -1) {
                    val helper = LocationHelper.getInstance(this@MainActivity)
                    helper.stop()
                }
            }
        })
        LocationHelper.getInstance(this@MainActivity).start(false, 1)
    }

    /**
     * Events delivered through this overload are ignored.
     */
    override fun onDeviceEvent(source: String?, shortNum: Int, count: Int, type: Int, value: Int) {

    }

    /**
     * Any type-16 device in the cache triggers the clear when status is not 1, and device.shortNum
     * is not compared. The event's shortNum is cleared once for each such device.
     */
    override fun onDeviceOnline(source: String?, shortNum: Int, status: Int) {
        val deviceList = this@MainActivity.devices ?: return

        val iterator = deviceList.iterator()
        while(iterator.hasNext()) {
            val device = iterator.next()
            if(device.type == 16 && status != 1) {
                this@MainActivity.clearGrillData(shortNum)
            }
        }

    }

    /**
     * Only cached devices of type 16 with the event's shortNum are handled. The loop goes on after
     * command 9, so every matching device is updated, while command 10 returns after the first
     * match.
     */
    override fun onDeviceEvent(source: String?, shortNum: Int, length: Int, command: Int, data: IntArray?) {
        val deviceList: List<Device> = this@MainActivity.devices ?: return
        LogUtil.debug(MainActivity::class.java, "devices size:${deviceList.size}")
        val iterator = deviceList.iterator()
        while(true) {
            var device: Device
            do {
                if(!iterator.hasNext()) {
                    return
                }
                device = iterator.next()
            } while(device.type != 16)
            if(device.shortNum == shortNum) {
                if(command == 9) {
                    var index = 0

                    // Only whole pairs that are within both length and data are read. With length
                    // 3 and a data size of 5, pairCount is 2 and lastIndex is 1, so offsets 0 to 3
                    // are read; with no pairs lastIndex is -1 and the loop is skipped.
                    val pairCount = minOf(length, (data?.size ?: 0) / 2)
                    val lastIndex = if(pairCount - 1 < 0) {
                        -1
                    } else {
                        pairCount - 1
                    }

                    // data holds pairs of (probe id, current temperature)
                    if(lastIndex >= 0) {
                        while(true) {
                            val offset = index * 2
                            val probeId = data!![offset]
                            val current = data[offset + 1]
                            val multiProps = device.multiProps

                            if (null != multiProps) {
                                val key = probeId.toString()
                                (multiProps[key] as MutableMap<String, Any>?)?.put("curr", current)
                                // Formatting to a day and parsing it back gives local midnight, so
                                // the stored time is seconds since midnight; 10:30:15 gives 37815.
                                val today = DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd")
                                val dayStart = DateUtil.parse(today, "yyyy-MM-dd")
                                // A row is inserted only when the device has multiProps, even if
                                // no probe map matches the key.
                                AppContext.getInstance().database().insert(TemperatureModel(shortNum, probeId, (System.currentTimeMillis() - dayStart.time) / 1000L, current))
                            }

                            if(index == lastIndex) {
                                break
                            }

                            ++index
                        }
                    }
                } else if(command == 10) {

                    // The alarm type is data[0], and `length` is passed on as the node id; null or
                    // empty data ends the call with no alarm.
                    val alarmType = data?.getOrNull(0) ?: return
                    this@MainActivity.checkDeviceAlarm(device, length, alarmType)
                    return
                }
            }
        }
    }

    /**
     * A status other than 1 asks DeviceController to reconnect, but only when a network is
     * available. Then message 455 (status 1) or 454 (any other status) goes to handleMessage.
     */
    override fun onConnectionChanged(status: Int, msg: String?) {
        if(status != 1) {
            if(NetworkUtils.isNetworkAvailable(this)) {
                DeviceController.getInstance(this@MainActivity).reconnect(true)
            }
        }
        this@MainActivity.sendEmptyMessage(if(status == 1) 455 else 454)
    }

    override fun handleMessage(msg: Message?): Boolean {
        // msg must be non-null. 454 shows the disconnect text, 455 passes null to showMessage, and
        // every message still reaches super.
        when(msg!!.what) {
            454 -> this@MainActivity.showMessage(this@MainActivity.getString(R.string.notification_server_disconnect))
            455 -> this@MainActivity.showMessage(null as String?)
        }
        return super.handleMessage(msg)
    }

    // a second back press within the interval exits the app
    override fun handleBack(): Boolean {
        val now = System.currentTimeMillis()
        // lastExitTime lives in the companion, so it is shared by all instances. A press at 10000
        // ms followed by one at 11500 ms is 1500 ms apart, within 2000, so the second quits,
        // disconnects and exits the process.
        if(now - MainActivity.lastExitTime > exitIntervalMs) {
            this@MainActivity.sendMessage(this@MainActivity.obtainMessage(65539, this@MainActivity.getString(R.string.exit_system)))
            MainActivity.lastExitTime = now
        } else {
            AppApplication.getInstance().quit()
            DeviceController.getInstance(this@MainActivity).disconnect()
            System.exit(0)
        }
        // Always true, so the back press is consumed on both branches.
        return true
    }

    override fun shouldConfirmExit(): Boolean { return false }

    // The Devices tab's add button on the bar opens the scanner, as its empty state does.
    override fun onRightButtonClick() {
        val fragment = currentFragment()
        if (fragment is DevicesFragment) fragment.openScanner() else super.onRightButtonClick()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate; location updates started from this activity are
        // stopped too.
        unregisterReceiver(mBroadcastReceiver)
        LocationHelper.getInstance(this@MainActivity).stop()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // intent must be non-null; the isLoginOut extra moves the tab bar back to home, and the
        // checked-change listener switches the fragment.
        if(intent!!.getBooleanExtra("isLoginOut", false)) {
            findViewById<RadioGroup>(R.id.tab_bar).check(R.id.tab_button_home)
        }
        // After the extras, whichever fragment is current gets refreshed: home with refresh(),
        // devices with refresh(false); other tabs are left alone.
        if(currentFragment() !is IHomeFragment) {
            if(currentFragment() is IDevicesFragment) {
                (currentFragment() as IDevicesFragment).refresh(false)
            }
        } else {
            (currentFragment() as IHomeFragment).refresh()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Location updates start when the first grant result is granted, whatever the request
        // code, so a grant of only the first requested permission is enough.
        if(grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this@MainActivity.startLocationUpdates()
        }

    }

    /**
     * Calls initViews on each live AbstractBaseActivity the application tracks; cleared weak
     * references are skipped. It is posted 3000 ms after a network change broadcast.
     */
    private object RefreshActivitiesTask : Runnable {
        override fun run() {
            if(AppApplication.getInstance() != null) {
                val application = AppApplication.getInstance()
                val iterator = application.activities.iterator()
                while(iterator.hasNext()) {
                    val reference = iterator.next()
                    if(reference.get() != null) {
                        val activity = reference.get()!!
                        if(activity is AbstractBaseActivity) {
                            activity.initViews()
                        }
                    }
                }
            }

        }
    }

    /**
     * Deletes this shortNum's rows from the temperature, message and timer-alarm tables in that
     * order. An exception stops the remaining deletes and is only printed.
     */
    private class ClearGrillDataTask internal constructor(private val shortNumber: Int) : Runnable {
        override fun run() {
            try {
                val temperatureStatement = "delete from TemperatureModel where shortNum = $shortNumber"
                AppContext.getInstance().database().execute(temperatureStatement)

                val messageStatement = "delete from MessageModel where shortNum = $shortNumber"
                AppContext.getInstance().database().execute(messageStatement)

                val timerAlarmStatement = "delete from TimerAlarmModel where shortNum = $shortNumber"
                AppContext.getInstance().database().execute(timerAlarmStatement)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A network change only schedules the activity refresh on the handler 3000 ms later; a
            // devices change refetches the list at once.
            if(intent.action == networkChangedAction) {
                this@MainActivity.getHandler().postDelayed(MainActivity.RefreshActivitiesTask, 3000)
            } else if(intent.action == devicesChangedAction) {
                this@MainActivity.fetchDevices()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this@MainActivity.setContentView(R.layout.activity_main)

        (this@MainActivity.findViewById<View>(R.id.tab_bar) as RadioGroup).setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener {
            _: RadioGroup, checkedId: Int ->
                var tabId = 0
                var tag = ""
                // Picking the tab already shown does nothing, so no fragment is rebuilt.
                if(currentTab == checkedId) {
                    return@OnCheckedChangeListener
                }
                when (checkedId) {
                    R.id.tab_button_devices -> {
                        tabId = R.id.tab_button_devices
                        tag = R.id.tab_button_devices.toString()
                    }
                    R.id.tab_button_home -> {
                        tabId = R.id.tab_button_home
                        tag = R.id.tab_button_home.toString()
                    }
                    R.id.tab_button_my -> {
                        tabId = R.id.tab_button_my
                        tag = R.id.tab_button_my.toString()
                    }
                    R.id.tab_button_scene -> {
                        tabId = R.id.tab_button_scene
                        tag = R.id.tab_button_scene.toString()
                    }
                    else -> return@OnCheckedChangeListener
                }
                currentTab = checkedId
                // tag must be the same string createTabFragment looks up, or the existing fragment
                // is not found and a new one is built.
                this@MainActivity.switchFragment(this@MainActivity.createTabFragment(tabId), R.id.content_main_layoutID, tag)
        })
        (this@MainActivity.findViewById<View>(R.id.tab_bar) as RadioGroup).check(R.id.tab_button_home)
        val filter = IntentFilter()
        filter.addAction(networkChangedAction)
        filter.addAction(devicesChangedAction)
        this@MainActivity.registerReceiver(this@MainActivity.mBroadcastReceiver, filter)
        try {
            // The token is set before checkAppVersion and fetchDevices send their requests; a
            // failure here is only printed.
            DeviceController.getInstance(this@MainActivity).setToken(AppContext.getInstance().user?.token)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this@MainActivity.checkTimezone()
        // Both location permissions must already be held; otherwise they are requested and
        // onRequestPermissionsResult starts updates.
        if(DeviceUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this@MainActivity)
            && DeviceUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this@MainActivity)) {
            this@MainActivity.startLocationUpdates()
        } else {
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), this@MainActivity)
        }

        this@MainActivity.checkAppVersion()
        this@MainActivity.fetchDevices()
        // This activity is registered with DeviceController last, after the device fetch has been
        // queued.
        DeviceController.getInstance(this@MainActivity).addDeviceEventListener(this)
        DeviceController.getInstance(this@MainActivity).setDeviceCallback(this)
        DeviceController.getInstance(this@MainActivity).addConnectionListener(this)
    }

    companion object {
        private var lastExitTime = 0L

        /**
         * Broadcast actions the receiver filters on; senders must use these same strings.
         */
        val networkChangedAction = "eldano.linkhome.iot.network.changed"

        val devicesChangedAction = "eldano.linkhome.iot.devices.changed"

        /**
         * Longest gap, in milliseconds, between two back presses that still exits the app.
         */
        private val exitIntervalMs = 2000

        private var startTime = System.currentTimeMillis()
    }
}
