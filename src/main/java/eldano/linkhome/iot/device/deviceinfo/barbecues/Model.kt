package eldano.linkhome.iot.device.deviceinfo.barbecues

import java.io.Serializable

/**
 * A temperature alarm preset as the platform lists it. fMax and fMin are device temperature codes
 * (see BarbecuesActivity.celsiusToCode); fType 0 uses only fMax, other types the range fMin..fMax.
 * selected is the pick made on SelectTemperatureAlarmActivity.
 */
class Model(
    var fNo: Int = 0,
    var fType: Int = 0,
    var name: String? = null,
    var fMax: Int = 0,
    var fMin: Int = 0,
    var selected: Boolean = false
) : Serializable
