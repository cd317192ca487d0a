/*
 * Collects Wi-Fi credentials, starts a device binding screen and then passes a new Device on to
 * room selection or renaming. onCreate reads the device type, an optional room and agent from the
 * intent, and onResume fills in the SSID, BSSID and a password from the current connection.
 * Tapping rl1 opens a network picker under request 201. Tapping tv2 checks the input and opens
 * BindDeviceAnimationActivity under request 200. A RESULT_OK from any request other than 201 hands
 * its mac to registerDevice, which stores the Wi-Fi password and opens the next screen.
 */
package eldano.linkhome.iot.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.t2tmall.iot.R
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.device.bind.WiFiSelectActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceType
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.OnClick

class BindDeviceActivity : AppNavigationActivity() {

    /**
     * Null whenever the phone was not on Wi-Fi at the last resume; startBindAnimation stops with a
     * message while it is null.
     */
    @AutoSaveInActivity
    private var bssid: String? = null
    private var deviceType: DeviceType? = null
    private var room: Room? = null
    /**
     * The trimmed password that was sent to the binding screen, kept so registerDevice can store
     * the same value.
     */
    @AutoSaveInActivity
    private var password: String? = null
    /**
     * Passed on unchanged to the next screen in registerDevice.
     */
    private var agent: String? = null
    /**
     * MAC returned by the binding screen; it becomes the new device's deviceId.
     */
    private var mac: String? = null
    /**
     * Set from the picker result; while it is null, onResume uses the connected network's SSID.
     */
    @AutoSaveInActivity
    private var pickedSsid: String? = null

    @FindById(id = R.id.tv1)
    private var ssidView: TextView? = null
    @FindById(id = R.id.et1)
    private var passwordEdit: EditText? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(eldano.linkhome.iot.R.string.setting_wifi))
    }

    @OnClick(ids = intArrayOf(R.id.rl1, R.id.tv2))
    fun onClick(view: View) {
        val intent = Intent()
        when (view.id) {
            // Passes the SSID now shown under the key ssid; the picker's answer comes back with
            // request code 201.
            R.id.rl1 -> startActivityForResult(intent.setClass(this, WiFiSelectActivity::class.java)
                    .putExtra("ssid", ssidView!!.text.toString()), 201)
            R.id.tv2 -> startBindAnimation()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(eldano.linkhome.iot.R.layout.activity_bind_device)
        ActivityUtils.init(this)
        DeviceUtils.requestPermissions(arrayOf(
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE), this)
        // The cast throws if the deviceType extra is missing, since null cannot be cast to the
        // non-null DeviceType; room stays null when its extra is absent.
        deviceType = intent.getSerializableExtra("deviceType") as DeviceType
        val room = intent.getSerializableExtra("room")
        agent = intent.getStringExtra("agent")
        if (room != null) {
            this.room = room as Room
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from Wi-Fi settings refreshes the SSID and
        // BSSID; an SSID picked in WiFiSelectActivity stays.
        if (NetworkUtils.getNetworkType(this).equals("Wi-Fi", ignoreCase = true)) {
            val ssid = pickedSsid ?: NetworkUtils.getSsid(this)
            // The placeholder SSID together with no BSSID means the connection details could not
            // be read. The dialog offers the system Wi-Fi settings, but the fields below are still
            // filled in.
            if (ssid == "<unknown ssid>" && NetworkUtils.getBssid(this) == null) {
                val builder = MessageDialog2(this)
                builder.setMessage(resources.getString(eldano.linkhome.iot.R.string.wifi_connected_exception))
                builder.setActionButton(resources.getString(eldano.linkhome.iot.R.string.setting_wifi), View.OnClickListener { startActivity(Intent("android.settings.WIFI_SETTINGS")) })
                builder.show()
            }
            ssidView!!.text = ssid
            bssid = NetworkUtils.getBssid(this)
            // Prefills whatever password AppContext returns for this SSID.
            passwordEdit!!.setText(AppContext.getInstance().getWifiPassword(ssid))
        } else {
            bssid = null
        }
    }

    private fun startBindAnimation() {
        if (bssid == null) {
            sendMessage(obtainMessage(65542, getString(eldano.linkhome.iot.R.string.please_connect_wifi_first)))
            return
        }
        hideKeyboard()
        // Trimming every char up to ' ' strips spaces and control characters from both ends, so a
        // password of only spaces counts as empty below.
        val ssid = ssidView!!.text.toString().trim { it <= ' ' }
        val passwd = passwordEdit!!.text.toString().trim { it <= ' ' }

        if (TextUtils.isEmpty(passwd)) {
            sendMessage(obtainMessage(65542, getString(eldano.linkhome.iot.R.string.input_password)))
            return
        }

        password = passwd
        val intent = Intent(this, BindDeviceAnimationActivity::class.java)
        intent.putExtra("ssid", ssid)
        intent.putExtra("password", passwd)
        // The BSSID is read again here rather than taken from the field checked above.
        intent.putExtra("bssid", NetworkUtils.getBssid(this))
        startActivityForResult(intent, 200)
    }

    override fun onNavigationEvent(flag: Boolean, code: Int, value: Int): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                pickedSsid = data?.getStringExtra("ssid")
                ssidView!!.text = pickedSsid
            }
            return
        }
        // Results of every request other than 201 land here and are matched by result code only:
        // -4 is shown as a failed bind and -3 as a cancelled one.
        when (resultCode) {
            -4 -> AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.bind_failed))
            -3 -> AppApplication.getInstance().showToast(getString(eldano.linkhome.iot.R.string.device_bind_cancel))
            Activity.RESULT_OK -> {
                mac = data?.getStringExtra("mac")
                // Posting with zero delay runs registerDevice on a later pass of the handler's
                // message loop, after onActivityResult has returned.
                getHandler().postDelayed({ registerDevice() }, 0)
            }
        }
    }

    @Synchronized
    private fun registerDevice() {
        // The SSID is read from the view, so a picked SSID is the one stored with the password.
        val ssid = ssidView!!.text.toString().trim { it <= ' ' }
        // password!! requires startBindAnimation to have run in this instance or one it was saved from.
        AppContext.getInstance().bindWifi(ssid, password!!)

        val device = Device()
        device.deviceId = mac
        device.title = deviceType?.title
        device.modelId = deviceType?._id
        if (room != null) {
            device.roomId = room!!._id
            device.roomTitle = room!!.title
        }
        // Dashes are removed from the router MAC, so aa-bb-cc-dd-ee-ff becomes aabbccddeeff; the
        // !! throws if no router MAC can be read.
        device.routerMac = NetworkUtils.getRouterMac(this)!!.replace("-", "")
        device.houseId = AppContext.getInstance().currentHouse?._id
        device.houseTitle = AppContext.getInstance().currentHouse?.title

        // Without a room the next screen is SelectRoomActivity; with one, the same intent is
        // pointed at RenameDeviceActivity and carries the room.
        val intent = Intent(this, SelectRoomActivity::class.java)
        intent.putExtra("agent", agent)

        if (room != null) {
            device.roomId  = room!!._id
            device.roomTitle = room!!.title
            intent.setClass(this, RenameDeviceActivity::class.java)
            intent.putExtra("room", room)
        }
        intent.putExtra("device", device)
        // This result comes back with request code 105 and goes through the same result-code match
        // as the binding result.
        startActivityForResult(intent, 105)
    }
}
