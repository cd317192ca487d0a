/*
 * Provides an abstract fragment base with three jobs: caching looked-up views, choosing list icons
 * for a Device, and reacting to failed ApiResult values. Views are looked up under the fragment's
 * root view and kept in a lazily created map. onDestroyView empties that map so views from a
 * destroyed hierarchy are not returned later. setDeviceImages reads only the device's online flag,
 * type, status, multis and hasTimer fields. handleApiResult runs the logout path for code 1100,
 * builds a readable error text for any failure, and posts it through getHandler() to showMessage.
 */
package eldano.linkhome.iot

import android.content.Intent
import android.view.View
import android.widget.ImageView
import eldano.linkhome.DeviceController
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.STFragment

abstract class AppSTFragment : STFragment() {

    /**
     * Sends the text as the payload of message 65539 through the inherited sendMessage.
     */
    private fun showMessage(text: String) {
        sendMessage(obtainMessage(65539, text))
    }

    /**
     * Created on the first findCachedView call and emptied by clearViewCache; it holds views of
     * the current view hierarchy only.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Returns the cached view if there is one, otherwise searches the root view. A null result is
     * stored too, but a stored null reads back as a miss, so ids not yet found are searched again
     * on the next call.
     */
    open fun findCachedView(id: Int): View? {

        if (viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        if (view == null) {
            // Before the view is created or after it is destroyed there is no root, so null is
            // returned and nothing is cached.
            val root = getView() ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Does nothing if the map was never created; afterwards every id is looked up again.
     */
    open fun clearViewCache() {

        viewCache?.clear()

    }

    /**
     * 设置设备列表图标
     * @param device 设备信息
     * @param icon   图标
     * @param timer  定时图标
     * @param online 在线图标
     */
    open fun setDeviceImages(device: Device, icon: ImageView, timer: ImageView,
                             online: ImageView) {

        // While online the icon is chosen by type, then by status. A status outside 0 to 2 matches
        // no branch and leaves the previous image in place. For example, type 3 with status 1 gets
        // img_deng_open.
        if (device.online) {

            // Types 0 and 12 use the socket images; status 2 shows the shared unknown image in
            // every status-based branch below.
            if (device.type == 0 || device.type == 12) {

                when (device.status) {

                    0   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_close)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_open)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 3 || device.type == 10 ||
                    device.type == 17 || device.type == 20 ||
                    device.type == 21) {

                when (device.status) {

                    0   -> {
                        icon.setImageResource(R.mipmap.img_deng_close)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.img_deng_open)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 4) {

                when (device.status) {

                    0   -> {
                        icon.setImageResource(R.mipmap.icon_list_duanluqi_close)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.icon_list_duanluqi)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 5) {

                when (device.status) {

                    0   -> {
                        icon.setImageResource(R.mipmap.icon_list_chuangtoudeng_close)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.icon_list_chuangtoudeng)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 9) {

                when (device.status) {

                    0   -> {
                        icon.setImageResource(R.mipmap.img_deng_close)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.img_deng_open)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 13 || device.type == 18 || device.type == 19) {

                when (device.status) {
                    0   -> {
                        icon.setImageResource(R.mipmap.icon_mist_patlight_off)

                    }
                    1   -> {
                        icon.setImageResource(R.mipmap.icon_mist_patlight)

                    }
                    2   -> {
                        icon.setImageResource(R.mipmap.img_chazuo_unknow)

                    }
                }

            } else if (device.type == 14) {

                // Types 14, 15 and 16 get a fixed image whatever their status is.
                icon.setImageResource(R.mipmap.img_xiangxunji_online)
            } else if (device.type == 15) {
                icon.setImageResource(R.mipmap.img_xiangxunji_ys_online)
            } else if (device.type == 16) {
                icon.setImageResource(R.mipmap.img_list_wenduji)
            } else {

                // Any other type is drawn by its count of switches. For example, multis 3 gives
                // img_switch_three, while 0 or 6 fall to the unknown image.
                when (device.multis) {

                    1    -> {
                        icon.setImageResource(R.mipmap.img_switch_one)

                    }
                    2    -> {
                        icon.setImageResource(R.mipmap.img_switch_two)

                    }
                    3    -> {
                        icon.setImageResource(R.mipmap.img_switch_three)

                    }
                    4    -> {
                        icon.setImageResource(R.mipmap.img_switch_four)

                    }
                    5    -> {
                        icon.setImageResource(R.mipmap.img_switch_five)

                    }
                    else -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            }


            // The timer badge is shown or hidden only in this online branch.
            if (device.hasTimer) {
                timer.setImageResource(R.mipmap.img_timer_online)
                timer.visibility = View.VISIBLE
            } else {
                timer.visibility = View.GONE
            }

            online.setImageResource(R.mipmap.img_online)

        } else {

            // Offline devices get the offline badge; the timer view is not changed in this branch.
            online.setImageResource(R.mipmap.img_offline)

            // Every type in this list gets the unknown image while offline. Any other type picks
            // the greyed switch image by multis, using the same 1 to 5 mapping as the online case.
            if (!(device.type == 0 || device.type == 12 ||
                            device.type == 3 || device.type == 10 ||
                            device.type == 17 || device.type == 20 ||
                            device.type == 4 || device.type == 5 ||
                            device.type == 9 || device.type == 14 ||
                            device.type == 15 || device.type == 13 ||
                            device.type == 18 || device.type == 19
                            )) {

                when (device.multis) {

                    1    -> {
                        icon.setImageResource(R.mipmap.img_switch_one_unselect)

                    }
                    2    -> {
                        icon.setImageResource(R.mipmap.img_switch_two_unselect)

                    }
                    3    -> {
                        icon.setImageResource(R.mipmap.img_switch_three_unselect)

                    }
                    4    -> {
                        icon.setImageResource(R.mipmap.img_switch_four_unselect)

                    }
                    5    -> {
                        icon.setImageResource(R.mipmap.img_switch_five_unselect)

                    }
                    else -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else {
                icon.setImageResource(R.mipmap.img_chazuo_unknow)
            }
        }
    }

    /**
     * 处理服务器返回结果
     * @param result 接口返回结果
     * @param <T>    结果对应的数据对象
     * @return 是否是api成功返回
     */
    fun <T> handleApiResult(result: ApiResult<T>): Boolean {
        // A successful result has no side effects and simply returns true.
        if (!result.success) {
            // On this code the app is quit, user info is backed up and the device controller is
            // logged out before the login screen opens. The method then still goes on to show the
            // error text.
            if (result.code == 1100) {//未登录
                AppApplication.getInstance().quit()
                AppContext.getInstance().backupUserInfo()
                DeviceController.getInstance(activity).onLogout()
                val intent = Intent(AppApplication.getInstance(), LoginActivity::class.java)
                // Starting an activity from the application context rather than an activity needs
                // a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppApplication.getInstance().startActivity(intent)
            }
            // The text is chosen in this order. A null message becomes unknown_error. Code -1
            // always becomes the network error. Text over 80 characters becomes server_error
            // inside the error_msg format. Text with an ASCII or full-width colon is shown as is.
            // Any other text is put into error_msg; for example, "timeout" becomes
            // format(error_msg, "timeout").
            var errorMsg: String? = result.message
            try {
                errorMsg = if (errorMsg == null) {
                    getString(R.string.unknown_error)
                } else if (result.code == -1) {
                    getString(R.string.error_network)//网络错误
                } else if (errorMsg.length > 80) {
                    String.format(getString(R.string.error_msg), getString(R.string.server_error))//服务器错误，错误信息太长不显示
                } else if (errorMsg.contains(":", ignoreCase = true) ||
                        errorMsg.contains("：", ignoreCase = true)) {//服务器返回错误信息自带错误提示
                    errorMsg
                } else {
                    String.format(getString(R.string.error_msg), errorMsg)//需要拼错误提示
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Display goes through getHandler() rather than the caller's thread.
            getHandler().post { errorMsg?.let { showMessage(it) } }
        }
        // The result is returned at once; the message itself appears later, when the posted task
        // runs.
        return result.success
    }

    /**
     * The cache is emptied after the base teardown, so a recreated view starts with fresh lookups.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
