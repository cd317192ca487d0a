package eldano.linkhome.iot.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import org.json.JSONObject

/**
 * Base of the login screens: the steps they implement, the selected country and its pick from
 * CountrySelectActivity (request 102, extras `code` and `name`).
 */
abstract class ILoginActivity : AppNavigationActivity() {

    val country = Country()

    /** Checks the input and shows what is missing; true when the login may be sent. */
    abstract fun checkInput(): Boolean

    abstract fun buildLoginJson(): JSONObject

    abstract fun login()

    /** Opens RegisterEmailActivity: flag 0 registers, 1 resets the password. */
    abstract fun startRegisterOrForgot(flag: Int)

    /** Email login takes an email address as account; otherwise a phone number. */
    open fun isEmailLogin(): Boolean = true

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        findViewById<EditText>(R.id.user_name)?.inputType = if (isEmailLogin())
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS else InputType.TYPE_CLASS_PHONE
        findViewById<TextView>(R.id.countryTV)?.text = country.name
        findViewById<View>(R.id.phoneLoginID)?.visibility = if (isEmailLogin()) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 102 && resultCode == Activity.RESULT_OK && data != null) {
            country.code = data.getIntExtra("code", country.code)
            country.name = data.getStringExtra("name")
            findViewById<TextView>(R.id.countryTV)?.text = country.name
        }
    }

    class Country(var code: Int = 86, var name: String? = null)

    /**
     * Shows the clear icon while the watched field has text.
     */
    class ClearIconWatcher(private val icon: ImageView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            icon.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }
}
