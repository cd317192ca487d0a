package eldano.linkhome.iot

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import eldano.sinde.baselibrary.base.AppDelegate
import eldano.sinde.baselibrary.utility.DeviceUtils

/**
 * The application. AppDelegate keeps the open activities (topActivity, activities, quit); this
 * adds the one instance, toasts, the device-change notifier and the managers to release.
 */
class AppApplication : AppDelegate() {
    private val managers = ArrayList<BaseManager>()

    override fun onCreate() {
        instance = this
        super.onCreate()
        // LauncherActivity reads these before it shows the launch image (mipmap launcher_img or
        // launcher_img_en, picked by locale).
        DeviceUtils.setSharedValue(this, "app_launcher_img", "img/launcher_img.png")
        DeviceUtils.setSharedValue(this, "app_launcher_img_en", "img/launcher_img_en.png")
    }

    fun register(manager: BaseManager) {
        if (!managers.contains(manager)) {
            managers.add(manager)
        }
    }

    /** Shows a short toast; callable from any thread. */
    fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
    }

    override fun onTerminate() {
        super.onTerminate()
        for (manager in managers) {
            manager.release()
        }
    }

    companion object {
        private lateinit var instance: AppApplication
        private val deviceNotifier = DeviceNotifier()

        fun getInstance(): AppApplication = instance

        fun getDeviceNotifier(): DeviceNotifier = deviceNotifier
    }
}
