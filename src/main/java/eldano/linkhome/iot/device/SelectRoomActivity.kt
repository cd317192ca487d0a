/*
 * Fetches the rooms of the device's house on a worker thread, shows their titles, and on a tap
 * writes the chosen room's id and title into the device before passing it, together with the
 * "agent" extra, to RenameDeviceActivity. The rooms field is shared by the fetch and the tap
 * handler: it starts empty and is replaced on the main thread together with the adapter.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Picks the room for the bound Device that BindDeviceActivity hands over ("device", "agent"),
 * then RenameDeviceActivity names and registers it.
 */
class SelectRoomActivity : AppNavigationActivity() {

    private var device: Device? = null
    /**
     * Replaced at the same time as the adapter, so a row's position always matches
     * rooms[position].
     */
    private var rooms: List<Room> = ArrayList()

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.room_select))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_room)
        device = intent.getSerializableExtra("device") as Device
        val listView = findViewById<ListView>(R.id.lv1)
        listView.setOnItemClickListener { _, _, position, _ ->
            val room = rooms[position]
            // The same Device object is changed on every tap, so choosing another room after
            // coming back overwrites the earlier choice.
            device!!.roomId = room._id
            device!!.roomTitle = room.title
            val intent = Intent(this, RenameDeviceActivity::class.java)
            intent.putExtra("device", device)
            // The agent is forwarded as received, null when none was handed over.
            intent.putExtra("agent", this.intent.getStringExtra("agent"))
            startActivity(intent)
        }

        TaskExecutor.getInstance().execute {
            // The rooms of the house the device goes to (the current house).
            val result = DeviceController.getInstance(this).getRooms(device!!.houseId)
            // On failure handleApiResult shows the error and the list stays without rows.
            if (handleApiResult(result)) {
                runOnMainThread {
                    rooms = result.data
                    listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rooms.map { it.title })
                }
            }
        }
    }
}
