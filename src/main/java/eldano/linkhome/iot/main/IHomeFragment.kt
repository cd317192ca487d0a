package eldano.linkhome.iot.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import eldano.linkhome.iot.AppSTFragment

/**
 * Base of the home tab: it builds its view in onCreateView and reloads its devices.
 */
abstract class IHomeFragment : AppSTFragment() {

    /** Reloads the selected room's devices. */
    abstract fun refreshDevices()

    /** Reloads the rooms when the phone is on Wi-Fi. */
    abstract fun refreshIfConnected()

    fun refresh() = refreshDevices()

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            onCreateView(inflater, container, savedInstanceState)
}
