/*
 * Collects an email and a password typed twice, and posts them as JSON to the bind-email endpoint
 * through AppContext.request once every field is filled and both passwords match. Each failed
 * check sends one handler message carrying its prompt and stops, so no request goes out. The
 * request takes three lambdas. The two-argument one stores the new email on the cached user as
 * unverified and shows a dialog that ends the activity with RESULT_OK. The three-argument one
 * passes the error to handleApiResult.
 */
package eldano.linkhome.iot.mine.setting

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.mine.model.User
import eldano.sinde.baselibrary.base.MessageDialog2
import eldano.sinde.baselibrary.base.NavigationView
import org.json.JSONObject

class BindEmailActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.apply {
            setTitle(getString(R.string.bind_email))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_email)
        // Each tap on tv1 reads the three fields again and reruns every check from the start.
        findViewById<TextView>(R.id.tv1).setOnClickListener { bindEmail() }
    }

    private fun bindEmail() {
        val email = findViewById<EditText>(R.id.et1).text.toString()
        val pwd1 = findViewById<EditText>(R.id.et2).text.toString()
        val pwd2 = findViewById<EditText>(R.id.et3).text.toString()
        // The checks run in a fixed order: email, password, confirmation, then match. Only the
        // first failing one shows its prompt. For example, an empty email with mismatched
        // passwords only reports the email.
        if (TextUtils.isEmpty(email)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_email_)))
            return
        }
        if (TextUtils.isEmpty(pwd1)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_password_)))
            return
        }
        if (TextUtils.isEmpty(pwd2)) {
            sendMessage(
                obtainMessage(
                    65539,
                    getString(R.string.input_password_again_)
                )
            )
            return
        }
        // Compares the text content, so "abc" and "abd" stop here. Both copies are still sent in
        // the body below.
        if (pwd1 != pwd2) {
            sendMessage(
                obtainMessage(
                    65539,
                    getString(R.string.input_two_password_different)
                )
            )
            return
        }
        // The body has the form {"email":…, "pwd1":…, "pwd2":…}, and pwd1 and pwd2 are equal by
        // this point.
        val json = JSONObject()
        json.put("email", email)
        json.put("pwd1", pwd1)
        json.put("pwd2", pwd2)
        // The !! throws if getApiUrl returns null for this path.
        val url: String = ApiPaths.getApiUrl(ApiPaths.bindEmailPath2)!!
        AppContext.getInstance().request(
            url,
            json.toString(),
            String::class.java,
            false,
            {
                // Sends message 65538 with the bind_email text; what it shows depends on the
                // handler.
                sendMessage(
                    obtainMessage(
                        65538,
                        getString(R.string.bind_email)
                    )
                )
            },
            { _, _ ->
                runOnMainThread(Runnable {
                    // The user is updated with the email typed here, not with anything from the
                    // response. Resetting email_verified to false makes SettingActivity show the
                    // needs-verification notice.
                    val user: User? = AppContext.getInstance().user
                    // The !! throws if AppContext holds no user.
                    user!!.email = email
                    user.email_verified = false
                    AppContext.getInstance().saveUser(user)
                    // Message 65543 is sent on both the success and the failure paths.
                    sendEmptyMessage(65543)
                    val dialog = MessageDialog2(this@BindEmailActivity)
                    dialog.setMessage(getString(R.string.bind_success_notice))
                    dialog.setNegativeButton(
                        getString(R.string.sure),
                        View.OnClickListener {
                            // SettingActivity reloads its rows in onActivityResult whatever the
                            // result code, so RESULT_OK is there only for callers that check it.
                            setResult(RESULT_OK)
                            finish()
                        })
                    dialog.show()
                })
            },
            { code, message, api ->
                sendEmptyMessage(65543)
                // The failure code and message are wrapped with the api value so handleApiResult can
                // report them.
                val result = ApiResult<String>(api).apply {
                    this.code = code
                    this.message = message
                }
                handleApiResult(result)
            })
    }
}
