/*
 * Handles the local alarm broadcast by logging its action and opening a GrillAlarmDialog. It
 * forwards only type, nodeId, remark, shortNumber and deviceType, so the dialog uses its defaults
 * for temperature, unit, presetName, fType and fNo.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eldano.linkhome.iot.AppApplication
import eldano.sinde.baselibrary.utility.LogUtil

class GrillLocalAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        LogUtil.log(this.javaClass, "action:" + intent.action)
        val activity = AppApplication.getInstance().topActivity
        val nodeId = intent.getStringExtra("nodeId")
        val type = intent.getIntExtra("type",1)
        if (activity != null && activity is GrillAlarmDialog) {
            // 已显示的报警弹窗只读取其类型，不做其他处理，下面仍会重新打开弹窗
            if (activity.nodeId == null || activity.nodeId.equals(nodeId)) {
                activity.type
            }
        }
        // A new dialog is launched even when one is already on top.
        startAlarmDialog(
                context,
                type,
                nodeId, intent.getStringExtra("remark"), intent.getIntExtra("shortNumber", 1),
                intent.getIntExtra("deviceType", 1))
    }

    /**
     *
     * @param type 报警类型，3 为计时器报警
     */
    private fun startAlarmDialog(context: Context, type : Int, nodeId: String?, msg: String?, shortNumber: Int, deviceType: Int) {
        val intent = Intent(context, GrillAlarmDialog::class.java)
        // Required because a receiver's context is not an Activity, and starting an activity from
        // such a context needs a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("type", type)
        intent.putExtra("nodeId", nodeId)
        intent.putExtra("remark", msg)
        intent.putExtra("shortNumber", shortNumber)
        intent.putExtra("deviceType", deviceType)
        context.startActivity(intent)
    }
}
