/*
 * Holds one message record (short number, type, title, text, timestamp and checked flag),
 * annotated for the MessageModel table and Serializable.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import eldano.sinde.baselibrary.db.DbField
import eldano.sinde.baselibrary.db.DbTable

import java.io.Serializable

@DbTable(table = "MessageModel")
class MessageModel : Serializable{
    @DbField
    var shortNum: Int? = null

    @DbField
    var type: Int? = null

    @DbField
    var title: String? = null

    @DbField
    var msg: String? = null

    @DbField
    var time: Long? = null

    @DbField
    var isChecked: Int? = null

    constructor()

    /**
     * Only shortNum is non-null here, and the checked argument is stored in isChecked.
     */
    constructor(shortNum: Int, type: Int?, title: String?, msg: String?, time: Long?, checked: Int?) {
        this.shortNum = shortNum
        this.type = type
        this.title = title
        this.msg = msg
        this.time = time
        isChecked = checked
    }
}
