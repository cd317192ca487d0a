/*
 * Shows one barbecue probe's header readings and a temperature curve covering the last 25 minutes.
 * newInstance puts nodeId and shortNum into the arguments, and onCreate reads them back.
 * onCreateView fills four header views from the probe's property map on the host activity's
 * current device. It then deletes stored TemperatureModel rows older than the window, reloads the
 * rest, converts each value to the chosen unit and passes the series and three time labels to the
 * chart view.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.chat.ChatStyle
import eldano.sinde.baselibrary.chat.STChatView
import eldano.sinde.baselibrary.db.DbQuery

/**
 * Des:温度曲线图
 */
class TemperatureChatFragment : Fragment() {
    private var nodeId = 1
    private var shortNum: Int = 1

    private var cache: HashMap<*, *>? = null

    // Formats a duration in seconds as HH:mm
    private fun formatTime(time: Long): String {
        // Splits the seconds into whole hours and leftover minutes, drops the remaining seconds
        // and pads each part below 10 with a zero; for example, 3725 gives "01:02".
        val hour = time / 3600
        val minute = (time - hour * 3600) / 60
        return (if (hour > 9) "" else "0") + hour + ":" + (if (minute > 9) "" else "0") + minute
    }

    fun clearCache() {
        cache?.clear()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are the keys newInstance writes; arguments is not checked for null, so the
        // fragment must be built with that bundle.
        nodeId = arguments.getInt("type")
        shortNum = arguments.getInt("shortNum")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_temperature_chat, container, false)
        val chatView = v.findViewById(R.id.chatView) as STChatView
        val activity = activity as TemperatureChatActivity
        // The host must be a TemperatureChatActivity with a current device, or the cast or the !!
        // throws.
        val device = activity.currentDevice()!!
        // Probe properties are keyed by nodeId as a string; if absent, the header views keep their
        // layout defaults.
        val prop = device.multiProps[nodeId.toString()] as? Map<*, *>
        if (prop != null) {
            // These casts throw if a key is missing or is not an Int.
            val fNo = prop["fNo"] as Int
            val curr = prop["curr"] as Int
            val deviceUnit = activity.currentDevice()!!.multiProps["unit"] as Int
            // When curr is 0, all four views turn grey and tv2 shows the N/A text; otherwise tv2
            // converts curr using the device's own unit, where 0 selects Celsius.
            if (curr == 0) {
                (v.findViewById(R.id.tv1) as TextView).setTextColor(resources.getColor(R.color.gray_normal))
                (v.findViewById(R.id.tv2) as TextView).setTextColor(resources.getColor(R.color.gray_normal))
                (v.findViewById(R.id.tv3) as TextView).setTextColor(resources.getColor(R.color.gray_normal))
                (v.findViewById(R.id.tv4) as TextView).setTextColor(resources.getColor(R.color.gray_normal))
                (v.findViewById(R.id.tv2) as TextView).text = resources.getText(R.string.grill_na)
            } else {
                (v.findViewById(R.id.tv2) as TextView).text = ((if (deviceUnit == 0) BarbecuesActivity.codeToCelsius(curr) else BarbecuesActivity.codeToFahrenheit(curr)).toString()) + 0x00B0.toChar()
            }
            // When fNo is 0, the views show dashes and the no-preset text and tv3 is hidden.
            // Otherwise tv4 shows fMax, and also -fMin when fType is nonzero, converted with the
            // activity's unit rather than the device's.
            if (fNo == 0) {
                (v.findViewById(R.id.tv1) as TextView).text = "——"
                (v.findViewById(R.id.tv3) as TextView).visibility = View.GONE
                (v.findViewById(R.id.tv4) as TextView).text = resources.getText(R.string.grill_no_preset)
            } else {
                val fName = prop["fName"] as? String
                (v.findViewById(R.id.tv1) as TextView).text = fName
                val fType = prop["fType"] as Int
                val fMax = prop["fMax"] as Int
                val fMin = prop["fMin"] as Int
                if (fType != 0) {
                    (v.findViewById(R.id.tv4) as TextView).text = ((if (activity.temperatureUnit() == 0) BarbecuesActivity.codeToCelsius(fMax) else BarbecuesActivity.codeToFahrenheit(fMax)).toString()) + '-'.toString() + (if (activity.temperatureUnit() == 0) BarbecuesActivity.codeToCelsius(fMin) else BarbecuesActivity.codeToFahrenheit(fMin)) + 0x00B0.toChar()
                } else {
                    (v.findViewById(R.id.tv4) as TextView).text = ((if (activity.temperatureUnit() == 0) BarbecuesActivity.codeToCelsius(fMax) else BarbecuesActivity.codeToFahrenheit(fMax)).toString()) + 0x00B0.toChar()
                }
            }
        }
        // The time of this single row is taken as the newest reading.
        val models = AppContext.getInstance().database().query(DbQuery.from(TemperatureModel::class.java).where("nodeId", "=", nodeId).and("shortNum", "=", shortNum).orderBy("time", true).limit(1)) as List<TemperatureModel>
        if (models.size > 0) {
            val currentTime = models[0].time!!
            // The window is 1500 seconds, so a newest time of 10000 gives a startTime of 8500.
            val startTime = currentTime - (25 * 60).toLong()
            AppContext.getInstance().database().execute("delete from TemperatureModel where time < " + startTime + " and nodeId = " + nodeId + " and shortNum = " + shortNum)
            val lists = AppContext.getInstance().database().query(DbQuery.from(TemperatureModel::class.java).where("time", ">=", startTime).and("nodeId", "=", nodeId).and("shortNum", "=", shortNum).orderBy("time", false)) as List<TemperatureModel>
            // With exactly one row, the chart keeps its previous style; the empty style is set
            // only when no row exists.
            if (lists.size > 1) {
                val endTime = lists[lists.size - 1].time!!
                val start = (lists[0].time)!!
                val x = ArrayList<String>()
                val y = HashMap<String, List<Int>>()
                val y1 = ArrayList<Int>()
                for (m in lists) {
                    y1.add(if (activity.temperatureUnit() == 0) BarbecuesActivity.codeToCelsius(m.value!!) else BarbecuesActivity.codeToFahrenheit(m.value!!))
                }
                // The labels sit at one, two and three thirds of the span; 8500 to 10000 gives
                // 02:30, 02:38 and 02:46.
                val d = (endTime - start) / 3
                x.add(formatTime(start + d))
                x.add(formatTime(start + d * 2))
                x.add(formatTime(start + d * 3))
                y.put("1", y1)
                chatView.setStyle(ChatStyle(2, x, y))
            }
        } else {
            chatView.setStyle(ChatStyle(2, ArrayList<Any>(), HashMap<Any, Any>()))
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object Factory {
        fun newInstance(nodeId: Int, shortNum: Int): TemperatureChatFragment {
            val fragment = TemperatureChatFragment()
            val bundle = Bundle()
            // onCreate reads the nodeId back from this "type" key.
            bundle.putInt("type", nodeId)
            bundle.putInt("shortNum", shortNum)
            fragment.arguments = bundle
            return fragment
        }

    }
}
