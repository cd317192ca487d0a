package eldano.linkhome.iot.mine.setting.secondpassword

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

/**
 * Sets (type 0) or changes (type 1) the second password, the user's twoLevel pattern drawn as a
 * sequence of the nine points. Changing first asks for the current pattern, after which the
 * password can also be turned off (twoLevel null). RESULT_OK once the user is saved.
 */
class GesturePasswordActivity : AppNavigationActivity() {

    /**
     * 0 checks the current pattern, 1 takes a new one, 2 repeats it.
     */
    private var step = 1
    private var firstPattern: String? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(intent.getStringExtra("title") ?: getString(R.string.gesture_password))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gesture_password)
        step = if (intent.getIntExtra("type", 0) == 1) 0 else 1
        bindPatternPad(this) { submit(it) }
        findViewById<TextView>(R.id.tv4).setOnClickListener { save(null) }
        showStep()
    }

    private fun submit(pattern: String) {
        when (step) {
            0 -> if (pattern == AppContext.getInstance().user?.twoLevel) {
                step = 1
                findViewById<View>(R.id.tv4).visibility = View.VISIBLE
            } else {
                showToast(getString(R.string.gesture_wrong))
            }
            1 -> if (pattern.length < 4) {
                showToast(getString(R.string.gesture_too_short))
            } else {
                firstPattern = pattern
                step = 2
            }
            else -> if (pattern == firstPattern) {
                save(pattern)
            } else {
                showToast(getString(R.string.gesture_mismatch))
                step = 1
            }
        }
        showStep()
    }

    private fun showStep() {
        findViewById<TextView>(R.id.tv1).setText(when (step) {
            0 -> R.string.gesture_enter_current
            1 -> R.string.draw_unlock_gesture
            else -> R.string.gesture_enter_again
        })
    }

    /**
     * A null pattern turns the second password off.
     */
    private fun save(pattern: String?) {
        val user = AppContext.getInstance().user!!
        user.twoLevel = pattern
        AppContext.getInstance().saveUser(user)
        setResult(RESULT_OK)
        finish()
    }
}

/**
 * Wires the nine-point pad of activity_second_password / activity_gesture_password: each point
 * (ll1's rows of buttons) counts once and shows as a dot on tv2; tv3 hands the pattern drawn to
 * [onPattern] and starts a new one.
 */
fun bindPatternPad(activity: Activity, onPattern: (String) -> Unit) {
    val input = StringBuilder()
    val dots = activity.findViewById<TextView>(R.id.tv2)
    val pad = activity.findViewById<LinearLayout>(R.id.ll1)
    for (r in 0 until pad.childCount) {
        val row = pad.getChildAt(r) as LinearLayout
        for (c in 0 until row.childCount) {
            val point = row.getChildAt(c) as Button
            point.setOnClickListener {
                if (!input.contains(point.text)) {
                    input.append(point.text)
                    dots.text = "●".repeat(input.length)
                }
            }
        }
    }
    activity.findViewById<TextView>(R.id.tv3).setOnClickListener {
        val pattern = input.toString()
        input.setLength(0)
        dots.text = ""
        onPattern(pattern)
    }
}
