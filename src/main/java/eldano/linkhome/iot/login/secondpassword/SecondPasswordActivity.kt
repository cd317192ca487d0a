package eldano.linkhome.iot.login.secondpassword

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.mine.setting.secondpassword.bindPatternPad
import eldano.sinde.baselibrary.base.NavigationView

/**
 * Asks for the second password (the user's twoLevel pattern, drawn as a sequence of the nine
 * points) at start. The right pattern opens MainActivity; "log in again" signs out.
 */
class SecondPasswordActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.gesture_password))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_password)
        bindPatternPad(this) { pattern ->
            if (pattern == AppContext.getInstance().user?.twoLevel) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                showToast(getString(R.string.gesture_wrong))
            }
        }
        findViewById<TextView>(R.id.tv4).setOnClickListener {
            AppContext.getInstance().logout(true)
            finish()
        }
    }
}
