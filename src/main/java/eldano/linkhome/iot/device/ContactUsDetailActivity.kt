/*
 * Shows the customer-service contact channels for one platform, chosen by the "type" intent extra,
 * for the agent of the device passed in the intent. onCreate reads the type and device, sets the
 * notice text for that type and then calls loadData. loadData runs LoadTask on the TaskExecutor.
 * LoadTask posts the agent and type, stores the returned list in models and binds a ContactAdapter
 * to the list view on the main thread. The adapter reads the activity's type to label each row,
 * and a click on a row copies its channel to the clipboard.
 */
package eldano.linkhome.iot.device

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.BaseListAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor
import java.io.Serializable
import java.util.ArrayList
import org.json.JSONObject

class ContactUsDetailActivity : AppNavigationActivity() {

    /**
     * Set from the "device" extra in onCreate; LoadTask dereferences it with !!, so a missing or
     * non-Device extra throws inside the task.
     */
    var device: Device? = null
        private set
    /**
     * Replaced as a whole by LoadTask with the server result, and handed to the adapter when it is
     * built.
     */
    var models: List<Model> = ArrayList()

    /**
     * Expected to be one of "WX", "TW", "QQ", "GO" or "FB"; it stays "QQ" only until onCreate
     * overwrites it.
     */
    var type = "QQ"
        private set

    private fun loadData() {
        TaskExecutor.getInstance().execute(LoadTask(this))
    }

    override fun setupNavigation(view: NavigationView?) {
        // Each known code picks a title string; any other code leaves the title unset, because the
        // when has no else branch.
        when (type) {
            "WX" -> view!!.setTitle(getString(R.string.patLight_wechat_customer_service))
            "TW" -> view!!.setTitle(getString(R.string.patLight_twitter_customer_service))
            "QQ" -> view!!.setTitle(getString(R.string.patLight_qq_customer_service))
            "GO" -> view!!.setTitle(getString(R.string.patLight_google_customer_service))
            "FB" -> view!!.setTitle(getString(R.string.patLight_facebook_customer_service))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "type" extra must be present, or !! throws; it is read before the notice text and
        // LoadTask use it.
        type = intent.getStringExtra("type")!!
        device = intent.getSerializableExtra("device") as? Device
        setContentView(R.layout.activity_contact_us_detail)

        when (type) {
            "WX" -> findViewById<TextView>(R.id.noticeTV).text = getString(R.string.patLight_contact_us_detail_wechat_info)
            "TW" -> findViewById<TextView>(R.id.noticeTV).text = getString(R.string.patLight_contact_us_detail_twitter_info)
            "QQ" -> findViewById<TextView>(R.id.noticeTV).text = getString(R.string.patLight_contact_us_detail_qq_info)
            "GO" -> findViewById<TextView>(R.id.noticeTV).text = getString(R.string.patLight_contact_us_detail_google_info)
            "FB" -> findViewById<TextView>(R.id.noticeTV).text = getString(R.string.patLight_contact_us_detail_facebook_info)
        }
        // Called last, so the device and type that LoadTask reads are already set.
        loadData()
    }



    // Requests the service channels for the device's agent and shows them in the list.
    private class LoadTask constructor(private val activity: ContactUsDetailActivity) : Runnable {
        override fun run() {
            val json = JSONObject()
            json.put("agent", activity.device!!.agent)
            json.put("type", activity.type)

            // The API URL for this path must resolve to non-null, or the task throws before any
            // request is sent.
            val url = ApiPaths.getApiUrl(ApiPaths.appSupportPath2)!!
            // The request body carries the device's agent and the current type. A failed request
            // leaves the list empty and shows the error.
            AppContext.getInstance().request(url, json.toString(), Model::class.java, true, null, { result, map ->
                activity.models = result as List<Model>
                // The ListView is touched only on the main thread, as Android requires, so the
                // binding is posted there.
                activity.runOnMainThread(Runnable {
                    val adapter = ContactAdapter(activity, activity.models)
                    val listView = activity.findViewById<ListView>(R.id.lv1)
                    listView.adapter = adapter
                })
            }) { _, errorMsg, _ -> AppApplication.getInstance().showToast(String.format(activity.getString(R.string.error_msg), errorMsg)) }
        }
    }

    /**
     * One contact entry; the adapter shown here reads only channel.
     */
    data class Model(var icon: Int? = null, var title: String? = null, var suTitle: String? = null
                     , var channel: String? = null) : Serializable {
    }

    private class ContactAdapter internal constructor(context: Context, data: List<Model>) : BaseListAdapter<Model, Any>(context, data) {

        /**
         * Starts from the WeChat label, so an unknown type falls back to it; the cast requires the
         * adapter's context to be this activity.
         */
        private fun serviceName(): String {
            var name = context.getString(R.string.patLight_wechat_customer_service)
            val type = (context as ContactUsDetailActivity).type
            when (type) {
                "WX" -> name = context.getString(R.string.patLight_wechat_customer_service)
                "TW" -> name = context.getString(R.string.patLight_twitter_customer_service)
                "QQ" -> name = context.getString(R.string.patLight_qq_customer_service)
                "GO" -> name = context.getString(R.string.patLight_google_customer_service)
                "FB" -> name = context.getString(R.string.patLight_facebook_customer_service)
            }
            return name
        }

        /**
         * An unknown type falls back to the Facebook label.
         */
        private fun channelName(): String {
            var name = context.getString(R.string.facebook)
            val type = (context as ContactUsDetailActivity).type
            when (type) {
                "WX" -> name = context.getString(R.string.wechat)
                "TW" -> name = context.getString(R.string.twitter)
                "QQ" -> name = context.getString(R.string.qq)
                "GO" -> name = context.getString(R.string.google)
                "FB" -> name = context.getString(R.string.facebook)
            }
            return name
        }

        override fun getItemView(position: Int, v: View?, parent: ViewGroup?): View {
            var convertView = v
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_contact_detail, null)
                mPHolder = BaseViewHolder(convertView)
            }

            // The holder is read back from the view's tag on every call, whether the view was just
            // inflated or recycled.
            mPHolder = convertView!!.tag as BaseViewHolder
            val model = getItem(position)
            // Rows are numbered from 1; for type "QQ", position 0 shows the QQ service label
            // followed by "1".
            mPHolder.tv1.text = serviceName() + (position + 1)
            // Shows the platform label, a colon and the channel; a null channel is printed as
            // "null" by string concatenation.
            mPHolder.tv2.text = channelName() + ":" + model.channel

            // Copies the channel text to the clipboard, then sends a message with what 65539 and
            // the copy-success text to the activity's handler.
            mPHolder.clickView.setOnClickListener {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.text = model.channel

                val activity = context as ContactUsDetailActivity
                val handler = activity.handler
                handler.sendMessage(handler.obtainMessage(65539, context.getString(R.string.copy_success)))
            }

            return convertView
        }

    }

}
