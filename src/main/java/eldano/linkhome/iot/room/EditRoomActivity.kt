/*
 * The "room" extra picks the mode. With it, the field starts with the room's title, and saving
 * calls updateRoom with the room's houseId and id. Without it, the field starts empty, and saving
 * calls addRoom for AppContext's current house. An empty title stops at a toast. Otherwise the
 * request runs on a TaskExecutor thread, and the screen closes only when handleApiResult accepts
 * the answer.
 */
package eldano.linkhome.iot.room

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import eldano.linkhome.DeviceController
import eldano.linkhome.iot.AppContext
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Room
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.TaskExecutor

/**
 * Renames the "room" passed in, or without one adds a room to the current house. RESULT_OK once
 * the platform has saved it.
 */
class EditRoomActivity : AppNavigationActivity() {

    private var room: Room? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(if (intent.hasExtra("room")) R.string.room_edit else R.string.room_add))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_room)
        room = intent.getSerializableExtra("room") as Room?
        findViewById<EditText>(R.id.et1).setText(room?.title)
        findViewById<TextView>(R.id.tv1).setOnClickListener { save() }
    }

    private fun save() {
        // The title is trimmed, so "  " counts as empty and " Kitchen " is sent as "Kitchen".
        val title = findViewById<EditText>(R.id.et1).text.toString().trim()
        if (title.isEmpty()) {
            showToast(getString(R.string.room_name_input))
            return
        }
        TaskExecutor.getInstance().execute {
            val controller = DeviceController.getInstance(this)
            val saved = if (room == null) {
                handleApiResult(controller.addRoom(AppContext.getInstance().currentHouse?._id, title))
            } else {
                handleApiResult(controller.updateRoom(room!!.houseId, room!!._id, title))
            }
            if (saved) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
