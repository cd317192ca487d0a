package eldano.linkhome.iot.component

import android.content.Context
import android.util.AttributeSet
import eldano.sinde.baselibrary.base.components.RefreshListView

/**
 * The pull-to-refresh list the app's layouts use.
 */
class IRefreshListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RefreshListView(context, attrs)
