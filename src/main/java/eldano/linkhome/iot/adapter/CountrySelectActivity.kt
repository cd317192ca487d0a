package eldano.linkhome.iot.adapter

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

/**
 * Lists the countries of the "countries" array. A tap returns the calling code as the Int extra
 * "code" and the name as "name" with RESULT_OK (the login screens ask with request 102).
 */
class CountrySelectActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.country_select))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_select)
        // Each entry is "code|name", e.g. "86|China".
        val countries = resources.getStringArray(R.array.countries).map { it.split("|") }
        val listView = findViewById<ListView>(R.id.lv1)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, countries.map { it[1] + "  +" + it[0] })
        listView.setOnItemClickListener { _, _, position, _ ->
            val data = Intent()
            data.putExtra("code", countries[position][0].toInt())
            data.putExtra("name", countries[position][1])
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
