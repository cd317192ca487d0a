/*
 * Lists device types fetched through DeviceController on a background executor and lets the user
 * pick one, either by tapping a row or by scanning a code with MipcaActivityCapture and resolving
 * the returned string to a device type. Both paths open BindDeviceActivity with the chosen type
 * under "deviceType", plus the Room this screen was started with, if any, under "room". onCreate
 * reads that room before the list loads, so both paths see it. The adapter builds each row through
 * BaseListAdapter, then sets the title, hides the toggle, and sizes and picks the icon from the
 * type id.
 */
package eldano.linkhome.iot.device

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RelativeLayout
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.codescan.MipcaActivityCapture
import eldano.linkhome.iot.device.adapter.BaseListAdapter
import eldano.linkhome.model.DeviceType
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.TaskExecutor

class DeviceAddActivity : AppNavigationActivity() {

    @FindById(id = com.t2tmall.iot.R.id.lv1)
    var listView: ListView? = null

    /**
     * Optional target room from the launching intent. When it is non-null, both selection paths
     * forward it unchanged as the "room" extra.
     */
    private var room: Room? = null

    /**
     * Resolves a scanned code to a device type on the background executor, then opens the bind
     * screen only when handleApiResult accepts the answer.
     */
    private fun getDeviceModel(code: String) {

        TaskExecutor.getInstance().execute(Runnable {

            // The call returns its result directly, so it blocks this worker thread instead of the
            // UI thread.
            val result = DeviceController.getInstance(this).getDeviceTypeByCode(code)

            if (this.handleApiResult(result)) {
                val intent = Intent(this@DeviceAddActivity, BindDeviceActivity::class.java)

                // Uses the same "deviceType" key as onItemClick, so BindDeviceActivity receives
                // the same extra from either path.
                intent.putExtra("deviceType", result.data)

                if (room != null)
                    intent.putExtra("room", room)

                this@DeviceAddActivity.startActivity(intent)
            }
        })
    }

    private fun loadDeviceTypes() {
        TaskExecutor.getInstance().execute(Runnable {
            val result = DeviceController.getInstance(this).getDeviceTypes()
            if (this.handleApiResult(result))
                // Views may only be changed on the UI thread, so the adapter is attached through
                // runOnMainThread once the fetched list is accepted.
                runOnMainThread(Runnable { listView!!.adapter = DeviceTypeAdapter(this, result.data) })
        })
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.choose_device_type))

        // The right button has no text, only the scan image; tapping it lands in
        // onRightButtonClick.
        view.setRightButton(null, BitmapFactory.decodeResource(resources, R.mipmap.img_scan))
    }

    override fun onRightButtonClick() {

        super.onRightButtonClick()

        val intent = Intent(this, MipcaActivityCapture::class.java)
        // onActivityResult looks only at resultCode, not at this request code.
        startActivityForResult(intent, 0xd2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A RESULT_OK result must carry a "result" string, or code!! throws.
        if (RESULT_OK == resultCode) {
            val code = data?.getStringExtra("result")
            LogUtil.debug(javaClass, "code:" + code)
            getDeviceModel(code!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_add)
        ActivityUtils.init(this)

        // The extra is optional; when it is absent, room stays null and no room is forwarded. Any
        // other Serializable under this key makes the cast throw.
        val roomExtra = intent.getSerializableExtra("room")
        if (roomExtra != null)
            room = roomExtra as Room

        // Types are loaded once per creation; nothing else refreshes the list.
        loadDeviceTypes()
    }

    @OnItemClick(ids = intArrayOf(com.t2tmall.iot.R.id.lv1))
    fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {

        // Items are the DeviceType objects the adapter was built from, so the cast matches the
        // list's data.
        val deviceType = parent.getItemAtPosition(position) as DeviceType

        val intent = Intent(this, BindDeviceActivity::class.java)
        intent.putExtra("deviceType", deviceType)
        if (room != null)
            intent.putExtra("room", room)
        startActivity(intent)
    }

    /**
     * An inner class, so getView can read the activity's resources for the display density.
     */
    private inner class DeviceTypeAdapter (context: Context, data: List<DeviceType>) : BaseListAdapter<DeviceType>(context, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // The lines below edit currentHolder after super.getView returns, so the row view and
            // its holder come from BaseListAdapter.
            val view = super.getView(position, convertView, parent)
            val deviceType = getItem(position)
            currentHolder!!.titleView!!.text = deviceType!!.title
            currentHolder!!.toggle.visibility = View.GONE

            var lp = currentHolder!!.icon.layoutParams as RelativeLayout.LayoutParams
            // Converts 26 dp to pixels. With density 2.0 this is 52 px; with density 1.5 it is 39
            // px, truncated by toInt.
            lp.width = (resources.displayMetrics.density * 26).toInt()
            lp.height = (resources.displayMetrics.density * 26).toInt()

            currentHolder!!.icon.layoutParams = lp

            // Ids are compared ignoring case, so "M1" and "m1" pick the same icon. An id that
            // matches no branch sets no image here.
            when {
                deviceType._id.equals("m1", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_zhinengchazuo)
                deviceType._id.equals("m2", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_kaiguan)
                deviceType._id.equals("m3", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_chuangtoudeng)
                deviceType._id.equals("m5", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_zhinengdeng)
                deviceType._id.equals("m6", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_chuanglian)
                deviceType._id.equals("m7", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_jingshuiqi)
                deviceType._id.equals("m8", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_kongqijinghuaqi)
                deviceType._id.equals("m9", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_jiashiqi)
                deviceType._id.equals("m10", ignoreCase = true) -> currentHolder!!.icon.setImageResource(R.mipmap.icon_list_dianfengshan)
                deviceType._id.equals("m11", ignoreCase = true) ->currentHolder!!.icon.setImageResource(R.mipmap.icon_list_dianretan)
                deviceType._id.equals("m4", ignoreCase = true) ->currentHolder!!.icon.setImageResource(R.mipmap.icon_list_qingjingmianban)
                deviceType._id.equals("m99", ignoreCase = true) ->currentHolder!!.icon.setImageResource(R.mipmap.icon_list_qita)
            }
            return view
        }
    }
}
