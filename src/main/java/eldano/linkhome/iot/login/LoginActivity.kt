/*
 * Signs a user in either with email and password or through an external account (Facebook, Google,
 * or the WeChat, QQ, Weibo and Twitter platforms reached through ShareSDK), and every external
 * path ends in loginWithPlatformAccount, which posts to a separate login endpoint. Both kinds of
 * login send the device id, app version and time zone id, save the returned User through
 * AppContext, prefix log file names with the user's mobile, then open PreBindEmailActivity when
 * the user has no email or MainActivity otherwise, and finish. onCreate must run first: it
 * initializes MobSDK, restores the country and account from any saved user, and creates the
 * CallbackManager that onActivityResult feeds. Request codes tie the flows together: 100 register,
 * 101 forgot password, 102 country picker, 500 Google sign-in.
 */
package eldano.linkhome.iot.login

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.twitter.Twitter
import cn.sharesdk.wechat.friends.Wechat
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.adapter.CountrySelectActivity
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.iot.register.RegisterEmailActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.logger.LogConfig
import eldano.sinde.baselibrary.logger.LogManager
import eldano.sinde.baselibrary.utility.ActivityUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.OnClick
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.HashMap

/**
 * Uses the inherited country field and the sendMessage/obtainMessage/showMessage helpers for all
 * feedback shown to the user.
 */
class LoginActivity : ILoginActivity() {
    /**
     * Stays null until onCreate creates it; onActivityResult forwards every result here so the
     * hidden Facebook LoginButton can receive its outcome.
     */
    private var callbackManager: CallbackManager? = null

    override fun useDefaultNavigation(): Boolean {
        return false
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view?.setTitle(getString(R.string.login))
        // The back arrow is hidden, so this screen offers no way back through its own navigation
        // bar.
        view?.setBackVisibility(View.GONE)
    }

//    判断用户输入
    override fun checkInput(): Boolean {
        val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
        val password = findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }
        // Only one problem is reported, account first: with both fields empty the user sees
        // input_account, and input_password appears only once an account is entered.
        var messageId = 0
        if (TextUtils.isEmpty(userName)) {
            messageId = R.string.input_account
        } else if (TextUtils.isEmpty(password)) {
            messageId = R.string.input_password
        } else {
            return true
        }

        // Message code 65539 carries text for the user; the same code is used below for cancelled
        // external logins.
        sendMessage(obtainMessage(65539, getString(messageId)))
        return false
    }
//构造参数
    override fun buildLoginJson(): JSONObject {
        //构造登录参数
        val params = JSONObject()

        try {
            // Reads and trims the fields exactly as checkInput does, so the values sent are the
            // ones that passed validation.
            val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
            val password = findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // The id of the device's default time zone, the same kind of value
            // loginWithPlatformAccount sends.
            val timeZoneId = calendar.timeZone.id
            params.put("email", userName)
            params.put("password", password)
            params.put("platform", 2)
            params.put("timezone", timeZoneId)
            params.put("deviceId", DeviceUtils.getDeviceId(this))
            params.put("ver", DeviceUtils.getAppVersion(this))
            // The selected country's numeric code goes out as a string, so code 86 is sent as
            // "86".
            params.put("ext", country.code.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return params
    }

//    登陆
    override fun login() {
        // checkInput has already shown the reason when it returns false, so returning silently is
        // enough here.
        if (!checkInput())
            return
        val loginParams = buildLoginJson()

        // Three callbacks follow: one when the request starts, one with the parsed User, and one
        // with an error code and response text.
        AppContext.getInstance().request(ApiPaths.getApiUrl(ApiPaths.loginPath2)!!, loginParams.toString(), User::class.java, false,
                {    //正在登录
                    sendMessage(obtainMessage(65538, getString(R.string.logining)))
                },
                { response, msg ->
                    val user = response as User
                    try {
                        // The password the user typed is read back from the request JSON and
                        // stored on the User, together with the selected country and the time zone
                        // that were sent.
                        user.password = loginParams.getString("password")
                        user.countryCode=country.code
                        user.countryName=country.name
                        user.timezone = loginParams.getString("timezone")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // 65543 is sent on both the success and the failure branch once the request
                    // has finished, after the 65538 message posted at its start.
                    sendEmptyMessage(65543)
//                    保存用户信息
                    AppContext.getInstance().saveUser(user)
                    // The session token is handed to DeviceController before the next screen
                    // opens.
                    DeviceController.getInstance(this).setToken(user.token)
                    // Log file names get the mobile plus a dash as prefix, so mobile "123" yields
                    // "123-".
                    LogManager.getInstance().getConfig().put(LogConfig.Config.logFileName_head, user.mobile + "-")
                    val intent = Intent()
                    intent.setClass(this, if (TextUtils.isEmpty(user.email)) PreBindEmailActivity::class.java else MainActivity::class.java)
                    startActivity(intent)
                    // Finishing removes the login screen from the back stack, so Back from the
                    // next screen does not return here.
                    finish()

                },
                { errorCode, errorResponse, msg ->
                    sendEmptyMessage(65543)
                    showLoginFailure(errorCode, errorResponse)
                })
    }

    override fun startRegisterOrForgot(flag: Int) {
        val intent = Intent(this, RegisterEmailActivity::class.java)
        intent.putExtra("flag", flag)
        // Flag 0 (register) uses request code 100 and flag 1 (forgot password) uses 101;
        // onActivityResult returns early when either comes back with RESULT_OK.
        startActivityForResult(intent, if (flag == 0) 100 else 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (callbackManager != null)
            // Forwarded before any request-code check, so the Facebook result is delivered
            // whatever code it arrives under.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        // 500 is the code loginWithGoogle uses to launch the sign-in intent.
        if (requestCode == 500) {//google
            val result = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (result.isSuccessful) {
                // Google Account is already signed in to the device.
                val account = result.result
                // A successful result goes into the shared external login with the account id,
                // display name, photo URL as a string and the "GOG" tag.
                loginWithPlatformAccount(
                        account.id!!, account.displayName,//id ,昵称
                        account.photoUrl.toString(), "GOG")//头像
            } else {
                // On failure the toast appends the exception message to the login_fail text.
                AppApplication.getInstance().showToast(getString(R.string.login_fail) + " " + result.exception?.message)
            }
        } else {
            // RESULT_OK for register (100) or forgot password (101) ends here without calling
            // super; every other result, including the country picker's 102, is passed to the
            // superclass.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 500) {
                    this.finish()
                } else if (requestCode == 100 || requestCode == 101) {
                    return
                }
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * @param userId 第三方平台id
     * @param platform 平台标注
     * */
    private fun loginWithPlatformAccount(userId: String, nick: String?, icon: String?, platform: String) {
        //平台的标识分 QQ，WX，和第三方一致
        var systemType = platform
        if (platform.equals(QQ.NAME, ignoreCase = true)) {
            systemType = "QQ"
        } else if (platform.equals(Wechat.NAME, ignoreCase = true)) {
            systemType = "WX"
        } else if (platform.equals(SinaWeibo.NAME, ignoreCase = true)) {
            systemType = "WO"
        } else if (platform.equals(Twitter.NAME, ignoreCase = true)) {
            systemType = "TWT"
        }
        LogUtil.log(javaClass, "loginFormPlatform---------------------")
        //构造登录参数
        try {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            // The time zone id is kept in a local so the success callback can store the same value
            // that was sent.
            val timeZoneId = calendar.timeZone.id
            val loginJSON = JSONObject()
            loginJSON.put("userId", userId)
            loginJSON.put("nickname", nick)
            loginJSON.put("avatar", icon)
            loginJSON.put("exSys", systemType)
            loginJSON.put("platform", 2)
            loginJSON.put("timezone", timeZoneId)
            loginJSON.put("deviceId", DeviceUtils.getDeviceId(this))
            loginJSON.put("ver", DeviceUtils.getAppVersion(this))
            // External logins always send "86" here rather than the selected country's code.
            loginJSON.put("ext", "86")

            // The progress message is posted before the request, since the start callback below is
            // empty.
            sendMessage(obtainMessage(65538, getString(R.string.logining)))
            AppContext.getInstance().request(ApiPaths.getApiUrl(ApiPaths.exLoginPath2)!!, loginJSON.toString(), User::class.java, false, {

            },
                    { response, _ ->
                        sendEmptyMessage(65543)
                        val account = response as User
                        // The password field marks the account as external, e.g.
                        // "thirdPlatform,GOG" for a Google login.
                        account.password = "thirdPlatform,$platform"
                        // Country fields are fixed to 86 and "china", the same as the ext value
                        // sent.
                        account.countryCode=86
                        account.countryName="china"
                        account.timezone = timeZoneId
                        AppContext.getInstance().saveUser(account)
                        LogManager.getInstance().getConfig().put(LogConfig.Config.logFileName_head, account.mobile + "-")
                        intent.setClass(this, if (TextUtils.isEmpty(account.email)) PreBindEmailActivity::class.java else MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    },
                    { errorCode, errorResponse, _ ->
                        sendEmptyMessage(65543)
                        showLoginFailure(errorCode, errorResponse)
                    })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    //点击一系列事件
    @OnClick(ids = [R.id.loginBtn, R.id.forgotPasswordID, R.id.registerID, R.id.ll11,
            R.id.ll2, R.id.ll4, R.id.ll3, R.id.ll5, R.id.ll6,
            R.id.password_delete_IV, R.id.content_delete_IV, R.id.countryTV, R.id.phoneLoginID])
    fun onClick(v: View) {
        when (v.id) {

            R.id.forgotPasswordID -> startRegisterOrForgot(1)
//            登陆
            R.id.loginBtn -> login()
            // The country picker uses 102, which onActivityResult hands on to the superclass.
            R.id.countryTV -> startActivityForResult(Intent(this, CountrySelectActivity::class.java), 102)
            R.id.registerID -> startRegisterOrForgot(0)
            R.id.phoneLoginID -> startActivity(Intent(this, LoginByPhoneActivity::class.java))
            R.id.content_delete_IV -> findViewById<EditText>(R.id.user_name).setText(null)
            R.id.password_delete_IV -> findViewById<EditText>(R.id.psw).setText(null)
            // ll11, ll2, ll3 and ll5 go through ShareSDK, while ll4 and ll6 use the Facebook and
            // Google SDKs.
            R.id.ll11 -> thirdPartLogin(Wechat.NAME)
            R.id.ll2 -> thirdPartLogin(QQ.NAME)
            R.id.ll3 -> thirdPartLogin(SinaWeibo.NAME)
            R.id.ll4 -> loginWithFacebook()
            R.id.ll5 -> thirdPartLogin(Twitter.NAME)
            R.id.ll6 -> loginWithGoogle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // MobSDK is initialized here, before thirdPartLogin can ask ShareSDK for a platform.
        com.mob.MobSDK.init(this)
//注册事件
        val registerText = findViewById<TextView>(R.id.registerID)
        registerText.setOnClickListener { startRegisterOrForgot(0) }
        val forgetText = findViewById<TextView>(R.id.forgotPasswordID)
        forgetText.setOnClickListener { startRegisterOrForgot(1) }
        ActivityUtils.init(this)
//        清除按钮
        val usernameEditText = findViewById<EditText>(R.id.user_name)
        val usernameClearIV = findViewById<ImageView>(R.id.content_delete_IV)
        // Each watcher gets the clear icon that belongs to its own field.
        usernameEditText.addTextChangedListener(ILoginActivity.ClearIconWatcher(usernameClearIV))
        val pswEditText = findViewById<EditText>(R.id.psw)
        val pswClearIV = findViewById<ImageView>(R.id.password_delete_IV)
        pswEditText.addTextChangedListener(ILoginActivity.ClearIconWatcher(pswClearIV))
//        设置弹出用户名
        val user = AppContext.getInstance().user
        if (user != null) {
            // The saved user's id is prefilled with %s formatting, so 1024 appears as "1024".
            val username = String.format("%s", user.userId)
            findViewById<EditText>(R.id.user_name).setText(username)
            country.name=user.countryName
            // The country comes from the saved user; with no saved user it defaults to code 86 and
            // the china string.
            country.code=user.countryCode
            val contentDeleteIV=findViewById<ImageView>(R.id.content_delete_IV)
            // The clear icon is shown because the account field was just filled in.
            contentDeleteIV.visibility=View.VISIBLE
        } else {
            country.code = 86
            country.name=getString(R.string.china)
            val contentDeleteIV=findViewById<ImageView>(R.id.content_delete_IV)
            contentDeleteIV.visibility=View.GONE
        }
        //每次进施的时候清空一下密码
        findViewById<EditText>(R.id.psw).setText("")

//       第三方登陆，初始化
        callbackManager = CallbackManager.Factory.create()
        val loginButton = findViewById<LoginButton>(R.id.fbLoginButton)
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                val token = result!!.accessToken
                val userId = token.userId
                // Only the token's user id is sent, with no nickname or avatar, under the "FBK"
                // tag.
                loginWithPlatformAccount(userId, null, null, "FBK")
            }

            override fun onCancel() {//登录取消
                val cancelFormat = getString(R.string.cancel_third_login)
                // The cancel_third_login format is filled with "faceBook" and shown through
                // message 65539.
                val cancel = String.format(cancelFormat, "faceBook")
                sendMessage(obtainMessage(65539, cancel));
            }

            override fun onError(ex: FacebookException?) {
                // Errors are only logged, and the user sees no message.
                LogUtil.log(javaClass, "onError$ex")
            }
        })
    }

    @TargetApi(26)
    private fun loginWithFacebook() {
        //进行facebook注销
        LoginManager.getInstance().logOut()
        val token = AccessToken.getCurrentAccessToken()
        // With no token or a token without permissions, clicking the hidden LoginButton starts the
        // SDK's own flow, whose outcome reaches the callback registered in onCreate.
        if (token == null || token.permissions.isEmpty()) {
            //facebook 没有登录过
            findViewById<View>(R.id.fbLoginButton).performClick()
        } else {
            val userId = token.userId
            loginWithPlatformAccount(userId, null, null, "FBK")
        }

    }


    private fun loginWithGoogle() {
        // An account already signed in on the device is reused without any UI; otherwise a sign-in
        // asking for id and profile is started, and its result comes back under code 500.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account == null) {
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestProfile()
                    .build()
            val googleSignInClient = GoogleSignIn.getClient(this, gso)
            startActivityForResult(googleSignInClient.signInIntent, 500)
        } else {
            val userId = account.id
            loginWithPlatformAccount(userId!!, account.displayName, account.photoUrl.toString(), "GOG")
        }
    }

    private fun showLoginFailure(errorCode: Int, errorResponse: String?) {
        var errorResponse = errorResponse
        // Only an exact match of this certificate error text is replaced with the
        // check_app_permission hint; any other text is shown as is, and null appears as "null".
        if (errorResponse != null && errorResponse.contentEquals("java.security.cert.CertPathValidatorException")) {
            errorResponse = getString(R.string.check_app_permission)
        }
        // Every failure is shown as the login_fail text plus the reason, joined by a space.
        showMessage(getString(R.string.login_fail) + " " + errorResponse)
    }

    private fun thirdPartLogin(platformName: String) {
        val platform = ShareSDK.getPlatform(platformName)
        // A still-valid authorization is removed before the platform's cached data is read.
        if (platform.isAuthValid) {
            platform.removeAccount(true)
        }
        var userId: String? = null
        var userName: String? = null
        var userAvatar: String? = null
        //先获取缓存的用户信息
        LogUtil.log(javaClass, "Cache")
        try {
            // exportData is parsed as JSON with keys userID, nickname and icon; a value that is
            // not a String throws, the exception is printed, and the flow falls through to
            // interactive authorization.
            val json = JSONObject(platform.db.exportData())
            if (json.has("userID"))
                userId = json.get("userID") as String
            if (json.has("nickname"))
                userName = json.get("nickname") as String
            if (json.has("icon"))
                userAvatar = json.get("icon") as String
            // A non-empty cached id logs in at once and returns, so no authorization screen is
            // shown.
            if (!TextUtils.isEmpty(userId)) {
                loginWithPlatformAccount(userId!!, userName, userAvatar, platformName)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The listener is installed only when the cache produced no id.
        platform.platformActionListener = object : PlatformActionListener {
            // After authorization the cache is read again the same way; if it still has no id,
            // nothing further happens and no message is shown.
            override fun onComplete(platform: Platform, i: Int, hashMap: HashMap<String, Any>) {
                LogUtil.log(javaClass, "onComplete $i")
                try {
                    val json = JSONObject(platform.db.exportData())
                    var userId: String? = null
                    var userName: String? = null
                    var userAvatar: String? = null
                    if (json.has("userID")) {
                        userId = json.get("userID") as String
                    }
                    if (json.has("nickname")) {
                        userName = json.get("nickname") as String
                    }
                    if (json.has("icon")) {
                        userAvatar = json.get("icon") as String
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        loginWithPlatformAccount(userId!!, userName, userAvatar, platformName)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // On error the cache is still tried once, so a login can succeed even when the
            // platform reports an error.
            override fun onError(platform: Platform, i: Int, throwable: Throwable) {
                LogUtil.log(javaClass, "onError $i")
                val data = platform.db.exportData()
                var userId: String? = null
                var userName: String? = null
                var userAvatar: String? = null
                try {
                    val json = JSONObject(data)
                    if (json.has("userID")) {
                        userId = json.get("userID") as String
                    }
                    if (json.has("nickname")) {
                        userName = json.get("nickname") as String
                    }
                    if (json.has("icon")) {
                        userAvatar = json.get("icon") as String
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        loginWithPlatformAccount(userId!!, userName, userAvatar, "QQ")
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // With no usable id, the error is reported like a cancellation that names the
                // platform.
                sendMessage(obtainMessage(65539, String.format(getString(R.string.cancel_third_login), platformName)));
            }

            override fun onCancel(platform: Platform, i: Int) {
                val cancelFormat = getString(R.string.cancel_third_login)
                val cancel = String.format(cancelFormat, platformName)
                sendMessage(obtainMessage(65539, cancel));
            }
        }

        // The SSO setting is applied before showUser starts authorization, and the outcome arrives
        // in the listener above.
        platform.SSOSetting(false)
        platform.showUser(null)
    }


}
