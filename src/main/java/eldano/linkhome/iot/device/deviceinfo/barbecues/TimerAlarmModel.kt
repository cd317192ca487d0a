/*
 * Stores a barbecue temperature alert message for one probe, identified by shortNum and nodeId.
 * The constructor turns the Int node id into a String, unlike TemperatureModel.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import eldano.sinde.baselibrary.db.DbField
import eldano.sinde.baselibrary.db.DbTable
import java.io.Serializable

/**
 * 烤肉温控提醒表
 */
@DbTable(table = "TimerAlarmModel")
class TimerAlarmModel : Serializable {
    @DbField
    var shortNum: Int? = null
    @DbField
    var nodeId: String? = null//节点id
    @DbField
    var msg: String? = null

    constructor()
    constructor(shortNum: Int, nodeId: Int, msg: String) {
        this.shortNum = shortNum
        this.nodeId = nodeId.toString()
        this.msg = msg
    }
}
