package eldano.linkhome.iot.register

import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.login.ILoginActivity
import org.json.JSONObject

/**
 * Base of the register / reset-password screen: flag 0 registers, 1 resets.
 */
abstract class IRegisterActivity : AppNavigationActivity() {

    var flag = 0

    val country = ILoginActivity.Country()

    /** Checks the input and shows what is wrong; true when the request may be sent. */
    abstract fun checkInput(): Boolean

    abstract fun buildRegisterJson(): JSONObject

    abstract fun register()

    abstract fun resetPassword()
}
