/*
 * Builds a picker and two buttons when the dialog is created. OK reads the picker's value at click
 * time, passes it to the listener if one is set, and dismisses. The other button only dismisses.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.NumberPicker
import android.widget.TextView
import eldano.linkhome.iot.R

/**
 * Picks a number of minutes (0 to 60) and hands it to the TimerListener on OK.
 */
class TimerDialog(context: Context) : Dialog(context) {

    interface TimerListener {
        fun onTimeSelected(time: Int)
    }

    private var listener: TimerListener? = null

    /**
     * The listener is read when OK is tapped, so it may be set before or after the dialog is
     * shown.
     */
    fun setTimerListener(listener: TimerListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.alarm_delay_title)
        setContentView(R.layout.dialog_timer)
        val picker = findViewById<NumberPicker>(R.id.np1)
        picker.minValue = 0
        picker.maxValue = 60
        findViewById<TextView>(R.id.tv1).setOnClickListener {
            // The value is always in 0..60, and 0 can be chosen.
            listener?.onTimeSelected(picker.value)
            dismiss()
        }
        findViewById<TextView>(R.id.tv2).setOnClickListener { dismiss() }
    }
}
