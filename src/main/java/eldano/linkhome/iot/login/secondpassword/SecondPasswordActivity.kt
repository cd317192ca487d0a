package eldano.linkhome.iot.login.secondpassword

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

/**
 * Asks for the second password (the user's twoLevel pattern, drawn as a sequence of the nine
 * points) at start. The right pattern opens MainActivity; "log in again" signs out.
 */
class SecondPasswordActivity : AppNavigationActivity() {

    private val input = StringBuilder()

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.gesture_password))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_password)
        val dots = findViewById<TextView>(R.id.tv2)
        val pad = findViewById<LinearLayout>(R.id.ll1)
        for (r in 0 until pad.childCount) {
            val row = pad.getChildAt(r) as LinearLayout
            for (c in 0 until row.childCount) {
                val point = row.getChildAt(c) as Button
                point.setOnClickListener {
                    // Each point counts once in a pattern.
                    if (!input.contains(point.text)) {
                        input.append(point.text)
                        dots.text = "●".repeat(input.length)
                    }
                }
            }
        }
        findViewById<TextView>(R.id.tv3).setOnClickListener {
            val pattern = input.toString()
            input.setLength(0)
            dots.text = ""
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
