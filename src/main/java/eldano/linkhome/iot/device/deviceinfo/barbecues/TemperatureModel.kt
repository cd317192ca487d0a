package eldano.linkhome.iot.device.deviceinfo.barbecues

import eldano.sinde.baselibrary.db.DbField
import eldano.sinde.baselibrary.db.DbTable
import java.io.Serializable

/**
 * Each row is one probe reading; nodeId matches the chart fragment's nodeId, and time is in seconds.
 */
@DbTable(table = "TemperatureModel")
class TemperatureModel : Serializable {
    @DbField
    var shortNum: Int? = null
    @DbField
    var nodeId: Int? = null
    @DbField
    var time: Long? = null
    @DbField
    var value: Int? = null

    constructor()
    constructor(shortNum: Int, nodeId: Int, time: Long, value: Int) {
        this.shortNum = shortNum
        this.nodeId = nodeId
        this.time = time
        this.value = value
    }
}
