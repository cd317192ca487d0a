package eldano.linkhome.iot

/**
 * Told when the user's devices change. Each screen overrides only the events it cares about.
 */
interface DeviceChangeListener {
    fun onDeviceAdded() {}

    fun onDeviceChanged() {}

    /** The user has no devices left. */
    fun onEmpty() {}
}
