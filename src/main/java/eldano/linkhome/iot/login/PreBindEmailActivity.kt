/*
 * Offers two buttons. tv2 opens BindEmailActivity with request 100, and tv3 skips straight to the
 * main screen. Only a RESULT_OK for request 100 moves on after binding; if binding is cancelled,
 * this screen stays.
 */
package eldano.linkhome.iot.login

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.mine.setting.BindEmailActivity
import eldano.sinde.baselibrary.base.NavigationView

/**
 * Shown after login to a user without an email: bind one now (BindEmailActivity) or later. Either
 * way MainActivity opens next.
 */
class PreBindEmailActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.bind_email))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_bind_email)
        findViewById<TextView>(R.id.tv2).setOnClickListener {
            startActivityForResult(Intent(this, BindEmailActivity::class.java), 100)
        }
        findViewById<TextView>(R.id.tv3).setOnClickListener { openMain() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and results are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            openMain()
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing keeps this screen out of the back stack behind MainActivity.
        finish()
    }
}
