package eldano.linkhome.iot

import android.content.Context
import android.content.SharedPreferences
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.model.House
import eldano.linkhome.pair.link.LinkInfo
import eldano.sinde.baselibrary.db.DbHelper
import eldano.sinde.baselibrary.utility.LogUtil
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's state: paths, model, the signed-in user and house (kept across starts under the data
 * path), settings, the database and the platform requests. AppContext sets the paths in init.
 */
open class BaseManager {
    private var application: AppApplication? = null
    private var internalPath: String? = null
    private var externalPath: String? = null
    private var logPath: String? = null
    private var photoPath: String? = null
    private var dbPath: String? = null
    private var model = 1
    private var module = 1
    private var appKey: String? = null
    private var db: DbHelper? = null
    private var link: LinkInfo? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var userLoaded = false
    private var savedUser: User? = null
    private var houseLoaded = false
    private var savedHouse: House? = null

    open fun init(app: AppApplication) {
        setApplication(app)
    }

    open fun release() {
    }

    fun getApplication(): AppApplication? = application

    fun setApplication(app: AppApplication) {
        application = app
    }

    fun setInternalPath(path: String) {
        internalPath = path
    }

    fun getExternalPath(): String? = externalPath

    fun setExternalPath(path: String) {
        externalPath = path
    }

    fun setLogPath(path: String) {
        logPath = path
    }

    fun setPhotoPath(path: String) {
        photoPath = path
    }

    fun setDbPath(path: String) {
        dbPath = path
    }

    /** Where the user and house are kept, under the internal path. */
    fun getDataPath(): String = "$internalPath/data"

    fun getModel(): Int = model

    fun setModel(model: Int) {
        this.model = model
    }

    fun setModule(module: Int) {
        this.module = module
    }

    fun setAppKey(appKey: String) {
        this.appKey = appKey
    }

    /** The database at the db path, opened on first use. */
    @Synchronized
    fun database(): DbHelper {
        if (db == null) {
            db = DbHelper(dbPath)
        }
        return db!!
    }

    /** The signed-in user (or the one kept after sign-out), read back after a restart. */
    val user: User?
        @Synchronized get() {
            if (!userLoaded) {
                savedUser = readObject("user") as User?
                userLoaded = true
            }
            return savedUser
        }

    @Synchronized
    fun saveUser(user: User?) {
        savedUser = user
        userLoaded = true
        writeObject("user", user)
    }

    val currentHouse: House?
        @Synchronized get() {
            if (!houseLoaded) {
                savedHouse = readObject("house") as House?
                houseLoaded = true
            }
            return savedHouse
        }

    @Synchronized
    fun setHouse(house: House?) {
        savedHouse = house
        houseLoaded = true
        writeObject("house", house)
    }

    /** Whether multi-channel devices are shown with one row per channel (a user setting). */
    fun isMulti(): Boolean = user?.wrapMutilDevices == true

    /** The platform address DeviceController.init got in this run; null until then. */
    fun linkInfo(): LinkInfo? = link

    fun saveLinkInfo(linkInfo: LinkInfo) {
        link = linkInfo
    }

    fun setLocation(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    /** The password last used to bind a device over this Wi-Fi network. */
    fun getWifiPassword(ssid: String?): String? = settings().getString("wifi_$ssid", null)

    fun bindWifi(ssid: String, password: String) {
        settings().edit().putString("wifi_$ssid", password).apply()
    }

    var isConnectedNotice: Boolean
        get() = settings().getBoolean("connected_notice", true)
        set(value) = settings().edit().putBoolean("connected_notice", value).apply()

    var isRingtoneOn: Boolean
        get() = settings().getBoolean("ringtone", true)
        set(value) = settings().edit().putBoolean("ringtone", value).apply()

    var isVibrationOn: Boolean
        get() = settings().getBoolean("vibration", true)
        set(value) = settings().edit().putBoolean("vibration", value).apply()

    /** Grill alarm delay in seconds. */
    var alarmDelay: Int
        get() = settings().getInt("alarm_delay", 0)
        set(value) = settings().edit().putInt("alarm_delay", value).apply()

    /**
     * POSTs the JSON body to the platform url, with the user's token when signed in. With sync the
     * request runs on the calling thread, else on a worker; onStart runs first on the calling
     * thread, the other callbacks on the thread that ran the request. The answer's data goes to
     * onSuccess converted to clazz (a JSON array becomes a list of clazz); a refused request gives
     * onFailure(code, message, url), a failed connection code -1 with the cause's class name.
     */
    fun <T> request(url: String, body: String, clazz: Class<T>, sync: Boolean, onStart: (() -> Unit)?,
                    onSuccess: ((Any?, String) -> Unit)?, onFailure: ((Int, String?, String) -> Unit)?) {
        onStart?.invoke()
        val task = Runnable { send(url, body, clazz, onSuccess, onFailure) }
        if (sync) task.run() else TaskExecutor.getInstance().execute(task)
    }

    private fun <T> send(url: String, body: String, clazz: Class<T>,
                         onSuccess: ((Any?, String) -> Unit)?, onFailure: ((Int, String?, String) -> Unit)?) {
        val answer: JSONObject
        val data: Any?
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val token = user?.token
            if (!token.isNullOrEmpty()) {
                conn.setRequestProperty("token", token)
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
            answer = JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            data = if (answer.optBoolean("success")) convert(answer.opt("data"), clazz) else null
        } catch (e: Exception) {
            var cause: Throwable = e
            while (cause.cause != null) {
                cause = cause.cause!!
            }
            onFailure?.invoke(-1, cause.javaClass.name, url)
            return
        }
        if (answer.optBoolean("success")) {
            onSuccess?.invoke(data, url)
        } else {
            onFailure?.invoke(answer.optInt("code"), if (answer.isNull("message")) null else answer.optString("message"), url)
        }
    }

    private fun <T> convert(data: Any?, clazz: Class<T>): Any? = when {
        data == null || data == JSONObject.NULL -> null
        clazz == String::class.java -> data.toString()
        clazz.isInstance(data) -> data
        data is JSONArray -> (0 until data.length()).map { convert(data.get(it), clazz) }
        else -> LogUtil.fromJson(data.toString(), clazz)
    }

    private fun settings(): SharedPreferences =
            application!!.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun readObject(name: String): Any? {
        val file = File(getDataPath(), name)
        if (!file.exists()) return null
        return try {
            ObjectInputStream(FileInputStream(file)).use { it.readObject() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun writeObject(name: String, value: Any?) {
        val file = File(getDataPath(), name)
        try {
            if (value == null) {
                file.delete()
            } else {
                file.parentFile?.mkdirs()
                ObjectOutputStream(FileOutputStream(file)).use { it.writeObject(value) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
