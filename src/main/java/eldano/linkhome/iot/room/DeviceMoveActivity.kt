/*
 * A background task loads the rooms of the device's house and lists their titles. Tapping a row
 * writes that room's id and title into the device, then sends the whole device to
 * DeviceController.updateDevice on another background task. Both tasks pass their answer through
 * handleApiResult, and only an accepted answer fills the list or closes the screen.
 */
package eldano.linkhome.iot.room

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Moves the "device" passed in to the room tapped in its house; RESULT_OK once it is saved.
 */
class DeviceMoveActivity : AppNavigationActivity() {

    private var device: Device? = null
    /**
     * Replaced together with the adapter on the main thread, so a tapped list position indexes
     * this list directly.
     */
    private var rooms: List<Room> = ArrayList()

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.move_device))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_move)
        // The screen needs the "device" extra, because the cast to the non-null Device type throws
        // when it is missing.
        device = intent.getSerializableExtra("device") as Device
        val listView = findViewById<ListView>(R.id.lv1)
        listView.setOnItemClickListener { _, _, position, _ -> move(rooms[position]) }

        TaskExecutor.getInstance().execute {
            // If the device carries no houseId, the rooms of AppContext's current house are listed
            // instead.
            val houseId = device!!.houseId ?: AppContext.getInstance().currentHouse?._id
            val result = DeviceController.getInstance(this).getRooms(houseId)
            if (handleApiResult(result)) {
                // The rooms and the adapter built from them are set in the same main-thread step,
                // so the row order matches the rooms list.
                runOnMainThread {
                    rooms = result.data
                    listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rooms.map { it.title })
                }
            }
        }
    }

    private fun move(room: Room) {
        // The device is changed before the request is sent, so it keeps the new room even if the
        // update is rejected.
        device!!.roomId = room._id
        device!!.roomTitle = room.title
        TaskExecutor.getInstance().execute {
            val result = DeviceController.getInstance(this).updateDevice(device)
            if (handleApiResult(result)) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
