/*
 * Inflates fragment_scene and shows the navigation bar with the Scene title and no back button.
 */
package eldano.linkhome.iot.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

/**
 * The Scene tab. No scenes exist yet, so it shows its empty text.
 */
class SceneFragment : AppSTFragment() {

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        // Not attached here; the fragment framework adds the returned view itself.
        return inflater.inflate(R.layout.fragment_scene, group, false)
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView?.setVisibility(View.VISIBLE)
        // The back button is hidden because this is a top-level tab.
        navigationView?.setBackVisibility(View.GONE)
        navigationView?.setTitle(getString(R.string.tab_scene))
    }
}
