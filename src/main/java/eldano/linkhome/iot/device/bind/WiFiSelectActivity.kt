/*
 * Shows the SSIDs from the phone's WiFi scan in a list, and returns the tapped one to the caller
 * as the "ssid" extra with RESULT_OK. Scanning only starts once fine location permission is
 * granted and the GPS provider is on. If either is missing, the flow continues in
 * onRequestPermissionsResult or in onActivityResult with request code 100. scanWifi rebuilds the
 * list from the cached results and asks for a new scan. WifiScanReceiver, which is registered in
 * onResume and unregistered in onPause, calls scanWifi again when results arrive, so each
 * completed scan while the screen is visible starts another. The row whose name matches the
 * incoming "ssid" extra shows a check icon.
 */
package eldano.linkhome.iot.device.bind

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.IRefreshListView
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils

class WiFiSelectActivity : AppNavigationActivity() {
    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)

        navigationView!!.setTitle(getString(R.string.select_wifi))
    }

    /**
     * WiFi扫描广播接收器
     */
    private var scanReceiver: WifiScanReceiver? = null
    /**
     * WIFI扫描到的列表
     */
    private val wifiItems = ArrayList<WifiItem>()
    /**
     * Kotlin 动态获取 ViewById 缓存
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * 设备目标 ssid 名称
     */
    private var ssid: String? = null
    /**
     * 位置管理
     */
    private var locationManager: LocationManager? = null

    /**
     * 扫描手机wifi
     */
    private fun scanWifi() {
        // scanResults holds the last completed scan, so the list is shown at once. startScan then
        // asks for a fresh scan, and its completion comes back through WifiScanReceiver.
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val results = manager.scanResults
        handleResult(results)
        manager.startScan()
    }

    /**
     * 处理扫描结果
     *
     * @param data 扫描到的列表
     */
    private fun handleResult(data: List<ScanResult>) {


        // Hidden networks with empty names are skipped, and names are compared ignoring case, with
        // the first one kept. For example, scan results "Home", "", "home" and "Lab" give the rows
        // "Home" and "Lab".
        wifiItems.clear()
        for (item in data) {
            if (TextUtils.isEmpty(item.SSID)) {
                continue
            }
            var exist = false
            for (listed in wifiItems) {
                if (listed.ssid.equals(item.SSID, true)) {
                    exist = true
                }

            }

            if (!exist) {
                wifiItems.add(WifiItem(item.SSID))
            }
        }

        // A new adapter is set on each call. It reads the same wifiItems list that was just
        // rebuilt.
        val listView = findCachedView(R.id.lv1) as IRefreshListView
        listView.setAdapter(WifiListAdapter(wifiItems))

    }

    /**
     * 缓存函数
     *
     * @param id 视图id
     * @return 获取的可变视图
     */
    override fun findCachedView(id: Int): View? {
        // A lookup that returns null stores null, so the next call for that id runs findViewById
        // again instead of reusing a cached miss.
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]

        if (view == null) {

            view = findViewById<View>(id)
            viewCache!![id] = view
        }

        return view
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code 100 comes from the location settings screen opened by the GPS dialog. If GPS is
        // still off on return, nothing happens and the list stays empty.
        if (requestCode == 100 && locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifi()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wi_fi_select)

        (findCachedView(R.id.lv1) as IRefreshListView).setOnRefreshListener { view ->
            view.setRefreshing(false)
            scanWifi()
        }
        (findCachedView(R.id.lv1) as IRefreshListView).setOnItemClickListener { parent, view, position, id ->
            val item = parent.getItemAtPosition(position) as WifiItem
            // The caller reads the chosen network from the "ssid" extra, the same key this screen
            // receives its target name under.
            val data = Intent()
            data.putExtra("ssid", item.ssid)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        // Read before any scan, so that WifiListAdapter can compare each row against it.
        ssid = intent.getStringExtra("ssid")

        locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // When permission is missing, both location permissions are requested and onCreate stops
        // here. Scanning resumes only from onRequestPermissionsResult.
        if (!DeviceUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, this)) {
            DeviceUtils.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), this)

            return
        }
        // When the GPS provider is off, a dialog offering the location settings screen is shown
        // instead of scanning.
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            scanWifi()
        } else {
            val dialog = MessageDialog2(this)
            dialog.setMessage(getString(R.string.wifi_list_request_enable_gps))
            dialog.setPositiveButton(getString(R.string.go_to_open), View.OnClickListener {
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    100
                )
            })
            dialog.show()

        }
    }

    /**
     * Pairs with the registration in onResume, so no scan callbacks reach scanWifi while the
     * screen is paused.
     */
    override fun onPause() {
        super.onPause()
        //卸载信号
        unregisterReceiver(scanReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>?,
        grantResults: IntArray?
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked, and fine location must
        // be among the permissions.
        if (grantResults != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions != null && permissions.contains(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {

            // Repeats the GPS check from onCreate for the case where permission was only just
            // granted.
            if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val dialog = MessageDialog2(this)
                dialog.setMessage(getString(R.string.wifi_list_request_enable_gps))
                dialog.setPositiveButton(getString(R.string.go_to_open), View.OnClickListener { startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    100
                ) })
                dialog.show()
            } else {
                scanWifi()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // A new receiver is built on every resume, and only the scan-results action leads to work.
        // The other two actions are received but ignored.
        scanReceiver = WifiScanReceiver();
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Register the receiver
        registerReceiver(scanReceiver, filter);
    }


    private inner class WifiListAdapter : BaseAdapter {
        private var items: List<WifiItem>

        constructor(items: List<WifiItem>) : super() {
            this.items = items
        }

        fun getWifiItem(position: Int): WifiItem {
            return items[position]
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return getWifiItem(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView

            if (convertView == null) {
                // The holder constructor attaches itself to the new view's tag, which the cast on
                // the next statement relies on.
                convertView = View.inflate(this@WiFiSelectActivity, R.layout.adapter_simple_one_line, null)
                WifiItemHolder(convertView!!)
            }
            val holder = convertView.tag as WifiItemHolder
            val item = getWifiItem(position)
            holder.titleView.text = item.ssid

            val targetSsid = ssid

            // The comparison ignores case, so a target "Home" marks a row "HOME". GONE, rather
            // than INVISIBLE, also frees the icon's space on unmatched rows.
            if (targetSsid!!.equals(item.ssid, true)) {
                holder.iconView.visibility = View.VISIBLE
                holder.iconView.setImageResource(R.mipmap.img_item_select)
            } else {
                holder.iconView.visibility = View.GONE
            }


            return convertView
        }


        inner class WifiItemHolder(view: View) {

            val titleView: TextView = view.findViewById(com.t2tmall.iot.R.id.tv1)
            val iconView: ImageView

            init {
                iconView = view.findViewById(com.t2tmall.iot.R.id.iv2)
                view.tag = this
            }
        }
    }

    /**
     * Only the network name is kept from each ScanResult, and it is both the row text and the
     * value returned.
     */
    private inner class WifiItem(val ssid: String)

    /** WiFi 扫描 广播  */
    private inner class WifiScanReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Action strings are compared ignoring case, and any action other than scan results
            // falls through with no effect.
            val action = intent!!.action
            if (action.equals(
                    WifiManager.WIFI_STATE_CHANGED_ACTION, true
                )
            ) {
                //wifi开关状态改变，不处理
            } else if (action.equals(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION, true
                )
            ) {
                //wifi连接状态改变，不处理
            } else if (action.equals(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, true
                )
            ) {
                //wifi扫描完成，更新信息
                scanWifi()
            }
        }
    }
}
