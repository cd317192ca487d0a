/*
 * Runs the login screen, which logs in with a typed account and password or with a WeChat, QQ,
 * Weibo, Facebook or Google account. Each input is turned into a JSON body and sent through
 * AppContext.request to one of two login endpoints. On success every path completes the returned
 * User, saves it through AppContext, prefixes log file names with its mobile number and replaces
 * this screen with MainActivity. onCreate must run first: it initializes MobSDK for the ShareSDK
 * platforms and creates the Facebook CallbackManager that onActivityResult feeds. Progress and
 * errors are reported by posting numbered messages through the base class's sendMessage and
 * sendEmptyMessage.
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
import cn.sharesdk.wechat.friends.Wechat
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.mob.MobSDK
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
 * 用户登录
 */
class LoginByPhoneActivity : ILoginActivity() {

    /**
     * Shared final step of every third-party path: Google, Facebook and the ShareSDK platforms all
     * end here with the platform account id, an optional nickname and avatar URL, and a platform
     * tag. The body goes to exLoginPath2, and on success the User is given a marker password and a
     * fixed country before it is saved.
     */
    private fun loginWithPlatformAccount(id: String, name: String?, icon: String?, platform: String) {
        // Maps ShareSDK platform names to the server's exSys codes. Other tags pass through
        // unchanged, so a Google login sends "GOG" and the two Facebook paths send "FBK" or
        // "faceBook".
        val exSys = when {
            platform.equals(QQ.NAME, ignoreCase = true) -> "QQ"
            platform.equals(Wechat.NAME, ignoreCase = true) -> "WX"
            platform.equals(SinaWeibo.NAME, ignoreCase = true) -> "WO"
            else -> platform
        }
        LogUtil.log(javaClass, "loginWithPlatformAccount---------------------")
        try {
            //当前时区 比如Asia/Shanghai
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val zone = calendar.timeZone
            val timezone = zone.id

            val params = JSONObject()
            params.put("userId", id)
            params.put("nickname", name)
            params.put("avatar", icon)
            params.put("exSys", exSys)
            params.put("platform", 2)
            params.put("timezone", timezone)
            params.put("deviceId", DeviceUtils.getDeviceId(this))
            params.put("ver", DeviceUtils.getAppVersion(this))
            params.put("ext", "86")
            // The progress message is posted here, before the request, because the start callback
            // passed to request below is empty.
            sendMessage(obtainMessage(65538, getString(R.string.logining)))
            AppContext.getInstance().request(ApiPaths.getApiUrl(ApiPaths.exLoginPath2)!!,
                    params.toString(), User::class.java, false, { }, { data, _ ->
                run {
                    // Message 65543 is posted in both the success and the failure callback, so the
                    // 65538 posted above is followed by it whichever way the request ends.
                    sendEmptyMessage(65543)
                    (data as User).let {
                        // The stored password is a marker plus the platform tag, for example
                        // "thirdPlatform,QQ" for a QQ login. The country is always set to 86/china
                        // for platform accounts, whatever country is selected on screen.
                        it.password = "thirdPlatform,$platform"
                        it.countryCode = 86
                        it.countryName = "china"
                        it.timezone = timezone
                        AppContext.getInstance().saveUser(it)
                    }
                    val logManager = LogManager.getInstance()
                    logManager.config.put(LogConfig.Config.logFileName_head, data.mobile + "-")
                    // finish after startActivity removes the login screen, so it does not stay
                    // beneath MainActivity.
                    val intent = Intent(this@LoginByPhoneActivity, MainActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }, { _, msg, _ ->
                run {
                    // The toast is wrapped in runOnMainThread so it is shown on the UI thread
                    // whichever thread delivers this callback.
                    runOnMainThread(Runnable { AppApplication.getInstance().showToast("$msg") })
                    sendEmptyMessage(65543)
                }
            })
        } catch (e: Exception) {
            // Any exception while building the body or issuing the request is only printed, and no
            // progress or error message is posted in that case.
            e.printStackTrace()
        }

    }

    /**
     * 使用facebook登录
     */
    @TargetApi(26)
    private fun loginByFacebook() {
        // A cached token with at least one granted permission is treated as a finished Facebook
        // login and sent straight to the server under the tag "FBK".
        val token = AccessToken.getCurrentAccessToken()
        if (token != null && token.permissions.isNotEmpty()) {//已有缓存的登录信息时直接调用服务器登录
            loginWithPlatformAccount(token.userId, null, null, "FBK")
            return
        }
        // Otherwise the SDK LoginButton is clicked from code. Its result reaches the callback
        // registered in onCreate after onActivityResult forwards it to callbackManager.
        findViewById<LoginButton>(R.id.fbLoginButton).performClick()
    }

    /**
     * 使用google平台登录
     */
    private fun loginByGoogle() {
        // A previously signed-in Google account skips the sign-in UI. Otherwise the sign-in intent
        // is started with request code 500, which onActivityResult handles.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account == null) {
            // Only the account id and basic profile are requested, which is all
            // loginWithPlatformAccount takes: id, display name and photo URL.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestId()
                    .requestProfile()
                    .build()
            val googleSignInClient = GoogleSignIn.getClient(this, gso)
            startActivityForResult(googleSignInClient.signInIntent, 500)
        } else {
            loginWithPlatformAccount(account.id!!, account.displayName, account.photoUrl.toString(), "GOG")
        }
    }

    /**
     * 使用第三方平台登录
     */
    private fun thirdPartLogin(platformName: String) {
        // Three routes reach the server from here: data already in the platform's database, the
        // onComplete callback after authorization, or data still readable in onError.
        val platform = ShareSDK.getPlatform(platformName)
        if (platform.isAuthValid) {
            platform.removeAccount(true)
        }
        LogUtil.log(javaClass, "Cache")
        try {
            // exportData is parsed as JSON, and userID, nickname and icon are each read only if
            // present. A non-String value makes the cast throw; the catch below prints it, and the
            // code falls through to authorization.
            val json = JSONObject(platform.db.exportData())
            var userId: String? = null
            if (json.has("userID")) {
                userId = json.get("userID") as String
            }
            var nickname: String? = null
            if (json.has("nickname")) {
                nickname = json.get("nickname") as String
            }
            var icon: String? = null
            if (json.has("icon")) {
                icon = json.get("icon") as String
            }
            // Only a non-empty userID counts as usable cached data. A missing or empty id falls
            // through to interactive authorization.
            if (!TextUtils.isEmpty(userId)) {
                loginWithPlatformAccount(userId!!, nickname, icon, platformName)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The listener is set before authorize and showUser are called, so that their results
        // reach it.
        platform.platformActionListener = object : PlatformActionListener {
            // Even on error the platform database may already hold the user's data, so it is
            // checked the same way as the cache. Only when no userID is found is the cancel
            // message posted.
            override fun onError(platform: Platform, i: Int, throwable: Throwable) {
                LogUtil.log(javaClass, "onError $i")
                val exported = platform.db.exportData()
                try {
                    val json = JSONObject(exported)
                    var userId: String? = null
                    if (json.has("userID")) {
                        userId = json.get("userID") as String
                    }
                    var nickname: String? = null
                    if (json.has("nickname")) {
                        nickname = json.get("nickname") as String
                    }
                    var icon: String? = null
                    if (json.has("icon")) {
                        icon = json.get("icon") as String
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        loginWithPlatformAccount(userId!!, nickname, icon, platformName)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                sendMessage(obtainMessage(65539, String.format(getString(R.string.cancel_third_login), platformName)))
            }

            // The hashMap argument is ignored, and the user fields are read from the platform
            // database instead. If no userID is found here, nothing is posted.
            override fun onComplete(platform: Platform, i: Int, hashMap: HashMap<String, Any>) {
                LogUtil.log(javaClass, "onComplete $i")
                try {
                    val json = JSONObject(platform.db.exportData())
                    var userId: String? = null
                    if (json.has("userID")) {
                        userId = json.get("userID") as String
                    }
                    var nickname: String? = null
                    if (json.has("nickname")) {
                        nickname = json.get("nickname") as String
                    }
                    var icon: String? = null
                    if (json.has("icon")) {
                        icon = json.get("icon") as String
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        loginWithPlatformAccount(userId!!, nickname, icon, platformName)
                        return
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            // Cancel, and an error without usable data, both post message 65539 with the
            // cancel_third_login text formatted with the platform name.
            override fun onCancel(platform: Platform, i: Int) {
                val format = String.format(getString(R.string.cancel_third_login), platformName)
                sendMessage(obtainMessage(65539, format))
            }
        }
        platform.authorize()
        platform.showUser(null)
    }

    /**
     * Sets the title to the login string and hides the back button, on top of the base navigation
     * setup.
     */
    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.run {
            setTitle(getString(R.string.login))
        }
        navigationView?.run {
            setBackVisibility(View.GONE)
        }
    }

    /**
     * Flag 0 opens registration with request code 100, and flag 1 opens password recovery with
     * 101. onActivityResult stops at either code when the result is RESULT_OK.
     */
    override fun startRegisterOrForgot(flag: Int) {
        startActivityForResult(Intent(this, RegisterEmailActivity::class.java).putExtra("flag", flag)
                , if (flag == 0) 100 else 101)
    }

    override fun isEmailLogin(): Boolean {
        return false
    }

    /**
     * Both fields are trimmed of leading and trailing spaces and control characters. The account
     * is checked first, so with both fields empty only the input_account text is posted under
     * 65539.
     */
    override fun checkInput(): Boolean {
        val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
        val password = findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }
        val msg: String
        if (TextUtils.isEmpty(userName)) {
            msg = getString(R.string.input_account)
        } else if (TextUtils.isEmpty(password)) {
            msg = getString(R.string.input_password)
        } else {
            return true
        }
        sendMessage(obtainMessage(65539, msg))
        return false
    }

    /**
     * The account text is sent under the "email" key, and ext carries the selected country code as
     * text, for example 86 becomes "86". If an exception occurs part way through, the partly
     * filled object is still returned.
     */
    override fun buildLoginJson(): JSONObject {
        val jsonObject = JSONObject()
        try {
            val userName = findViewById<EditText>(R.id.user_name).text.toString().trim { it <= ' ' }
            val password = findViewById<EditText>(R.id.psw).text.toString().trim { it <= ' ' }

            //当前时区 比如Asia/Shanghai
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            val zone = calendar.timeZone
            val timezone = zone.id

            jsonObject.put("email", userName)
            jsonObject.put("password", password)
            jsonObject.put("platform", 2)
            jsonObject.put("timezone", timezone)
            jsonObject.put("deviceId", DeviceUtils.getDeviceId(this))
            jsonObject.put("ver", DeviceUtils.getAppVersion(this))
            jsonObject.put("ext", country.code.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonObject
    }

    /**
     * Validation and the body are built at once on the calling thread, while progress message
     * 65538 is posted from the request's start callback.
     */
    override fun login() {
        if (checkInput()) {
            val params = buildLoginJson()
            AppContext.getInstance().request(ApiPaths.getApiUrl(ApiPaths.loginPath2)!!, params.toString(), User::class.java
                    , false, { sendMessage(obtainMessage(65538, getString(R.string.logining))) }
                    , { data: Any?, url: String ->
                try {
                    (data as User).let {
                        // The typed password and timezone are copied back from the request body
                        // into the saved User. A missing key throws JSONException, which is
                        // printed, and the User is still saved with whatever fields were set.
                        it.password = params.getString("password")
                        it.countryCode = country.code
                        it.countryName = country.name
                        it.timezone = params.getString("timezone")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                sendEmptyMessage(65543)
                AppContext.getInstance().saveUser(data as User)
                // The server token is also handed to DeviceController here, which the third-party
                // path does not do.
                DeviceController.getInstance(this).apply {
                    token = data.token
                }
                val logManager = LogManager.getInstance()
                logManager.config.put(LogConfig.Config.logFileName_head, data.mobile + "-")
                val intent = Intent(this@LoginByPhoneActivity, MainActivity::class.java)
                startActivity(intent)

                finish()
            })
            { code: Int, msg: String?, url: String -> sendEmptyMessage(65543).run { showToast(getString(R.string.login_fail) + " " + msg) } }
        }

    }

    /**
     * Created in onCreate and null before that, which is why onActivityResult uses a safe call.
     */
    private var callbackManager: CallbackManager? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is offered to the Facebook SDK first, so the LoginButton flow started in
        // loginByFacebook can complete.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        // Code 500 is the Google sign-in started in loginByGoogle. It is handled completely here
        // and returns without calling super.
        if (requestCode == 500) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            if (task.isSuccessful) {
                loginWithPlatformAccount(task.result.id!!, task.result.displayName, task.result.photoUrl.toString(), "GOG")
            } else {
                AppApplication.getInstance().showToast("${getString(R.string.login_fail)} ${task.exception?.message}")
            }
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            when {
                requestCode == 500 -> {
                    finish()
                }
                // A RESULT_OK result from registration (100) or recovery (101) returns here
                // without calling super. Other codes, such as 102 from country selection, and
                // results that are not OK go on to the base class.
                requestCode == 100 || requestCode == 101 -> {
                    return
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The annotation binds every listed id to this method. fbLoginButton is listed, but its branch
     * below is empty.
     */
    @OnClick(ids = [R.id.countryTV, R.id.ll11, R.id.ll2, R.id.ll3, R.id.ll4, R.id.ll6, R.id.loginBtn, R.id.forgotPasswordID, R.id.registerID, R.id.content_delete_IV, R.id.password_delete_IV, R.id.fbLoginButton])
    fun onClick(view: View) {
        when (view.id) {
            R.id.countryTV -> {
                val i = Intent(this, CountrySelectActivity::class.java)
                // Country selection uses request code 102, and its result reaches
                // super.onActivityResult.
                startActivityForResult(i, 102)
            }
            R.id.loginBtn//登录
            -> login()
            R.id.forgotPasswordID//忘记密码
            -> startRegisterOrForgot(1)
            R.id.registerID//立即注册
            -> startRegisterOrForgot(0)
            R.id.ll11//微信
            -> thirdPartLogin(Wechat.NAME)
            R.id.ll2//QQ
            -> thirdPartLogin(QQ.NAME)
            R.id.ll3 ->//sina
                thirdPartLogin(SinaWeibo.NAME)
            // Clicks on the SDK button are ignored here; the Facebook flow is started through ll4
            // and loginByFacebook.
            R.id.fbLoginButton
            -> {
            }
            R.id.ll4//facebook
            -> loginByFacebook()
            R.id.ll6//google
            -> loginByGoogle()
            R.id.content_delete_IV//用户名清空
            -> findViewById<EditText>(R.id.user_name).setText(null)
            R.id.password_delete_IV//密码清除
            -> findViewById<EditText>(R.id.psw).setText(null)
        }
    }


    /**
     * The order matters: the layout is set before any findViewById, and MobSDK is initialized
     * before any ShareSDK platform is requested. Field watchers, prefill and the Facebook callback
     * come after that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ActivityUtils.init(this)
        MobSDK.init(this)
        findViewById<TextView>(R.id.registerID).setOnClickListener {
            startRegisterOrForgot(0)
        }
        findViewById<TextView>(R.id.forgotPasswordID).setOnClickListener {
            startRegisterOrForgot(1)
        }
        ActivityUtils.setStatusBarTransparent(this)
        val phoneET = findViewById<EditText>(R.id.user_name)
        val clearIV = findViewById<ImageView>(R.id.content_delete_IV)
        // Each ClearIconWatcher is tied to the clear icon of its own field, and the run block
        // gives the password's icon a separate scope.
        phoneET.addTextChangedListener(ILoginActivity.ClearIconWatcher(clearIV))
        run {
            val passwordET = findViewById<EditText>(R.id.psw)
            val clearIV = findViewById<ImageView>(R.id.password_delete_IV)
            passwordET.addTextChangedListener(ILoginActivity.ClearIconWatcher(clearIV))
        }
        // With a saved user, the account field is prefilled with its userId and the country comes
        // from that user. Otherwise the country defaults to code 86 with the china string.
        val user = AppContext.getInstance().user
        if (user != null) {
            val phone = String.format("%s", user.userId)
            findViewById<EditText>(R.id.user_name).setText(phone)
            country.name = user.countryName
            country.code = user.countryCode
            findViewById<ImageView>(R.id.content_delete_IV).visibility = View.VISIBLE
        } else {
            country.code = 86
            country.name = getString(R.string.china)

            findViewById<ImageView>(R.id.content_delete_IV).visibility = View.GONE
        }
        // The password field always starts empty, even when an account is prefilled.
        findViewById<EditText>(R.id.psw).setText("")

        callbackManager = CallbackManager.Factory.create()
        findViewById<LoginButton>(R.id.fbLoginButton).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onCancel() {
                val format = String.format(getString(R.string.cancel_third_login), "faceBook")
                sendMessage(obtainMessage(65539, format))
            }

            // Errors are only logged, and no message is posted for the user.
            override fun onError(e: FacebookException?) {
                LogUtil.log(javaClass, "onError$e")
            }

            // A successful LoginButton result logs in under the tag "faceBook", whereas a cached
            // token in loginByFacebook uses "FBK". result!! throws if the SDK passes null.
            override fun onSuccess(result: LoginResult?) {
                val token = result!!.accessToken
                val userId = token.userId
                loginWithPlatformAccount(userId, null, null, "faceBook")
            }
        })
    }
}
