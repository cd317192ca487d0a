/*
 * Each preset form runs in one order. onCreate reads "unit" and "type" into fields, labels the
 * unit and lays out the fields. submit then checks the input and turns the typed temperatures into
 * device codes with the BarbecuesActivity converters. It sends the JSON through save on a worker
 * thread. TemperatureAlarmEditActivity reuses this flow: it overrides save to add the fNo and uses
 * fromCode to fill the form.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor
import org.json.JSONObject

/**
 * Creates a preset of fType "type" from a name and temperatures typed in "unit" (0 Celsius,
 * otherwise Fahrenheit). RESULT_OK once the platform has saved it.
 */
open class TemperatureAlarmCreateActivity : AppNavigationActivity() {

    /**
     * Read by toCode and fromCode, so every conversion follows the unit the screen was opened
     * with.
     */
    protected var unit = 0
    /**
     * Decides whether et3 is shown and whether a low temperature is read and sent.
     */
    protected var fType = 0

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.preset_create))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperature_alarm_create)
        unit = intent.getIntExtra("unit", 0)
        fType = intent.getIntExtra("type", 0)
        findViewById<TextView>(R.id.tv1).text = getString(if (unit == 0) R.string.unit_celsius else R.string.unit_fahrenheit)
        // fType 0 has only the done temperature.
        findViewById<View>(R.id.et3).visibility = if (fType == 0) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv2).setOnClickListener { submit() }
    }

    private fun submit() {
        val name = findViewById<EditText>(R.id.et1).text.toString().trim()
        val high = findViewById<EditText>(R.id.et2).text.toString().toIntOrNull()
        // For fType 0 low is fixed at 0, so the hidden field never fails the check below.
        val low = if (fType == 0) 0 else findViewById<EditText>(R.id.et3).text.toString().toIntOrNull()
        // An empty name or a field that is not a whole number shows the toast, and nothing is
        // sent.
        if (name.isEmpty() || high == null || low == null) {
            showToast(getString(R.string.preset_input))
            return
        }
        val json = JSONObject()
        json.put("fName", name)
        json.put("fType", fType)
        json.put("fMax", toCode(high))
        // fType 0 always sends fMin 0. For example, "Beef" at 60 °C sends fMax celsiusToCode(60)
        // and fMin 0.
        json.put("fMin", if (fType == 0) 0 else toCode(low))
        sendMessage(obtainMessage(65538, getString(R.string.loading)))
        TaskExecutor.getInstance().execute {
            val result = save(json)
            // Sent as soon as save returns, before the result is checked, so it follows the 65538
            // message on both success and failure.
            sendEmptyMessage(65543)
            // On failure the form stays open with its input kept.
            if (handleApiResult(result)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Without an "fNo" the platform creates the preset.
     */
    protected open fun save(json: JSONObject): ApiResult<String> =
        DeviceController.getInstance(this).updateTemperatureAlarm(json.toString())

    /**
     * unit 0 converts from Celsius; any other value converts from Fahrenheit.
     */
    private fun toCode(temperature: Int): Int =
        if (unit == 0) BarbecuesActivity.celsiusToCode(temperature) else BarbecuesActivity.fahrenheitToCode(temperature)

    /**
     * The inverse of toCode, used when an existing preset is shown for editing.
     */
    protected fun fromCode(code: Int): Int =
        if (unit == 0) BarbecuesActivity.codeToCelsius(code) else BarbecuesActivity.codeToFahrenheit(code)
}
