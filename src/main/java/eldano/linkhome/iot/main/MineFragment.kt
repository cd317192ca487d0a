/*
 * Inflates fragment_mine and reads the current user once, at view creation, to show the account.
 * It wires three actions: Settings, change password, and log out. setupNavigation shows the bar as
 * a top-level tab, with no back button.
 */
package eldano.linkhome.iot.main

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.mine.setting.SettingActivity
import eldano.linkhome.iot.mine.userinfo.UpdatePasswordActivity
import eldano.sinde.baselibrary.base.NavigationView

/**
 * The Mine tab: the signed-in account, Settings, change password and log out.
 */
class MineFragment : AppSTFragment() {

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val contentView = inflater.inflate(R.layout.fragment_mine, group, false)
        val user = AppContext.getInstance().user
        // A non-empty email wins; otherwise the mobile number shows. With no user the text is
        // null.
        contentView.findViewById<TextView>(R.id.tv1).text = if (TextUtils.isEmpty(user?.email)) user?.mobile else user?.email
        contentView.findViewById<View>(R.id.tv2).setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
        }
        contentView.findViewById<View>(R.id.tv3).setOnClickListener {
            startActivity(Intent(activity, UpdatePasswordActivity::class.java))
        }
        contentView.findViewById<View>(R.id.tv4).setOnClickListener {
            // Opens the login screen; the main screen closes behind it.
            AppContext.getInstance().logout(true)
            // If the fragment is no longer attached, activity is null and nothing is finished.
            activity?.finish()
        }
        return contentView
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.setVisibility(View.VISIBLE)
        // Hidden because this is a tab of the main screen, not a pushed page.
        navigationView?.setBackVisibility(View.GONE)
        navigationView?.setTitle(getString(R.string.tab_mine))
    }
}
