/*
 * Runs the start screen. It shows a splash image whose mipmap name is taken from a stored path,
 * chosen by whether the locale is Chinese. It also registers AppContext and starts
 * DeviceController. Navigation needs two things: both the phone-state and the storage permission,
 * and saved link info. Either the init success callback or the permission flow can be the one to
 * complete these conditions, so both may call handleJumper. The hasJumped flag makes sure only the
 * first call navigates.
 */
package eldano.linkhome.iot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.iot.login.secondpassword.SecondPasswordActivity
import eldano.linkhome.pair.link.LinkCallback
import eldano.linkhome.pair.link.LinkInfo
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.LogUtil

class LauncherActivity : BaseActivity() {
    /**
     * This is the same lazy cache as in the fragment base, searched in the activity's own view
     * tree; ids that were not found are looked up again on later calls.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Set once inside handleJumper, so a second caller, whether the init callback or a permission
     * result, does not start another screen.
     */
    private var hasJumped = false
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        //加载app启动图片
        val appLauncherImg = DeviceUtils.getSharedValue(this, "app_launcher_img") as String?
        val enAppLauncherImg = DeviceUtils.getSharedValue(this, "app_launcher_img_en") as String?
        var id: Int
        // The resource name is the last non-empty "/" segment minus its last 4 characters. For
        // example, "img/launch_cn.png" gives "launch_cn", which is then resolved as a mipmap in
        // this package. Both stored values are read with !!, and a segment shorter than 4
        // characters makes substring throw.
        if (DeviceUtils.isChinese(this)) {
            id = resources.getIdentifier(appLauncherImg!!.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()[appLauncherImg.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1].substring(0,
                    appLauncherImg.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[appLauncherImg.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray().size - 1].length - 4),
                    "mipmap", this.packageName)
        } else {
            // Same derivation for the English image when the locale is not Chinese.
            id = resources.getIdentifier(enAppLauncherImg!!.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray()[enAppLauncherImg.split("/".toRegex())
                    .dropLastWhile { it.isEmpty() }.toTypedArray().size - 1].substring(0,
                    enAppLauncherImg.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[enAppLauncherImg.split("/".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray().size - 1].length - 4),
                    "mipmap", this.packageName)
        }
        (findCachedView(R.id.launcherIV) as ImageView).setImageResource(id)


        // Registration happens before DeviceController.init, whose callback later reads and writes
        // AppContext.
        AppApplication.getInstance().register(AppContext.getInstance())
        // On success the link info is saved, and navigation happens only if both permissions are
        // already granted. Otherwise the permission flow navigates later. A failure is only logged
        // and leads to no navigation.
        DeviceController.init(this, object : LinkCallback {
            override fun onInitSuccess(linkInfo: LinkInfo?) {
                LogUtil.info(javaClass, "api:" + linkInfo?.api + ",port:" + linkInfo?.port)
                if (linkInfo != null) {
                    AppContext.getInstance().saveLinkInfo(linkInfo)
                }
                if (DeviceUtils.hasPermission(Manifest.permission.READ_PHONE_STATE, this@LauncherActivity) && DeviceUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                this@LauncherActivity)) {
                    handleJumper()
                }
            }

            override fun onInitFailed(code: Int, message: String?) {
                LogUtil.info(javaClass, "sdk init failed $message")
            }
        })
        // Permissions are asked in two steps: phone state, together with the Wi-Fi and network
        // state permissions, first, then storage. With both already granted, navigation waits for
        // link info; if none is saved yet, the init callback takes over.
        if (!DeviceUtils.hasPermission(Manifest.permission.READ_PHONE_STATE, this)) {
            //检查wifi权限
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE), this)
        } else if (!DeviceUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
            DeviceUtils.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
        } else {
            if (AppContext.getInstance().linkInfo() == null) {
                return
            }
            handleJumper()
        }
    }

    /**
     * An empty result array leads to no action at all; any denied permission closes the screen.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>?,
                                            grantResults: IntArray?) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults == null || grantResults.isEmpty()) {
            return
        }
        // Every result must be granted. A denial closes the app start screen.
        if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            // After the phone-state grant, storage is requested if still missing. Otherwise
            // navigation needs saved link info, the same way onCreate does.
            if (permissions != null && permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                if (!DeviceUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    DeviceUtils.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
                } else {
                    if (AppContext.getInstance().linkInfo() == null) {
                        return
                    }
                    handleJumper()
                }
            } else if (permissions != null
                    && permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // This mirrors the branch above for a storage grant, requesting phone state if it
                // is still missing.
                if (!DeviceUtils.hasPermission(Manifest.permission.READ_PHONE_STATE, this)) {
                    DeviceUtils.requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), this)
                } else {
                    if (AppContext.getInstance().linkInfo() == null) {
                        return
                    }
                    handleJumper()
                }
            }
        } else {
            finish()

        }

    }

    /**
     * Both the lock on the activity and the flag guard this method, because the SDK callback and
     * the permission results can both reach it.
     */
    private fun handleJumper() {

        synchronized(this) {

            if (!hasJumped) {

                LogUtil.info(javaClass, "handleJumper----")

                hasJumped = true

                val user = AppContext.getInstance().user

                val intent = Intent()

                // No user, or an empty password, goes to login. An empty twoLevel goes to the main
                // screen. Anything else goes to the second-password screen.
                intent.setClass(this, if (null == user || TextUtils.isEmpty(user.password)) {

                    LoginActivity::class.java

                } else if (TextUtils.isEmpty(user.twoLevel)) {

                    MainActivity::class.java

                } else {

                    SecondPasswordActivity::class.java

                })

                this.startActivity(intent)

                // Finishing removes the start screen, so Back from the next screen does not return
                // to it.
                this.finish()

            }
        }

    }

}
