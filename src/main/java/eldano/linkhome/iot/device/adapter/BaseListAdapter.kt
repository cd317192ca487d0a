/*
 * A list adapter that inflates a switch row layout for each item and reports one item per
 * position, with the position doubling as the item id. Each newly inflated row gets a
 * SwitchHolder, which stores itself in the view's tag so recycled rows can be recognised. getView
 * records that holder in currentHolder, which subclasses can read after calling it.
 */
package eldano.linkhome.iot.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.components.STSwitch

/**
 * getView here only inflates or reuses a row and records its holder; filling the icon, title and
 * switch is left to subclasses.
 */
open class BaseListAdapter<T>(context: Context, data: List<T>) : BaseAdapter() {
    protected val context: Context = context
    protected var data: List<T> = ArrayList<T>()
    /**
     * 最近一次 getView 返回的视图的 holder
     */
    protected var currentHolder: BaseListAdapter<T>.SwitchHolder? = null
        private set

    init {
        this.data = data
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * A position outside the list throws from the list access rather than returning null, despite
     * the nullable return type.
     */
    override fun getItem(position: Int): T? {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        // Only freshly inflated rows get a holder; recycled views already carry one in their tag,
        // so the cast below expects every convertView to have come from this method.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                .inflate(R.layout.adapter_simple_switch, null)
            // holder 在构造时把自己设为视图的 tag
            SwitchHolder(convertView)
        }


        // This is overwritten on every call, so it refers to whichever row was laid out last, not
        // to a particular position.
        currentHolder = convertView.tag as BaseListAdapter<T>.SwitchHolder?

        return convertView
    }


    inner class SwitchHolder(view: View) {
        var icon: ImageView
            private set
        var titleView: TextView?
            private set
        var toggle: STSwitch
            private set

        /**
         * The tag assignment is the step getView depends on to find the holder again for a
         * recycled view.
         */
        init {
            titleView = view.findViewById(com.t2tmall.iot.R.id.tv1)
            icon = view.findViewById(com.t2tmall.iot.R.id.iv1)
            toggle = view.findViewById(com.t2tmall.iot.R.id.sw1)
            view.tag = this
        }
    }


}
