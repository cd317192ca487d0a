/*
 * TextView subclass carrying a nullable callback, which receives the view, and nullable text.
 */
package eldano.linkhome.iot.component

import android.widget.TextView

class ActionTextView protected constructor() : TextView(null) {

    var action: ((ActionTextView) -> Unit)? = null
    var actionText: String? = null
        @JvmName("setText") set
}
