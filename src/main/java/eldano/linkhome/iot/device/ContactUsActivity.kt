/*
 * Shows the support channels as a list and opens the detail screen for the one tapped, handing on
 * the device this screen was started with. The types array and the titles list are parallel: row n
 * of the list stands for types[n], so both must keep the same order and length, five entries each.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

/**
 * The support channels. A tap opens ContactUsDetailActivity with the channel's "type" and the
 * "device" passed in.
 */
class ContactUsActivity : AppNavigationActivity() {

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.contact_us))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        val types = arrayOf("WX", "TW", "QQ", "GO", "FB")
        val titles = arrayOf(
            R.string.patLight_wechat_customer_service, R.string.patLight_twitter_customer_service,
            R.string.patLight_qq_customer_service, R.string.patLight_google_customer_service,
            R.string.patLight_facebook_customer_service
        ).map { getString(it) }
        val listView = findViewById<ListView>(R.id.lv1)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
        // The row position indexes types directly because the adapter holds the titles in the same
        // order; a tap on the third row, for example, sends "QQ".
        listView.setOnItemClickListener { _, _, position, _ ->
            val intent = Intent(this, ContactUsDetailActivity::class.java)
            intent.putExtra("type", types[position])
            // The "device" extra is passed on as it came in, without being read or changed here.
            intent.putExtra("device", this.intent.getSerializableExtra("device"))
            startActivity(intent)
        }
    }
}
