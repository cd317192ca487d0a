/*
 * Runs one screen in two modes, chosen by the "flag" intent extra: 0 registers an account from an
 * email and two password fields, and any other value requests a password reset from the email
 * alone. onCreate sets the mode, title, visible rows and country, and resetPassword and the
 * register success callback later read that state. The submit tap checks READ_PHONE_STATE, then
 * runs register (checkInput, buildRegisterJson, request to regPath2) or resetPassword (request to
 * resetPath2). Each request posts 65538 when it starts and 65543 when it succeeds or fails.
 */
package eldano.linkhome.iot.register

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.R
import eldano.linkhome.iot.login.ILoginActivity.ClearIconWatcher
import eldano.linkhome.iot.mine.model.User
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.OnClick
import org.json.JSONObject
import java.util.Calendar

/**
 * @describe 邮箱注册及重置密码页面
 */
class RegisterEmailActivity : IRegisterActivity() {

    /**
     * No message code is handled here, because the when has only an empty else, so every message
     * returns false and is left unconsumed by this callback.
     */
    override fun handleMessage(msg: Message): Boolean {
        when(msg.what) {
            else -> {}
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_email)
        // A missing extra defaults to 0, which is registration mode.
        flag = intent.getIntExtra("flag", 0)
        ActivityUtils.setStatusBar(this)
        ActivityUtils.init(this)
        // Each watcher gets the delete icon for its own field, and onClick uses the same icons to
        // empty those fields.
        findViewById<EditText>(R.id.user_name).addTextChangedListener(ClearIconWatcher(findViewById(R.id.phoneDeleteIV)))
        findViewById<EditText>(R.id.yzm_code).addTextChangedListener(ClearIconWatcher(findViewById(R.id.codeDeleteIV)))
        findViewById<EditText>(R.id.psw).addTextChangedListener(ClearIconWatcher(findViewById(R.id.passwordDeleteIV)))
        // These defaults stay in registration mode; in reset mode a saved user's country replaces
        // them.
        country.code = 86
        country.name = getString(R.string.china)
        if (flag == 0) {
            navigationView.setTitle(getString(R.string.register_account))
            findViewById<TextView>(R.id.tv1).text = getString(R.string.create_account)
        } else {
            navigationView.setTitle(getString(R.string.reset_password))
            findViewById<TextView>(R.id.tv1).text = getString(R.string.reset_password)
            // With both password rows hidden, resetPassword reads only the email field.
            findViewById<RelativeLayout>(R.id.passwordRL1).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.passwordRL2).visibility = View.GONE
            // With no saved user, the email stays empty and the country keeps the defaults set
            // above.
            val user = AppContext.getInstance().user
            if (user != null) {
                findViewById<EditText>(R.id.user_name).setText(user.userId)
                country.name = user.countryName
                country.code = user.countryCode
            }
        }
    }


    /**
     * The OnClick annotation wires these four ids; each delete icon empties only its own field.
     */
    @OnClick(ids = [R.id.rl1, R.id.passwordDeleteIV, R.id.codeDeleteIV, R.id.phoneDeleteIV])
    fun onClick(v: View) = when (v.id) {
        com.t2tmall.iot.R.id.phoneDeleteIV -> {
            findViewById<EditText>(R.id.user_name).setText("")
        }
        com.t2tmall.iot.R.id.codeDeleteIV -> {
            findViewById<EditText>(R.id.yzm_code).setText("")
        }
        com.t2tmall.iot.R.id.passwordDeleteIV -> {
            findViewById<EditText>(R.id.psw).setText("")
        }
        com.t2tmall.iot.R.id.rl1 -> {
            // Without the permission the tap only requests it, so nothing is submitted until the
            // user taps again.
            if (DeviceUtils.hasPermission(Manifest.permission.READ_PHONE_STATE, this@RegisterEmailActivity)) {
                if (flag == 0) {
                    register()
                } else {
                    resetPassword()
                }
            } else {
                DeviceUtils.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), this)
            }
        }
        else -> {
        }
    }

    override fun checkInput(): Boolean {
        var errMsg = ""
        // The trailing () calls the lambda at once, so valid is a Boolean, and each false branch
        // sets the captured errMsg.
        var valid =  {
            val email = findViewById<EditText>(R.id.user_name).text.toString()
            if (email.isNotEmpty()) {
                val password = findViewById<EditText>(R.id.yzm_code).text.toString()
                // An empty yzm_code and an empty psw both give the same input_password message.
                if (password.isNotEmpty()) {
                    val passwordRepeat = findViewById<EditText>(R.id.psw).text.toString()
                    if (passwordRepeat.isNotEmpty()) {
                        // For example, yzm_code "x1" with psw "x2" passes every emptiness check
                        // and fails here with input_two_password_different.
                        if (password == passwordRepeat) {
                            true
                        } else {
                            errMsg = getString(R.string.input_two_password_different)
                            false
                        }
                    } else {
                        errMsg = getString(R.string.input_password)
                        false
                    }
                } else {
                    errMsg = getString(R.string.input_password)
                    false
                }
            } else {
                errMsg = getString(R.string.input_email)
                false
            }
        }()
        // errMsg is non-empty whenever valid is false, because every false branch assigns it.
        if (!valid) { // 发送提示信息。
            // 65539 carries the error text as its obj; returning false keeps register from sending
            // any request.
            val msg = getHandler().obtainMessage(65539, errMsg)
            sendMessage(msg)
        }
        return valid
    }


    override fun buildRegisterJson() : JSONObject {
        val root = JSONObject()
        try {
            val email = findViewById<EditText>(R.id.user_name).text.toString()
            val password = findViewById<EditText>(R.id.yzm_code).text.toString()
            val passwordRepeat = findViewById<EditText>(R.id.psw).text.toString()
            // The timezone sent is the ID of the default zone of a Calendar set to the current
            // time.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val tz = calendar.timeZone
            var tid = tz.id
            root.put("email", email)
            root.put("password", password)
            root.put("password2", passwordRepeat)
            // platform 2 and ext "86" are sent unchanged with every registration, whatever country
            // is selected.
            root.put("platform", 2)
            root.put("deviceId", DeviceUtils.getDeviceId(this))
            root.put("timezone", tid)
            root.put("ext", "86")

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return root
    }


    override fun register() {
        if (checkInput()) {
            var root = buildRegisterJson()
            // The callbacks run in the order start, success, failure; the start callback posts
            // 65538 with the register_now text.
            AppContext.getInstance().request(
                    ApiPaths.getApiUrl(ApiPaths.regPath2)!!, root.toString(),
                    String::class.java, false,
                    {  sendMessage(obtainMessage(65538, getString(R.string.register_now))); },
                    { result, _ ->
                        var user = User()
                        // The email from the request body is stored as userId, with the country
                        // the request sends. The rest of User keeps its defaults.
                        user.userId= root.getString("email")
                        user.countryCode = country.code
                        user.countryName = country.name
                        // The saved user is what onCreate in reset mode later reads to prefill the
                        // email and country.
                        AppContext.getInstance().saveUser(user)
                        sendEmptyMessage(65543)
                        // The dialog is posted rather than shown directly; only its button sets
                        // RESULT_OK and finishes, so the caller sees success only after the user
                        // confirms.
                        post {
                            val dialog = MessageDialog2(this)
                            dialog.setMessage(getString(R.string.register_success))
                            dialog.setPositiveButton(getString(R.string.sure)) {
                                dialog.dismiss()
                                setResult(Activity.RESULT_OK)
                                finish()
                            }
                            dialog.show()
                        }
                    },
                    { status, message, url ->
                        sendEmptyMessage(65543)
                        // The failure text comes from the request's message argument, shown after
                        // 65543.
                        showToast(message.toString())
                    }
            )
        }
    }



    /**
     * Reset mode does not call checkInput, because only the email row is visible, so a non-empty
     * email is the only check.
     */
    override fun resetPassword() {
        val email = findViewById<EditText>(R.id.user_name).text.toString()
        if (email.isEmpty()) {
            val msg = getHandler().obtainMessage(65539, getString(R.string.input_email))
            sendMessage(msg)
            return
        }
        try {
            val root = JSONObject()
            root.put("email", email)
            AppContext.getInstance().request(
                    ApiPaths.getApiUrl(ApiPaths.resetPath2)!!, root.toString(),
                    String::class.java, false,
                    {  sendMessage(obtainMessage(65538, getString(R.string.register_now))); },
                    { result, _ ->
                        sendMessage(obtainMessage(65539, getString(R.string.reset_success)))
                        sendEmptyMessage(65543)
                        setResult(Activity.RESULT_OK)
                        finish()
                    },
                    { status, message, url ->
                        sendEmptyMessage(65543)
                        showToast(message.toString())
                    }
            )
        } catch (e: Exception) {
            // An exception while building the body or starting the request is printed and the
            // method simply returns.
            e.printStackTrace()
        }
    }

}
