package eldano.linkhome.iot

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands device changes made on one screen to the screens that listen, on the caller's thread.
 */
class DeviceNotifier {
    private val listeners = CopyOnWriteArrayList<DeviceChangeListener>()

    fun addListener(listener: DeviceChangeListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: DeviceChangeListener) {
        listeners.remove(listener)
    }

    fun notifyDeviceAdded() {
        for (l in listeners) l.onDeviceAdded()
    }

    fun notifyDeviceChanged() {
        for (l in listeners) l.onDeviceChanged()
    }

    fun notifyEmpty() {
        for (l in listeners) l.onEmpty()
    }
}
