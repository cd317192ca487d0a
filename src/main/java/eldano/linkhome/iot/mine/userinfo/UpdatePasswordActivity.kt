/*
 * Lets the signed-in user change their password. Two fields with clear icons and one shared
 * show/hide toggle feed updatePassword, which posts the change and, on success, stores the new
 * password locally. Setup runs through handler messages: onCreate sends 65536 to decide whether
 * the old-password row is shown and 65537 to set how both fields display text. handleMessage
 * applies both, and annotated click handling routes taps to the toggle, submit and clear actions.
 */
package eldano.linkhome.iot.mine.userinfo

import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import org.json.JSONObject

class UpdatePasswordActivity : AppNavigationActivity() {

    /**
     * Flipped on every 65537 message; onCreate sends one, so it goes from false to true and both
     * fields first show plain text.
     */
    private var passwordVisible: Boolean = false

    @FindById(id = R.id.et1)
    private var oldPasswordEdit: EditText? = null

    @FindById(id = R.id.et2)
    var newPasswordEdit: EditText? = null

    @FindById(id = R.id.iv1)
    var clearOldIcon:ImageView ?= null

    @FindById(id = R.id.iv2)
    var clearNewIcon:ImageView ?= null

    @FindById(id = R.id.iv3)
    var togglePasswordIcon:ImageView ?= null

    @FindById(id = R.id.oldPasswordLL1)
    var oldPasswordLayout: LinearLayout? = null

    /**
     * The old password is required only while its row is visible. For an account whose stored
     * password has the third-party marker, an empty old password passes and "oldPwd" is left out
     * of the body.
     */
    private fun updatePassword() {
        val oldPassword = oldPasswordEdit!!.text.toString()
        val newPassword = newPasswordEdit!!.text.toString()

        if (TextUtils.isEmpty(oldPassword) && oldPasswordLayout != null && oldPasswordLayout!!.visibility == View.VISIBLE) {
            sendMessage(obtainMessage(65539, getString(R.string.input_old_password)))
            return
        }

        if (TextUtils.isEmpty(newPassword)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_new_password)))
            return
        }
        // pwd1 and pwd2 both carry the same value because the screen has a single new-password
        // field.
        val postObj = JSONObject()
        if (!TextUtils.isEmpty(oldPassword)) {
            postObj.put("oldPwd", oldPassword)
        }

        val currentUser = AppContext.getInstance().user

        // The current user's userId is sent under the "email" key.
        postObj.put("email",currentUser?.userId)
        postObj.put("pwd1", newPassword)
        postObj.put("pwd2", newPassword)

        AppContext.getInstance().request(ApiPaths.getApiUrl(ApiPaths.changePwdPath2)!!, postObj.toString(), String::class.java, false,
                { } ,{_, _ ->
                    val refreshedUser = AppContext.getInstance().user
                    refreshedUser?.password = newPassword
                    AppContext.getInstance().saveUser(refreshedUser)
                    finish()
                },{ _, errorMsg, _ -> AppApplication.getInstance().showToast(String.format(getString(R.string.error_msg), errorMsg))}
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        ActivityUtils.init(this)
        // In order: 65536 sets the old-password row's visibility, then 65537 flips passwordVisible
        // from false to true and sets both input types.
        sendEmptyMessage(65536)
        sendEmptyMessage(65537)
        oldPasswordEdit!!.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon tracks whether the field has text. Typing one character shows it,
                // and deleting that character hides it again.
                clearOldIcon!!.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
            }

        })

        newPasswordEdit!!.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                clearNewIcon!!.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE

            }
        })
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.update_password))
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            65536 -> {
                //回显 ---> 第三方用户在修改密码初始化进来与第三方账号无关的字样
                val currentUser = AppContext.getInstance().user
                val pwd = currentUser?.password
                // A stored password containing "thirdPlatform," marks a third-party account, so
                // the old-password row is hidden and updatePassword skips that check.
                if (pwd!!.contains("thirdPlatform,")) {
                    oldPasswordLayout!!.visibility = View.GONE
                } else {
                    oldPasswordLayout!!.visibility = View.VISIBLE
                }

            }
            65537 -> {
                //显示**
                passwordVisible = !passwordVisible
                val inputType: Int
                if(passwordVisible){
                    togglePasswordIcon!!.setImageResource(R.mipmap.img_choiced)
                    // The same inputType is later applied to both fields. For example, with
                    // passwordVisible true, both become TYPE_CLASS_TEXT or
                    // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    oldPasswordEdit!!.inputType = inputType
                }else{
                    togglePasswordIcon!!.setImageResource(R.mipmap.img_unchoice)
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    oldPasswordEdit!!.inputType = inputType
                }
                newPasswordEdit!!.inputType = inputType
            }
        }
        // Every message code is passed on to the superclass, including the two handled here.
        return super.handleMessage(msg)
    }

    @OnClick(ids = [R.id.rl1, R.id.tv3, R.id.iv1, R.id.iv2])
    fun onClick(view: View) {
        when (view.id) {
            R.id.rl1 -> {
                // The rl1 row toggles visibility through the same message used for the initial
                // setup, so each tap flips passwordVisible once.
                sendEmptyMessage(65537)
            }
            R.id.tv3 -> updatePassword()
            R.id.iv1 -> {
                // The icon is hidden here directly as well as the text cleared; the watcher also
                // hides it once the field is empty.
                clearOldIcon!!.visibility = View.GONE
                oldPasswordEdit!!.setText("") }
            R.id.iv2 -> {
                clearNewIcon!!.visibility = View.GONE
                newPasswordEdit!!.setText("")
            }
        }
    }
}
