package eldano.linkhome.iot

import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.login.LoginActivity
import eldano.sinde.baselibrary.base.NavigationActivity

/**
 * Base of the app's screens: failed API results, the notice banner, offline notice, fragment
 * switching and back handling.
 */
open class AppNavigationActivity : NavigationActivity() {

    private var currentFragment: Fragment? = null
    private var noticeView: TextView? = null
    private var lastBackTime = 0L

    /**
     * Same as AppSTFragment.handleApiResult: on failure code 1100 logs out and opens login, and
     * the error text is chosen the same way and shown as a toast.
     */
    fun <T> handleApiResult(result: ApiResult<T>): Boolean {
        if (!result.success) {
            if (result.code == 1100) {//未登录
                AppApplication.getInstance().quit()
                AppContext.getInstance().backupUserInfo()
                DeviceController.getInstance(this).onLogout()
                val intent = Intent(AppApplication.getInstance(), LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppApplication.getInstance().startActivity(intent)
            }
            val message = result.message
            val errorMsg = if (message == null) {
                getString(R.string.unknown_error)
            } else if (result.code == -1) {
                getString(R.string.error_network)
            } else if (message.length > 80) {
                String.format(getString(R.string.error_msg), getString(R.string.server_error))
            } else if (message.contains(":") || message.contains("：")) {
                message
            } else {
                String.format(getString(R.string.error_msg), message)
            }
            sendMessage(obtainMessage(65539, errorMsg))
        }
        return result.success
    }

    open fun findCachedView(id: Int): View? = findViewById(id)

    fun showToast(text: String?) = sendMessage(obtainMessage(65539, text))

    fun showDeviceOffline() = showToast(getString(R.string.device_is_outline))

    /**
     * Shows the text in a banner below the navigation bar; null hides the banner.
     */
    fun showMessage(text: String?) = runOnMainThread {
        var view = noticeView
        if (view == null && text != null && rootView != null) {
            view = TextView(this)
            view.setBackgroundColor(0xDDE53935.toInt())
            view.setTextColor(Color.WHITE)
            view.gravity = Gravity.CENTER
            val padding = (8 * resources.displayMetrics.density).toInt()
            view.setPadding(padding, padding, padding, padding)
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            navigationView?.let { params.addRule(RelativeLayout.BELOW, it.id) }
            rootView.addView(view, params)
            noticeView = view
        }
        view?.text = text
        view?.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * Shows the fragment in the container, adding it under the tag the first time, and hides the
     * one shown before.
     */
    fun switchFragment(fragment: Fragment?, containerId: Int, tag: String) {
        if (fragment == null || fragment === currentFragment) return
        val transaction = fragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(containerId, fragment, tag)
        transaction.commitAllowingStateLoss()
        currentFragment = fragment
    }

    fun currentFragment(): Fragment? = currentFragment

    /**
     * Whether a back press on this screen needs a second one within two seconds to leave.
     */
    open fun shouldConfirmExit(): Boolean = false

    /**
     * Back key handling; true when consumed. The default asks for the second press when
     * shouldConfirmExit says so.
     */
    open fun handleBack(): Boolean {
        if (!shouldConfirmExit()) return false
        val now = System.currentTimeMillis()
        if (now - lastBackTime <= 2000) return false
        lastBackTime = now
        showToast(getString(R.string.exit_system))
        return true
    }

    override fun onBackPressed() {
        if (!handleBack()) navigateBack()
    }

    open fun navigateBack() {
        hideKeyboard()
        finish()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    /**
     * Called by the navigation bar's right button; screens that offer a picture override it.
     */
    open fun openPictureChooser() {
    }

    override fun onRightButtonClick() {
        openPictureChooser()
    }
}
