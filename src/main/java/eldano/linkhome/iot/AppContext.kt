/*
 * Holds the app-wide singleton that, on first use, sets up storage paths, build configuration, the
 * platform app key and database models, and that ends the session on logout. getInstance runs init
 * lazily the first time the instance is requested. init sets the initialized flag only after every
 * step has run. Logout goes through backupUserInfo, which stores a reduced copy of the user and
 * clears the current house.
 */
package eldano.linkhome.iot

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Environment
import cn.sharesdk.framework.ShareSDK
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.device.deviceinfo.barbecues.MessageModel
import eldano.linkhome.iot.device.deviceinfo.barbecues.TemperatureModel
import eldano.linkhome.iot.device.deviceinfo.barbecues.TimerAlarmModel
import eldano.linkhome.iot.log.Logger
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.iot.mine.model.User
import eldano.sinde.baselibrary.utility.FileUtils
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class AppContext private constructor() : BaseManager() {
    private fun initNetworkStub() {
    }

    private fun initPushStub() {
    }

    private fun registerDbModels() {
        val db = database()
        db.register(MessageModel::class.java)
        db.register(TemperatureModel::class.java)
        db.register(TimerAlarmModel::class.java)
    }

    /**
     * Saves a new User that carries only the current user's id, country code and country name, so
     * the stored record drops every other field. The house is cleared even when there is no user.
     */
    fun backupUserInfo() {
        if (this.user != null) {
            val user = User()
            user.userId = this.user?.userId
            user.countryCode = this.user?.countryCode!!
            user.countryName = this.user?.countryName!!
            saveUser(user)
        }
        setHouse(null)
    }

    override fun init(app: AppApplication) {
        synchronized(this) {
            setApplication(app)

            setInternalPath(app.filesDir.parent + "/sh")

            // All external paths hang off external storage plus /SH. For example, the database
            // file ends up at <external>/SH/db/data.db, and its parent directory is created just
            // below.
            setExternalPath(Environment.getExternalStorageDirectory().toString() + "/SH")
            setLogPath(getExternalPath() + "/log")
            setPhotoPath(getExternalPath() + "/photo")

            setDbPath(getExternalPath() + "/db/data.db")

            FileUtils.createDir(getExternalPath() + "/db")
            FileUtils.createDir(getDataPath())
            /*
             * 配置模式
		     */
            try {
                val ai = app.packageManager
                        .getApplicationInfo(app.packageName,
                                PackageManager.GET_META_DATA)
                // Without metadata, the model and module keep whatever values they already had. A
                // key missing from the metadata yields 1.
                if (ai.metaData != null) {
                    setModel(ai.metaData.getInt("app_model", 1))
                    setModule(ai.metaData.getInt("app_module", 1))
                }
                Logger.info(this@AppContext.javaClass, "model:" + getModel())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            /*
             * 连接平台配置
		     */
            try {
                val application = getApplication()
                val stream = application!!.assets.open("link_home_sdk_value.xml",
                        AssetManager.ACCESS_STREAMING)
                if (stream != null) {
                    val dbf = DocumentBuilderFactory.newInstance()
                    val builder = dbf.newDocumentBuilder()
                    // use closes the asset stream once parsing ends, including when parsing
                    // throws.
                    val doc = stream.use { builder.parse(it) }
                    val root = doc.documentElement
                    val nl = root.getElementsByTagName("*")
                    var i = 0
                    val l = nl.length
                    // Each element anywhere under the root overwrites the app key in document
                    // order, so the app_key attribute of the last element is the one kept.
                    while (i < l) {
                        val e = nl.item(i) as Element

                        val appKey = e.getAttribute("app_key")
                        val versionTag = e.getAttribute("network_config_version")

                        setAppKey(appKey)
                        i++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            initNetworkStub()

            initPushStub()

            registerDbModels()

            // Set last, so if an unguarded step above throws, the flag stays false and the next
            // getInstance call runs init again.
            initialized = true
        }
    }

    /**
     * With clearSession, the application is quit, the device controller and share cache are
     * cleared, and the login screen is started. It needs a new task because it is launched from
     * the application context. The user info is backed up in both cases.
     */
    fun logout(clearSession: Boolean) {
        if (clearSession) {
            AppApplication.getInstance().quit()
            getInstance().backupUserInfo()
            DeviceController.getInstance(getApplication()).onLogout()
            ShareSDK.deleteCache()

            val i = Intent(AppApplication.getInstance(), LoginActivity::class.java)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            AppApplication.getInstance().startActivity(i)
        }
        backupUserInfo()
    }

    override fun release() {

    }

    private var initialized = false

    companion object {

        private val instance = AppContext()

        val defaultModule: Int
            get() = 1

        fun getInstance(): AppContext {
            if (!instance.initialized)
                instance.init(AppApplication.getInstance())

            return instance
        }
    }
}
