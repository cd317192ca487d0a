package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.os.Bundle
import android.widget.EditText
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import org.json.JSONObject

/**
 * Edits the preset "model" (shown in "unit") and saves it under its fNo. RESULT_OK once the
 * platform has saved it.
 */
class TemperatureAlarmEditActivity : TemperatureAlarmCreateActivity() {

    private var model: Model? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.preset_edit))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        model = intent.getSerializableExtra("model") as Model
        // The form is laid out for the preset's own type.
        intent.putExtra("type", model!!.fType)
        super.onCreate(savedInstanceState)
        findViewById<EditText>(R.id.et1).setText(model!!.name)
        findViewById<EditText>(R.id.et2).setText(fromCode(model!!.fMax).toString())
        findViewById<EditText>(R.id.et3).setText(fromCode(model!!.fMin).toString())
    }

    override fun save(json: JSONObject): ApiResult<String> {
        json.put("fNo", model!!.fNo)
        return super.save(json)
    }
}
