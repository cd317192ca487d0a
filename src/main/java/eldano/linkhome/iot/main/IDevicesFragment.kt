/*
 * Base class for the device list fragment that declares the refresh hook and the two handler
 * message codes used by DevicesFragment. It keeps the navigation bar visible and needs a non-null
 * NavigationView, since the !! throws otherwise.
 */
package eldano.linkhome.iot.main

import android.view.View
import eldano.linkhome.iot.AppSTFragment
import eldano.sinde.baselibrary.base.NavigationView

abstract class IDevicesFragment : AppSTFragment() {
    companion object{
        const val MSG_UPDATE_UI = 65536
        const val MSG_GET_DEVICE_SUCCESS = 65537
    }

    abstract fun refresh(isRefresh: Boolean)

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setVisibility(View.VISIBLE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
