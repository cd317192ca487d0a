package eldano.linkhome.iot.mine.model

import java.io.Serializable

/**
 * The signed-in account as the platform returns it on login, plus what the app adds itself
 * (password, country, timezone). Kept across starts by AppContext.
 */
class User : Serializable {
    var userId: String? = null
    var password: String? = null
    var token: String? = null
    var mobile: String? = null
    var email: String? = null
    var email_verified: Boolean? = null
    var countryCode: Int = 0
    var countryName: String? = null
    var timezone: String? = null
    /** The gesture (second) password; null when none is set. */
    var twoLevel: String? = null
    var wrapMutilDevices: Boolean = false

    companion object {
        private const val serialVersionUID = 1L
    }
}
