/*
 * Lists the alarm history rows that GrillAlarmDialog saved for one grill, selected by the shortNum
 * extra and ordered by time. MessageAdapter draws each MessageModel by its type and offers a swipe
 * action labelled delete. That action removes the row from the database and from the adapter list,
 * then refreshes the list.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.BaseListAdapter
import eldano.sinde.baselibrary.db.DbQuery
import eldano.sinde.baselibrary.utility.DateUtil

class GrillMessageActivity : AppNavigationActivity() {

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.grill_triggered_alarm))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grill_message)

        loadMessages()
    }



    private fun loadMessages() {
        // GrillAlarmDialog supplies this extra from its shortNumber; when it is missing, 0 is
        // used.
        val shortNum = intent.getIntExtra("shortNum", 0)

        val messages = AppContext.getInstance().database().query(DbQuery.from(MessageModel::class.java).where("shortNum", "=", shortNum).orderBy("time", true))
        findViewById<ListView>(R.id.lv1).adapter = MessageAdapter(this, messages)
    }

    inner class MessageAdapter : BaseListAdapter<MessageModel> {

        constructor(context: Context, data: MutableList<MessageModel>) : super(context, data)


        /**
         * Rows are matched on time alone, so every stored row with this exact timestamp is
         * deleted, whatever its shortNum. A database exception is only printed, and the item is
         * still removed from the list.
         */
        private fun deleteMessage(bean: MessageModel) {
            try {
                AppContext.getInstance().database().execute("delete from MessageModel where time = " + bean.time!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            items.remove(bean)
            notifyDataSetChanged()
        }

        override fun createItemView(position: Int, view: View?, parent: ViewGroup?): View {
            var convertView = view
            if (convertView == null) {
                // The ViewHolder's init stores itself as the view's tag, which the cast below
                // depends on.
                convertView = inflater.inflate(R.layout.adapter_grill_message, null)
                ViewHolder(convertView)
            }

            val holder = convertView!!.tag as ViewHolder
            val bean = items[position]
            // Types 1 and 2 render the same way: probe number plus the saved message. Any other
            // stored type (in practice type 3, since type 4 is never saved) shows the timer-ended
            // title with the message as detail.
            when(bean.type) {
                1-> {
                    holder.titleView.text = "${resources.getString(R.string.grill_probe)}#${bean.title} ${bean.msg ?: ""}"
                    holder.detailView.text = resources.getString(R.string.grill_temperature_reached_set_value)
                }
                2 -> {
                    holder.titleView.text = "${resources.getString(R.string.grill_probe)}#${bean.title} ${bean.msg ?: ""}"
                    holder.detailView.text = resources.getString(R.string.grill_temperature_reached_set_value)
                }
                else -> {
                    holder.titleView.text = "${resources.getString(R.string.grill_probe)}#${bean.title} ${resources.getString(R.string.grill_timer_ended)}"
                    holder.detailView.text = bean.msg
                }
            }

            // Rows whose isChecked is 1 hide rowLayout; any other value shows it.
            holder.rowLayout.visibility = if (bean.isChecked == 1) View.GONE else View.VISIBLE

            // time must be non-null here, as it also is in deleteMessage.
            holder.timeView.text = DateUtil.format(bean.time!!, "HH:mm")

            return convertView
        }

        /**
         * Only direction 0 deletes; any other direction is ignored.
         */
        override fun onItemChanged(section: Int, position: Int, direction: Int) {
            val bean = items[position]
            if (direction == 0) {
                deleteMessage(bean)
            }
        }

        override fun getRightTexts(section: Int, position: Int): Array<String>? {
            // Only items of view type 0 get the delete action; any other type gets none.
            if (getItemViewType(position) == 0) {
                return arrayOf(getString(R.string.delete))
            }
            return null
        }

        override fun getLeftHeight(section: Int, position: Int): Int {
            return 100
        }

        override fun getRightTextSize(section: Int, position: Int): Float {
            return 16f
        }

        /**
         * Caches the four row views once per inflated row so later rebinds skip findViewById.
         */
        inner class ViewHolder(view: View) {
            val titleView = view.findViewById<TextView>(com.t2tmall.iot.R.id.tv1)
            val detailView = view.findViewById<TextView>(com.t2tmall.iot.R.id.tv2)
            val timeView = view.findViewById<TextView>(com.t2tmall.iot.R.id.tv3)
            val rowLayout = view.findViewById<RelativeLayout>(com.t2tmall.iot.R.id.rl1)

            init {
                view.tag = this
            }

        }
    }
}
