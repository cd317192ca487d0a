/*
 * Shows the user's devices in a pull-to-refresh list, loading them through DeviceController on a
 * TaskExecutor worker and drawing them only in handleMessage. The shared devices list is filled by
 * loadDevices and changed in place by the push callbacks onDeviceOnline and onDeviceStatus. Each
 * of these then posts MSG_GET_DEVICE_SUCCESS so the adapter is rebuilt or notified. devices must
 * therefore be set before that message runs, because handleMessage dereferences it with !!. The
 * notifier listener and the DeviceController callback are registered in createContentView, and the
 * listener is removed in onDestroyView. Scanner results lead to BindDeviceActivity.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.DeviceChangeListener
import eldano.linkhome.iot.R
import eldano.linkhome.iot.codescan.MipcaActivityCapture
import eldano.linkhome.iot.component.IRefreshListView
import eldano.linkhome.iot.device.BindDeviceActivity
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.iot.device.deviceinfo.barbecues.BarbecuesActivity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceType
import eldano.linkhome.pair.push.DeviceCallback
import eldano.sinde.baselibrary.base.ConfirmDialog
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.BaseListAdapter
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.listener.SingleClickListener
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.TaskExecutor
import eldano.sinde.baselibrary.utility.ViewUtil
import java.io.Serializable

class DevicesFragment : IDevicesFragment(), DeviceCallback{
    /**
     * A non-null id selects the device by id; only when no id arrives is it matched by short
     * number against shortNum. If the list has not loaded yet or nothing matches, the update is
     * dropped.
     */
    override fun onDeviceOnline(id: String?, shortNum: Int, online: Int) {
        val device: Device
        if (id != null && this.devices != null) {
            device = devices!!.firstOrNull { d ->
                d._id!!.contentEquals(id)
            } ?: return
        } else if (devices != null) {
            device = devices!!.firstOrNull { d ->
                d.shortNum == shortNum
            } ?: return
        } else {
            return
        }
        // Only the value 1 marks the device online; 0, 2 or any other value marks it offline.
        device.online = online == 1
        // Views are not touched here; the posted message makes handleMessage rebind the adapter to
        // the changed device.
        sendEmptyMessage(IDevicesFragment.MSG_GET_DEVICE_SUCCESS)
    }

    /**
     * Finds the device the same way as onDeviceOnline; every listed device needs a non-null _id on
     * the id path, since the !! throws otherwise.
     */
    override fun onDeviceStatus(id: String?, shortNum: Int, status: Int, nodeId: Int, nodeStatus: Int) {
        val device: Device
        if (id != null && this.devices != null) {
            device = devices!!.firstOrNull { d ->
                d._id!!.contentEquals(id)
            } ?: return
        } else if (devices != null) {
            device = devices!!.firstOrNull { d ->
                d.shortNum == shortNum
            } ?: return
        } else {
            return
        }
        // status is the device's own status and is applied whatever the child count.
        device.status = status
        val children = device.children
        if (children == null || children.size <= 0) {
            // no child routes to update
        } else if (children.size == 1) {
            // With one child, that child takes nodeStatus when its nodeId equals nodeId as decimal
            // text, otherwise it mirrors status. For example, child nodeId "2", nodeId 2,
            // nodeStatus 1 gives the child status 1.
            val child = children[0]
            // The single child must have a non-null nodeId here, because the !! throws otherwise.
            if (child.nodeId!!.contentEquals(nodeId.toString())) {
                child.status = nodeStatus
            } else {
                child.status = status
            }
        } else {
            // With several children only the child whose nodeId matches nodeId changes; if none
            // match, all keep their status.
            val child = children.firstOrNull { c ->
                c.nodeId.contentEquals(nodeId.toString())
            }
            child?.also {
                it.status = nodeStatus
            }
        }
        sendEmptyMessage(IDevicesFragment.MSG_GET_DEVICE_SUCCESS)
    }

    /**
     * Null until the first successful load. The push callbacks, the item click and handleMessage
     * all read this field, and the adapter is handed the same list, so in-place changes show after
     * a notify.
     */
    private var devices: List<Device>? = null

    /**
     * Added to the device notifier in createContentView and removed in onDestroyView; each change
     * reloads with the spinner shown, and onEmpty does nothing.
     */
    private val changeListener = object : DeviceChangeListener {
        override fun onDeviceChanged() {
            refresh(true)
        }

        override fun onEmpty() {

        }
    }

    private inner class DeviceAdapter(context: Context, data:List<Device>
    ) : BaseListAdapter<Any>(context, data) {
        override fun getRightTexts(groupPosition: Int, childPosition: Int): Array<String>? {
            // Only rows of view type 0 get the delete side action; every other type gets no side
            // texts.
            when(getItemViewType(childPosition)){
                0->return arrayOf(getString(R.string.delete))
                else->return null
            }
        }

        override fun getRightTextSize(groupPosition: Int, childPosition: Int): Float {
            return 16f
        }

        override fun getLeftHeight(groupPosition: Int, childPosition: Int): Int {
            return 70
        }

        /**
         * index is the tapped side action, so 0 matches the delete text from getRightTexts;
         * childPosition indexes items.
         */
        override fun onItemChanged(groupPosition: Int, childPosition: Int, index: Int) {
            val device = items[childPosition] as Device
            when (index) {
                0 -> showDeleteDialog(device)
                else -> {
                }
            }
        }

        private fun showDeleteDialog(device: Device){
            // Cancel has a null listener, so it only closes the dialog.
            val dialog = ConfirmDialog(activity)
            dialog.setMessage(getString(R.string.delete_device))
            dialog.setNegativeButton(getString(R.string.cancel),null)
            dialog.setPositiveButton(getString(R.string.sure),View.OnClickListener {
                // The delete call runs off the UI thread, and the row is removed only after
                // handleApiResult accepts the result, back on the UI thread.
                TaskExecutor.getInstance().execute(Runnable {
                    // deleteDevice blocks, which is why it runs on the executor rather than in the
                    // click handler.
                    val result= DeviceController.getInstance(activity).deleteDevice(device._id)
                    if(handleApiResult(result)){
                        runOnMainThread(Runnable {
                            items.remove(device)
                            notifyDataSetChanged()
                            // Once the last row is gone, the posted message lets handleMessage
                            // decide again whether the empty view shows.
                            if(items.size==0){
                                sendEmptyMessage(IDevicesFragment.MSG_GET_DEVICE_SUCCESS)
                            }
                        })
                    }
                })
                // The dialog closes at once, without waiting for the delete to finish.
                dialog.dismiss()
            })
            dialog.show()
        }

        override fun createItemView(position: Int, convertView: View?, group: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_home_device,null)
                // the holder registers itself as the view's tag
                IHolder(convertView)
            }
            // The holder is always read back from the tag, whether the view was just inflated or
            // recycled.
            val holder = convertView!!.tag as IHolder
            val data=getItem(position) as Device
            holder.text1.setText(
                String.format("%s",data.title)
            )
            setDeviceImages(data,holder.image1,holder.image3,holder.image2)
            // Only devices with exactly one child get a tap toggle on the icon container. Online
            // ones get a listener; offline devices and other child counts have it cleared, because
            // recycled views would otherwise keep an earlier row's listener.
            if(data.children.size==1){
                holder.container1.isEnabled=true
                if(data.online){
                    holder.progressBar?.visibility=View.GONE
                    holder.container1.setOnClickListener(object : SingleClickListener(100){
                        override fun onSingleClick(v: View) {
                            TaskExecutor.getInstance().execute(Runnable {
                                // online is checked again on the worker thread because
                                // onDeviceOnline can change it between the tap and this run.
                                if(data.online) {
                                    // The command is the inverse of the current status. For
                                    // example, child status 1 sends 0, and status 0 or any other
                                    // value sends 1.
                                    val status = if(data.hasChildren()) data.children[0].status else data.status
                                    // The child's nodeId text is parsed as a decimal number, so
                                    // "3" gives 3; a non-numeric nodeId throws
                                    // NumberFormatException on the worker.
                                    val nodeId = if(data.hasChildren()) data.children[0].nodeId.toInt() else 0
                                    if(DeviceController.getInstance(activity).control(data.type,data.shortNum,nodeId,if(status==1)0 else 1)) {
                                        // The spinner appears only when control returns true. The
                                        // next bind of an online row hides it again, for example
                                        // after a status push posts MSG_GET_DEVICE_SUCCESS.
                                        runOnMainThread(Runnable {
                                            holder.progressBar?.visibility = View.VISIBLE
                                        })
                                    }
                                }
                            })
                        }
                    })
                }else{
                    holder.progressBar?.visibility=View.GONE
                    holder.container1.setOnClickListener(null)
                }
            }else{
                holder.progressBar?.visibility=View.GONE
                holder.container1.setOnClickListener(null)
                // A null listener still leaves the icon clickable; the tap must reach the row.
                holder.container1.isClickable=false
            }
            return convertView
        }

        private inner class IHolder(view:View):BaseListAdapter.ViewHolder(view){
            private var iconView: ImageView? = view.findViewById(R.id.iv4)
            private var secondIconView: ImageView? = view.findViewById(R.id.iv5)
            private var switchView: STSwitch? = view.findViewById(com.t2tmall.iot.R.id.sw1)
            /**
             * progressBar is nullable, and every use goes through ?. so a layout without it still
             * binds.
             */
            val progressBar:ProgressBar? = view.findViewById(R.id.pb1)
        }
    }

    /**
     * The pull gesture calls refresh(false), so the spinner is switched on here only for refreshes
     * started in code.
     */
    private fun loadDevices(isRefresh:Boolean, rootView:View){
        if (isRefresh) {
            val refreshLv = rootView.findViewById<IRefreshListView>(R.id.lv1)
            refreshLv.setRefreshing(true)
        }
        TaskExecutor.getInstance().execute(Runnable {
            val result = DeviceController.getInstance(activity).getDevices(null, null)
            if (handleApiResult(result)) {
                // devices is assigned before the message is sent, which keeps the devices!! in
                // handleMessage from failing. On failure, the old list stays and no message is
                // sent.
                devices = result.data
                sendMessage(obtainMessage(IDevicesFragment.MSG_GET_DEVICE_SUCCESS, result.data))
            }
            // The spinner is cleared on the main thread whether or not the load succeeded.
            runOnMainThread(Runnable {
                if (rootView != null) {
                    val refreshLv = rootView.findViewById<IRefreshListView>(R.id.lv1)
                    refreshLv.setRefreshing(false)
                }
            })
        })
    }


    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val contentView = inflater.inflate(R.layout.fragment_devices, group, false)
        ViewUtil.bind(this, contentView)
        // The empty-state image and text are set through the handler rather than inline;
        // handleMessage reaches them through requireView.
        sendEmptyMessage(IDevicesFragment.MSG_UPDATE_UI)
        contentView.findViewById<IRefreshListView>(R.id.lv1).setDivider(resources.getDrawable(R.color.app_style1_line))
        this.loadDevices(true, contentView)
        // Paired with removeListener in onDestroyView.
        AppApplication.getDeviceNotifier().addListener(this.changeListener)
        contentView.findViewById<IRefreshListView>(R.id.lv1).setOnRefreshListener(object : RefreshListView.OnRefreshListener{
            override fun onRefresh(listView: RefreshListView?) {
                this@DevicesFragment.refresh(false)
            }
        })
        // This fragment becomes the DeviceController callback, so the online and status pushes
        // arrive in onDeviceOnline and onDeviceStatus.
        DeviceController.getInstance(activity).setDeviceCallback(this@DevicesFragment)
        contentView.findViewById<IRefreshListView>(R.id.lv1).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes devices directly.
                val d = this@DevicesFragment.devices!![position]
                // Offline devices show the offline prompt instead of opening a screen.
                if (!d.online) {
                    (this@DevicesFragment.baseActivity as AppNavigationActivity).showDeviceOffline()
                    return
                }
                val intent : Intent
                // Type 16 opens BarbecuesActivity, and every other type opens DeviceInfo2Activity.
                if(d.type==16){
                    intent=Intent(activity,BarbecuesActivity::class.java)
                }else{
                    intent = Intent(activity, DeviceInfo2Activity::class.java)
                    if(d.type==16){
                        intent.setClass(activity,BarbecuesActivity::class.java)
                    }
                }
                // The device goes to the next screen as a Serializable under "device".
                // onActivityResult acts only on request codes 100 and 210, so results for 105
                // cause no action there.
                intent.putExtra("device", d as Serializable)
                this@DevicesFragment.startActivityForResult(intent, 105)
            }
        })
        val emptyIndicate = contentView.findViewById<View>(R.id.empty_rl).findViewById<TextView>(R.id.tv1)
        // Tapping the empty-state text opens the same scanner as the first show.
        emptyIndicate.setOnClickListener(object : SingleClickListener(){
            override fun onSingleClick(view: View?) {
                openScanner()
            }
        })
        return contentView
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView ?.setVisibility(View.VISIBLE)
        navigationView ?.setBackVisibility(View.GONE)
        navigationView ?.setTitle(getString(R.string.mine_devices))
        // The right button gets only the add icon and no title text.
        navigationView ?.setRightButton(null, BitmapFactory.decodeResource(this.resources, R.mipmap.img_add_big))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            // Skipped while the fragment has no view, for example when a push arrives after the
            // view has been destroyed.
            IDevicesFragment.MSG_GET_DEVICE_SUCCESS -> if (this.view != null) {
                val refreshLv = this.requireView().findViewById<IRefreshListView>(R.id.lv1)
                val adapter=refreshLv.adapter
                // The first message creates the adapter over devices; later ones hand it the
                // current list and notify it.
                if(adapter==null){
                    // devices!! holds here because loadDevices sets the field before posting, and
                    // the callbacks return early while it is null.
                    refreshLv.setAdapter(DeviceAdapter(baseActivity,devices!!))
                }else{
                    (adapter as DeviceAdapter).items = devices
                    adapter.notifyDataSetChanged()
                }
                if (this.devices!!.isEmpty()) {
                    this.requireView().findViewById<View>(R.id.empty_rl).visibility=View.VISIBLE
                } else {
                    this.requireView().findViewById<View>(R.id.empty_rl).visibility=View.GONE
                }
            }
            IDevicesFragment.MSG_UPDATE_UI -> {
                val imageRes: Int
                val iv: ImageView
                // Both branches look up the same ImageView; only the image resource depends on the
                // language check.
                if ( DeviceUtils.isChinese(this.activity)) {
                    iv = this.requireView().findViewById<View>(R.id.empty_rl).findViewById<ImageView>(R.id.iv1)
                    imageRes = R.mipmap.img_my_equipment
                } else {
                    iv = this.requireView().findViewById<View>(R.id.empty_rl).findViewById<ImageView>(R.id.iv1)
                    imageRes = R.mipmap.img_my_equipment_en
                }
                iv.setImageResource(imageRes)
                val emptyIndicate = this.requireView().findViewById<View>(R.id.empty_rl).findViewById<TextView>(R.id.tv1)
                emptyIndicate.setText(R.string.add_device)
            }
            else -> {
            }
        }

        // Every message, handled here or not, is also passed to the superclass.
        return super.handleMessage(msg)
    }


    /**
     * requireView throws IllegalStateException when there is no view, so this must only run while
     * the view exists.
     */
    override fun refresh(isRefresh: Boolean) {
        loadDevices(isRefresh,requireView())
    }

    override fun onDevicesChanged() {
        // The reload happens only when the fragment is attached and the network is available;
        // otherwise the change is ignored.
        if (this.activity != null && NetworkUtils.isNetworkAvailable(this.activity!!)) {
            this.refresh(true)
        }
    }

    override fun onFirstShow() {
        super.onFirstShow()
        // The scanner opens as soon as the fragment is shown for the first time.
        openScanner()
    }

    fun openScanner() {
        // Request code 210 is the one onActivityResult routes to the binding flow.
        startActivityForResult(Intent(activity, MipcaActivityCapture::class.java),210)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK are ignored for every request code.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==100) {
                this.refresh(true)
            }else if(requestCode==210){
                // The scanned text is read from the "result" extra. It is null when no data came
                // back and is still passed on as "agent".
                val code = if(data == null)null else data.getStringExtra("result")
                LogUtil.debug(javaClass,"code:$code")
                val intent = Intent(activity,BindDeviceActivity::class.java)
                // A new DeviceType with fixed id and title is built for each scan result.
                val deviceType=DeviceType()
                deviceType._id="m1"
                deviceType.title="device"
                intent.putExtra("deviceType",deviceType as Serializable)
                intent.putExtra("agent",code)
                startActivity(intent)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        AppApplication.getDeviceNotifier().removeListener(this.changeListener)
    }
}
